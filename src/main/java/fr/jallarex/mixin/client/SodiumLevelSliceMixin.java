package fr.jallarex.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import fr.jallarex.client.render.TerrainOverlay;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Feeds `TerrainOverlay` into Sodium's block reads, which go through its own level slice.
 *
 * <p>Targets the slice classes of several Sodium and Embeddium versions, and every injection is
 * `require = 0`, so a missing class or method leaves Sodium untouched.
 */
@Pseudo
@Mixin(targets = {
    "net.caffeinemc.mods.sodium.client.world.LevelSlice",
    "me.jellysquid.mods.sodium.client.world.WorldSlice",
    "org.embeddedt.embeddium.impl.world.WorldSlice"
})
public abstract class SodiumLevelSliceMixin {

    /** Answers block reads with the overlay's state wherever it has one. */
    @Inject(method = "getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void jallarex$overlayBlock(int x, int y, int z,
            CallbackInfoReturnable<BlockState> cir) {
        BlockState state = TerrainOverlay.stateAt(x, y, z);
        // A null from the overlay lets the real block read run.
        if (state != null) {
            cir.setReturnValue(state);
        }
    }

    /** Reports every section a slice is prepared for to the overlay. */
    @Inject(method = "prepare", at = @At("HEAD"), require = 0)
    private static void jallarex$watchSection(
            CallbackInfoReturnable<Object> cir, @Local(argsOnly = true) SectionPos section) {
        // Runs before the slice is built, so the overlay learns of the section first.
        TerrainOverlay.onRegion(section.x(), section.y(), section.z());
    }

    /**
     * Treats an all-air section as non-empty when the overlay covers it, so Sodium builds it and
     * reads the overlay through `getBlockState`.
     */
    @ModifyExpressionValue(
            method = "prepare",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;hasOnlyAir()Z"),
            require = 0)
    private static boolean jallarex$buildOverlaid(
            boolean onlyAir, @Local(argsOnly = true) SectionPos section) {
        // Only turns true into false: an all-air section the overlay covers gets built, and a
        // non-empty one is never treated as air.
        return onlyAir && !TerrainOverlay.coversSection(section.x(), section.y(), section.z());
    }
}
