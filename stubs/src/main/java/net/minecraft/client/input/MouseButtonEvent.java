// Stand-in for the host class net.minecraft.client.input.MouseButtonEvent: not rebuilt; only what the mod calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
