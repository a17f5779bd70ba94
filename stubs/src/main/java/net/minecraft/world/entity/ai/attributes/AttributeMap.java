// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeMap: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    // Gives the entity this attribute at the given base value.
    public AttributeInstance add(Holder<Attribute> attribute, double baseValue) {
        AttributeInstance instance = attributes.computeIfAbsent(attribute, AttributeInstance::new);
        instance.setBaseValue(baseValue);
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute); }

    @Nullable public AttributeInstance getInstance(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return instance.getValue();
    }
}
