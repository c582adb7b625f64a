/*
 * Plays a video file by first making sure a folder of decoded frames exists for it, then handing
 * playback to FramesPlayback. The constructor takes one of three paths: an error when FFmpeg is
 * missing, immediate playback from a valid cache, or an asynchronous cache build through
 * VideoCacheManager whose progress feeds a preparing bar. The build's outcome is applied inside
 * mc.execute, which either opens the cache or sets an error message. Any error is shown for 100
 * ticks, after which the instance reports finished. Once FramesPlayback exists, tick and render
 * delegate to it.
 */
package com.telvivan.deathanimations.client.playback;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.ffmpeg.FrameGenerator;
import com.telvivan.deathanimations.ffmpeg.VideoCacheManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class DirectVideoPlayback implements PlaybackInstance {
    private final Minecraft mc = Minecraft.m_91087_();
    private final Path videoPath;
    private final boolean loop;
    private final boolean playAudio;
    /**
     * Volatile because the progress callback assigns these directly rather than through
     * mc.execute.
     */
    private volatile Component preparingState = Component.m_237115_("deathanimations.playback.preparing.title");
    private volatile int preparingPercent = 0;
    private volatile Component errorMessage;

    /**
     * Set only when this instance started a cache build; stop cancels it if it is still pending.
     */
    private CompletableFuture<FrameGenerator.GenerationResult> generationFuture;
    private FramesPlayback framesPlayback;
    private boolean finished;
    /**
     * Counts down once per tick while an error stands; starting from 100, finished becomes true on
     * the 101st tick.
     */
    private int errorTicks;

    public DirectVideoPlayback(Path videoPath, boolean loop, boolean playAudio) {
        this.videoPath = videoPath;
        this.loop = loop;
        this.playAudio = playAudio;

        if (!FfmpegManager.isInstalled()) {
            this.errorMessage = Component.m_237115_("deathanimations.status.ffmpeg_missing");
            this.errorTicks = 100;
            return;
        }

        Path readyCache = VideoCacheManager.findValidCache(videoPath);
        if (readyCache != null) {
            openFromCache(readyCache);
            return;
        }

        startPreparationFallback();
    }

    @Override
    public void tick() {
        if (this.finished) {
            return;
        }

        if (this.errorMessage != null) {
            if (this.errorTicks > 0) {
                this.errorTicks--;
            } else {
                this.finished = true;
            }
            return;
        }

        // A finished FramesPlayback is stopped here, releasing its texture and audio. A looping
        // one finishes only on an empty folder or a failed frame load.
        if (this.framesPlayback != null) {
            this.framesPlayback.tick();
            if (this.framesPlayback.finished()) {
                this.finished = true;
                stop();
            }
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        if (this.finished) {
            return;
        }

        // Once frames exist they take over drawing; until then the preparing title, a 160-wide bar
        // and the state text are drawn, with any error message beneath.
        if (this.framesPlayback != null) {
            this.framesPlayback.render(guiGraphics, screenWidth, screenHeight);
            return;
        }

        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        guiGraphics.m_280653_(this.mc.f_91062_, Component.m_237115_("deathanimations.playback.preparing.title"), centerX, centerY - 14, 0xFFFFFF);

        int barWidth = 160;
        int barHeight = 8;
        int barX = centerX - barWidth / 2;
        int barY = centerY + 2;
        // Same clamping as the setup bar: 50% fills round(160 × 0.5) = 80 units.
        int fillWidth = (int) Math.round(barWidth * (Math.max(0, Math.min(100, this.preparingPercent)) / 100.0D));
        guiGraphics.m_280509_(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xCC111111);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xCC3C3C3C);
        guiGraphics.m_280509_(barX, barY, barX + fillWidth, barY + barHeight, 0xCC2DA44E);
        guiGraphics.m_280653_(
                this.mc.f_91062_,
                Component.m_237110_("deathanimations.playback.preparing.progress", this.preparingState, this.preparingPercent),
                centerX,
                centerY + 14,
                0xE0E0E0
        );
        if (this.errorMessage != null) {
            guiGraphics.m_280653_(this.mc.f_91062_, this.errorMessage, centerX, centerY + 28, 0xFF5A5A);
        }
    }

    /**
     * Both references are cleared, so a second call does nothing more. Calling stop does not set
     * finished.
     */
    @Override
    public void stop() {
        if (this.generationFuture != null && !this.generationFuture.isDone()) {
            this.generationFuture.cancel(true);
            this.generationFuture = null;
        }

        if (this.framesPlayback != null) {
            this.framesPlayback.stop();
            this.framesPlayback = null;
        }
    }

    @Override
    public boolean finished() {
        return this.finished;
    }

    /**
     * The progress callback writes the volatile fields directly. Completion handling is wrapped in
     * mc.execute before it touches framesPlayback or the error fields.
     */
    private void startPreparationFallback() {
        this.generationFuture = VideoCacheManager.ensureCacheAsync(
                this.videoPath,
                progress -> {
                    this.preparingState = progress.state();
                    this.preparingPercent = progress.percent();
                }
        );

        this.generationFuture.whenComplete((result, throwable) -> this.mc.execute(() -> {
            // An exceptional completion, a null result and an unsuccessful result each set an
            // error for 100 ticks. Only the unsuccessful result supplies its own message and logs.
            if (throwable != null) {
                this.errorMessage = Component.m_237115_("deathanimations.playback.error.preparation_failed");
                this.errorTicks = 100;
                DeathAnimations.LOGGER.error("Direct-video fallback preparation failed for {}", this.videoPath, throwable);
                return;
            }
            if (result == null || !result.success()) {
                this.errorMessage = result == null
                        ? Component.m_237115_("deathanimations.playback.error.preparation_failed")
                        : result.message();
                this.errorTicks = 100;
                if (result != null) {
                    DeathAnimations.LOGGER.error("Direct-video fallback preparation failed for {}: {}", this.videoPath, result.logs());
                }
                return;
            }

            // A successful build is checked again with findValidCache; if that finds nothing, the
            // invalid-cache error is shown instead of opening.
            Path cache = VideoCacheManager.findValidCache(this.videoPath);
            if (cache == null) {
                this.errorMessage = Component.m_237115_("deathanimations.playback.error.invalid_cache");
                this.errorTicks = 100;
                return;
            }

            openFromCache(cache);
            // Set after openFromCache, so if opening failed, the preparing bar shows 100% with the
            // open error beneath it.
            this.preparingState = Component.m_237115_("deathanimations.generation.state.done");
            this.preparingPercent = 100;
        }));
    }

    /**
     * Turns an open failure into a displayed error instead of an exception, so both the
     * constructor and the completion callback carry on normally.
     */
    private void openFromCache(Path cacheFolder) {
        try {
            this.framesPlayback = new FramesPlayback(cacheFolder, this.loop, this.playAudio);
        } catch (IOException exception) {
            this.errorMessage = Component.m_237115_("deathanimations.playback.error.open_cache_failed");
            this.errorTicks = 100;
            DeathAnimations.LOGGER.error("Unable to open cache {} for direct playback", cacheFolder, exception);
        }
    }
}
