// Stand-in for the host class com.mojang.blaze3d.platform.NativeImage: not rebuilt; only what the mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    // Pixels as ARGB, row by row.
    private final int[] pixels;

    /**
     * Format and useCalloc are ignored, unlike the game's NativeImage, which uses both.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("not an image");
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    /**
     * Frees nothing here, unlike the game's NativeImage, which releases its native pixel memory.
     */
    @Override
    public void close() {
    }

    public static enum Format {
        RGBA
    }
}
