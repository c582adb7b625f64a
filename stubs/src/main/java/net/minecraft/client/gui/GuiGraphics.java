// Stand-in of the host (Minecraft 1.20.1): GUI drawing onto the window's image, in gui-scaled pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** The depth the game draws tooltips at: above the screen, below anything drawn deeper. */
    private static final double TOOLTIP_Z = 400;

    private final Window window;
    private final TextureManager textures;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    /** Tooltips wait until close() or until something is drawn above their depth. */
    private final List<Runnable> pendingTooltips = new ArrayList<>();

    public GuiGraphics(Window window, TextureManager textures) {
        this.window = window;
        this.textures = textures;
        this.g = window.image().createGraphics();
        this.g.scale(window.guiScale(), window.guiScale());
    }

    /** pose() */
    public PoseStack m_280168_() {
        return pose;
    }

    /** Moves the drawing origin by the pose's translation; returns the transform to restore. */
    private AffineTransform applyPose() {
        if (!pendingTooltips.isEmpty() && pose.z() > TOOLTIP_Z) {
            flushTooltips();
        }
        AffineTransform saved = g.getTransform();
        g.translate(pose.x(), pose.y());
        return saved;
    }

    /** fill(x1, y1, x2, y2, argb) */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        AffineTransform saved = applyPose();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.setTransform(saved);
    }

    /** Text colours without alpha are drawn opaque, as the game's font does. */
    private static int textColor(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private int text(Font font, String text, int x, int y, int color, boolean shadow) {
        int argb = textColor(color);
        window.texts().add(text);
        AffineTransform saved = applyPose();
        if (shadow) {
            font.draw(g, text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        }
        font.draw(g, text, x, y, argb);
        g.setTransform(saved);
        return x + font.m_92895_(text);
    }

    /** drawString(font, text, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color, shadow);
    }

    /** drawString(font, line, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence line, int x, int y, int color, boolean shadow) {
        return text(font, line.text(), x, y, color, shadow);
    }

    /** drawCenteredString(font, text, x, y, color), with shadow. */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(font, component, x, y, color), with shadow. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /**
     * Centred text, narrowed to maxWidth when wider: the game scrolls a message too wide for its
     * widget to and fro, which a still frame cannot show, so the stand-in squeezes it in whole.
     */
    public void drawCenteredString(Font font, String text, int x, int y, int maxWidth, int color) {
        int width = font.m_92895_(text);
        if (width <= maxWidth) {
            m_280137_(font, text, x, y, color);
            return;
        }
        AffineTransform saved = g.getTransform();
        g.translate(x + pose.x(), pose.y());
        g.scale((double) maxWidth / width, 1);
        g.translate(-pose.x(), -pose.y());
        text(font, text, -width / 2, y, color, true);
        g.setTransform(saved);
    }

    /**
     * blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight): draws
     * the region u..u+uWidth, v..v+vHeight of a texture textureWidth x textureHeight into the rectangle.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        DynamicTexture registered = textures.getTexture(texture);
        if (registered == null || registered.uploaded() == null) {
            return;
        }
        BufferedImage image = registered.uploaded();
        int sx1 = Math.round(u / textureWidth * image.getWidth());
        int sy1 = Math.round(v / textureHeight * image.getHeight());
        int sx2 = Math.round((u + uWidth) / textureWidth * image.getWidth());
        int sy2 = Math.round((v + vHeight) / textureHeight * image.getHeight());
        AffineTransform saved = applyPose();
        g.drawImage(image, x, y, x + width, y + height, sx1, sy1, sx2, sy2, null);
        g.setTransform(saved);
    }

    /** enableScissor(x1, y1, x2, y2): later drawing is clipped to this rectangle. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        g.setClip(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** disableScissor() */
    public void m_280618_() {
        g.setClip(null);
    }

    /**
     * renderTooltip(font, text, mouseX, mouseY): a dark box near the mouse. Like the game, which
     * draws it at depth 400, it ends up over the rest of the screen and ignores the clip.
     */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = font.m_92923_(text, 200);
        double px = pose.x();
        double py = pose.y();
        pendingTooltips.add(() -> {
            pose.m_85836_();
            pose.m_85837_(px - pose.x(), py - pose.y(), 0);
            drawTooltip(font, lines, mouseX, mouseY);
            pose.m_85849_();
        });
    }

    private void flushTooltips() {
        List<Runnable> tooltips = new ArrayList<>(pendingTooltips);
        pendingTooltips.clear();
        Shape clip = g.getClip();
        g.setClip(null);
        tooltips.forEach(Runnable::run);
        g.setClip(clip);
    }

    private void drawTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.m_92895_(line.text()));
        }
        int height = lines.size() * 10 - 1;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width + 4 > window.m_85445_()) {
            x = Math.max(4, mouseX - 16 - width);
        }
        if (y + height + 4 > window.m_85446_()) {
            y = window.m_85446_() - height - 4;
        }
        y = Math.max(4, y);
        m_280509_(x - 4, y - 4, x + width + 4, y + height + 4, 0xF0100010);
        m_280509_(x - 3, y - 3, x + width + 3, y + height + 3, 0xFF5000A0);
        m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xF0100010);
        for (FormattedCharSequence line : lines) {
            text(font, line.text(), x, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }

    /** Ends drawing onto the window, painting the tooltips still waiting. */
    public void close() {
        flushTooltips();
        g.dispose();
    }
}
