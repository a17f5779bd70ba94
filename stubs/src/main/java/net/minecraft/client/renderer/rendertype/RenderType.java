// Stand-in for the host class net.minecraft.client.renderer.rendertype.RenderType: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    public final String name;
    public final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    @Override
    public String toString() {
        return name + state.textures.values();
    }
}
