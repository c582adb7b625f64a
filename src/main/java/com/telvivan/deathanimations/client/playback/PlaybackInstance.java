/*
 * Common contract that callers tick, render, stop and poll for completion.
 */
package com.telvivan.deathanimations.client.playback;

import net.minecraft.client.gui.GuiGraphics;

public interface PlaybackInstance {
    void tick();
    void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight);
    void stop();
    boolean finished();
}
