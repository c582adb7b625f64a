// Stand-in of the host (Minecraft 1.20.1): the game window, an ARGB image the GUI is drawn onto.
package com.mojang.blaze3d.platform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final int guiScale;
    private final BufferedImage image;
    private final List<String> texts = new ArrayList<>();

    public Window(int guiScaledWidth, int guiScaledHeight, int guiScale) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
        this.guiScale = guiScale;
        this.image = new BufferedImage(guiScaledWidth * guiScale, guiScaledHeight * guiScale, BufferedImage.TYPE_INT_ARGB);
        clear();
    }

    /** getGuiScaledWidth() */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight() */
    public int m_85446_() {
        return guiScaledHeight;
    }

    public BufferedImage image() {
        return image;
    }

    public int guiScale() {
        return guiScale;
    }

    /** The text drawn onto the window since it was last cleared, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    /** Paints the whole window opaque black, the world behind the GUI. */
    public void clear() {
        texts.clear();
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    public void saveScreenshot(Path png) throws IOException {
        Path parent = png.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(image, "png", png.toFile());
    }
}
