// Stand-in of the host (Minecraft 1.20.1): a decoded image in memory, read from a PNG.
package com.mojang.blaze3d.platform;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.image = image;
    }

    /** read(InputStream): decodes a PNG. */
    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Not an image");
        }
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return new NativeImage(argb);
    }

    /** getWidth() */
    public int m_84982_() {
        return width;
    }

    /** getHeight() */
    public int m_85084_() {
        return height;
    }

    /** Frees the pixels; closing twice does nothing. */
    @Override
    public void close() {
        // Only drops the reference so the garbage collector can take the pixels, where the real
        // NativeImage frees its off-heap memory here.
        image = null;
    }

    public BufferedImage image() {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return image;
    }
}
