// Stand-in for the host class net.minecraft.world.entity.ai.attributes.Attribute: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public class Attribute {
    private final Identifier id;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String path, double defaultValue, double min, double max) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", path);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public Identifier id() { return id; }

    public double getDefaultValue() { return defaultValue; }

    /**
     * The clamp and NaN-to-min match Minecraft's RangedAttribute; the plain Attribute there
     * returns the value unchanged.
     */
    public double sanitizeValue(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }

    @Override
    public String toString() { return id.toString(); }
}
