// Stand-in for the host class net.minecraft.client.Options: not rebuilt; only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

/**
 * Nothing is read from or written to options.txt, unlike the game's Options, which loads that file
 * when it is created.
 */
public class Options {
    // Keyboard codes are SDL scancodes; mouse buttons are SDL buttons (1 left, 3 right).
    public final KeyMapping keyUp = key("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = key("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = key("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = key("key.inventory", 8, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public boolean pauseOnLostFocus = true;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new HashMap<>();

    private static KeyMapping key(String name, int scancode, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, scancode, category);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    public OptionInstance<Boolean> cutoutLeaves() {
        return cutoutLeaves;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSources.computeIfAbsent(source, s -> new OptionInstance<>(1.0));
    }
}
