// Stand-in for the host class net.minecraft.world.level.material.Fluid: not rebuilt; only what the mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class Fluid {
    public final Identifier id;
    // The source fluid of a flowing one, null for a source (or empty).
    final Fluid source;
    // The block it makes in the world.
    final Supplier<Block> block;

    public Fluid(String id, Fluid source, Supplier<Block> block) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", id);
        this.source = source;
        this.block = block;
    }

    Fluid root() { return source != null ? source : this; }

    public boolean isSame(Fluid other) { return other != null && other.root() == root(); }

    public FluidState defaultFluidState() { return new FluidState(this, 0, false); }

    @Override
    public String toString() { return id.toString(); }
}
