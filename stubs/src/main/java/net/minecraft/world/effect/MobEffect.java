// Stand-in for the host class net.minecraft.world.effect.MobEffect: not rebuilt; only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.Identifier;

public class MobEffect {
    private final Identifier id;

    public MobEffect(String path) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", path);
    }

    public Identifier id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
