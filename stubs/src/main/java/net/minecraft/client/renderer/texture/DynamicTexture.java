// Stand-in of the host (Minecraft 1.20.1): a texture whose pixels the mod fills and uploads itself.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

public class DynamicTexture {
    private NativeImage pixels;
    /** What drawing sees: a copy of the pixels as of the last upload. */
    private BufferedImage uploaded;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    /** setPixels(image): closes the previous image. */
    public void m_117988_(NativeImage image) {
        if (pixels != null && pixels != image) {
            pixels.close();
        }
        pixels = image;
    }

    /** upload() */
    public void m_117985_() {
        BufferedImage source = pixels.image();
        uploaded = new BufferedImage(source.getColorModel(), source.copyData(null), source.isAlphaPremultiplied(), null);
    }

    public BufferedImage uploaded() {
        return uploaded;
    }
}
