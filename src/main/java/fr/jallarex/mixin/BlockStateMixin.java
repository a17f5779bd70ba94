/*
 * Hooks the collision shape of every block state so the water walk can put a standing surface in
 * its place. The hook runs after vanilla has computed the normal shape and hands that shape to
 * WaterWalk. WaterWalk returns either a replacement shape or null to keep the original.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.WaterWalk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Water gives a walking swarm its surface to stand on. */
@Mixin(BlockState.class)
public abstract class BlockStateMixin {

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("RETURN"), cancellable = true)
    private void jallarex$waterSurface(BlockGetter level, BlockPos pos, CollisionContext context,
                                       CallbackInfoReturnable<VoxelShape> cir) {
        // Running at return lets the power see the shape the block would have had. The cast
        // reaches the block state this mixin is applied to.
        VoxelShape surface = WaterWalk.surfaceShape((BlockState) (Object) this, level, pos, context, cir.getReturnValue());
        // Null means no change, so blocks the power leaves alone keep their own shape.
        if (surface != null) {
            cir.setReturnValue(surface);
        }
    }
}
