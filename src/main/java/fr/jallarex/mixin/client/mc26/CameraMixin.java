package fr.jallarex.mixin.client.mc26;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.jallarex.client.ClientEvents;
import fr.jallarex.client.form.CameraGlide;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Alignement de la caméra : la position des yeux passe par {@link ClientEvents#onCameraEyes}, et
 *  pendant un {@link CameraGlide} la distance du troisième personne est lerpée entre la distance
 *  maximale mesurée au départ et celle mesurée à l'arrivée du glissement. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Entity entity;
    @Shadow private Vec3 position;

    @Shadow protected abstract void setPosition(Vec3 pos);

    /**
     * Each eye position the camera receives while aligning goes through ClientEvents.onCameraEyes
     * before reaching setPosition.
     */
    @WrapOperation(method = "alignWithEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V"))
    private void jallarex$placeEyes(Camera camera, double x, double y, double z, Operation<Void> original) {
        Vec3 eyes = ClientEvents.onCameraEyes(entity, x, y, z);
        original.call(camera, eyes.x, eyes.y, eyes.z);
    }

    /**
     * During a glide, the zoom limit is measured from both glide ends and blended by share(). With
     * no glide, the call passes through unchanged.
     */
    @WrapOperation(method = "alignWithEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private float jallarex$distance(Camera camera, float distance, Operation<Float> original) {
        CameraGlide glide = ClientEvents.cameraGlide(entity);
        if (glide == null) return original.call(camera, distance);
        // Keep the eye position. Both probes move the camera, and it must be put back before
        // returning so the caller sees no move.
        Vec3 eyes = position;
        setPosition(glide.start(eyes));
        float start = original.call(camera, distance);
        setPosition(glide.end(eyes));
        float end = original.call(camera, distance);
        setPosition(eyes);
        return Mth.lerp(glide.share(), start, end);
    }
}
