/*
 * Computes where and at what size to draw a texture on screen. It picks a scale factor from the
 * scale mode, rounds the scaled size to whole pixels, centers the result horizontally and places
 * it vertically by the position setting, keeping no state between calls.
 */
package com.telvivan.deathanimations.client.render;

import com.telvivan.deathanimations.config.ClientConfig;

/**
 * Pure helper for calculating rect placement and scaling.
 */
public final class RenderHelper {
    private RenderHelper() {}

    public record RenderArea(int x, int y, int width, int height) {}

    /**
     * With a 1920x1080 screen and a 640x480 texture, FIT takes min(3.0, 2.25) and gives 1440x1080
     * at (240, 0). FILL takes max and gives 1920x1440 at (0, -180), so x or y go negative when the
     * result overflows the screen.
     */
    public static RenderArea calculateArea(int screenWidth,
                                           int screenHeight,
                                           int textureWidth,
                                           int textureHeight,
                                           ClientConfig.ScaleMode mode,
                                           ClientConfig.Position position) {

        // A texture without a positive size cannot be scaled, so the whole screen is returned.
        if (textureWidth <= 0 || textureHeight <= 0) {
            return new RenderArea(0, 0, screenWidth, screenHeight);
        }

        double scale;
        switch (mode) {
            case FILL -> {
                double scaleW = (double) screenWidth / textureWidth;
                double scaleH = (double) screenHeight / textureHeight;
                scale = Math.max(scaleW, scaleH);
            }
            case ORIGINAL -> scale = 1.0;
            case FIT -> {
                double scaleW = (double) screenWidth / textureWidth;
                double scaleH = (double) screenHeight / textureHeight;
                scale = Math.min(scaleW, scaleH);
            }
            default -> scale = 1.0;
        }

        int renderWidth = (int) Math.round(textureWidth * scale);
        int renderHeight = (int) Math.round(textureHeight * scale);

        // Always centered horizontally
        int x = (screenWidth - renderWidth) / 2;

        int y;
        // A null position matches neither comparison and takes the centered branch; TOP and BOTTOM
        // keep a 10-pixel margin.
        if (position == ClientConfig.Position.TOP) {
            y = 10;
        } else if (position == ClientConfig.Position.BOTTOM) {
            y = screenHeight - renderHeight - 10;
        } else { // CENTER default
            y = (screenHeight - renderHeight) / 2;
        }

        return new RenderArea(x, y, renderWidth, renderHeight);
    }
}
