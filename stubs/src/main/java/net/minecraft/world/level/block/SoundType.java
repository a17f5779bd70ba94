// Stand-in for the host class net.minecraft.world.level.block.SoundType: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game's, only place and hit sounds are kept, with no break, step or fall sound.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, sound("block.stone.place"), sound("block.stone.hit"));
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, sound("block.gravel.place"), sound("block.gravel.hit"));
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, sound("block.grass.place"), sound("block.grass.hit"));
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, sound("block.wood.place"), sound("block.wood.hit"));

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
    }

    private static SoundEvent sound(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
