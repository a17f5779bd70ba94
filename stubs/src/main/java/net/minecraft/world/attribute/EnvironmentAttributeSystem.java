// Stand-in for the host class net.minecraft.world.attribute.EnvironmentAttributeSystem: not rebuilt; only what the mod calls.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

// A level's environment values; one value holds everywhere, the default unless set.
public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }

    public <T> void setValue(EnvironmentAttribute<T> attribute, T value) { values.put(attribute, value); }
}
