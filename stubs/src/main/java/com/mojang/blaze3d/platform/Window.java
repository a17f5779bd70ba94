// Stand-in for the host class com.mojang.blaze3d.platform.Window: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int width;
    private int height;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // The user resized the window.
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The automatic GUI scale: the largest whole scale that leaves at least 320 by 240 GUI pixels.
    public int getGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() {
        return Math.ceilDiv(width, getGuiScale());
    }

    public int getGuiScaledHeight() {
        return Math.ceilDiv(height, getGuiScale());
    }
}
