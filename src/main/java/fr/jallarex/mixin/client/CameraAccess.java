/*
 * Mixin accessors for the camera's private current and previous eye-height fields, each with a
 * getter and a setter, used by casting the camera to this interface.
 */
package fr.jallarex.mixin.client;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and sets `Camera`'s current and previous eye height. */
@Mixin(Camera.class)
public interface CameraAccess {

    @Accessor("eyeHeight")
    float jallarex$eyeHeight();

    @Accessor("eyeHeight")
    void jallarex$setEyeHeight(float value);

    @Accessor("eyeHeightOld")
    float jallarex$eyeHeightOld();

    @Accessor("eyeHeightOld")
    void jallarex$setEyeHeightOld(float value);
}
