// Stand-in for the host class net.minecraft.world.level.block.state.properties.BooleanProperty: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) { super(name); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
}
