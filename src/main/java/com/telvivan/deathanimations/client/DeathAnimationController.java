/*
 * Runs one full-screen death animation at a time on the client through a single shared instance.
 * trigger debounces and stops any current playback. It then checks the selected media and builds
 * either frame playback, from a folder or a valid cache, or direct video playback. tick advances
 * the playback and stops it once finished, and renderOverlay draws it on top. While playing, the
 * yaw and pitch captured at the start are reapplied by enforceCameraLock until stop clears the
 * lock, and state follows whether a playback is held.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.client.playback.DirectVideoPlayback;
import com.telvivan.deathanimations.client.playback.FramesPlayback;
import com.telvivan.deathanimations.client.playback.PlaybackInstance;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.ffmpeg.VideoCacheManager;
import com.telvivan.deathanimations.util.FileStructure;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class DeathAnimationController {
    public enum State {
        IDLE,
        PLAYING
    }

    private static final DeathAnimationController INSTANCE = new DeathAnimationController();

    public static DeathAnimationController get() {
        return INSTANCE;
    }

    private final Minecraft mc = Minecraft.m_91087_();

    private PlaybackInstance playback;
    private State state = State.IDLE;
    /**
     * -1 means no trigger has been accepted yet, which the > 0 check in trigger treats as no
     * debounce.
     */
    private long lastTriggerMs = -1;
    /**
     * While true, enforceCameraLock rewrites the view angles to lockedYaw and lockedPitch.
     */
    private boolean cameraLockActive;
    private float lockedYaw;
    private float lockedPitch;

    public void triggerFromServer() {
        trigger("server packet");
    }

    public void trigger(String source) {
        // Returns before the debounce unless both f_91074_ and f_91073_ are set, so such calls do
        // not start the 750 ms window.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Ignore triggers arriving within 750 ms of the previous one
        long now = System.currentTimeMillis();
        // Only accepted triggers update lastTriggerMs: after one accepted at time t, a trigger at
        // t + 500 is dropped and one at t + 800 goes through.
        if (lastTriggerMs > 0 && now - lastTriggerMs < 750) {
            return;
        }
        lastTriggerMs = now;

        // Stopping happens before the media checks, so even a trigger that then finds nothing to
        // play ends the current animation and releases the camera lock.
        stop("restart before trigger");

        // Null, blank, or "None" in any letter case all count as no selection.
        if (ClientConfig.selectedMedia == null || ClientConfig.selectedMedia.isBlank() || "None".equalsIgnoreCase(ClientConfig.selectedMedia)) {
            DeathAnimations.LOGGER.warn("Death trigger received but no media selected (source: {})", source);
            return;
        }

        FileStructure.ensureBaseDirs();

        try {
            if (ClientConfig.modeUseFrames) {
                Path folder = FileStructure.framesDir(ClientConfig.selectedMedia);
                if (!Files.isDirectory(folder)) {
                    DeathAnimations.LOGGER.warn("Death animation skipped; frames folder missing: {}", folder);
                    return;
                }
                playback = new FramesPlayback(folder, ClientConfig.loopAnimation, ClientConfig.playVideoAudio);
            } else {
                if (!FfmpegManager.isInstalled()) {
                    DeathAnimations.LOGGER.warn("Death animation skipped; FFmpeg is not installed yet.");
                    return;
                }
                Path file = FileStructure.videosDir().resolve(ClientConfig.selectedMedia);
                if (!Files.isRegularFile(file)) {
                    DeathAnimations.LOGGER.warn("Death animation skipped; video file missing: {}", file);
                    return;
                }
                // A valid cache of the video is played as frames; direct decoding is the fallback.
                Path cache = VideoCacheManager.findValidCache(file);
                if (cache != null) {
                    playback = new FramesPlayback(cache, ClientConfig.loopAnimation, ClientConfig.playVideoAudio);
                } else {
                    playback = new DirectVideoPlayback(file, ClientConfig.loopAnimation, ClientConfig.playVideoAudio);
                }
            }
        } catch (Exception e) {
            DeathAnimations.LOGGER.error("Failed to start death animation playback", e);
            playback = null;
            state = State.IDLE;
            return;
        }

        if (playback != null) {
            state = State.PLAYING;
            // Angles are captured only once a playback exists; stop has already cleared any older
            // lock, so the current view is recorded.
            captureCameraLock();
            DeathAnimations.LOGGER.info("Death trigger received (source: {}) modeUseFrames={} media={}", source, ClientConfig.modeUseFrames, ClientConfig.selectedMedia);
        }
    }

    public void tick() {
        if (playback != null) {
            playback.tick();
            if (playback.finished()) {
                stop("playback finished");
            }
        }
    }

    public void renderOverlay(GuiGraphics guiGraphics) {
        if (playback == null) {
            return;
        }
        if (mc.m_91268_() == null) {
            return;
        }

        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();

        // With depth testing off and the pose pushed 1000 units forward, the overlay is drawn over
        // everything else; the matching pop and re-enable below must stay paired with these calls.
        RenderSystem.disableDepthTest();
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85837_(0.0, 0.0, 1000.0);
        playback.render(guiGraphics, width, height);
        guiGraphics.m_280168_().m_85849_();
        RenderSystem.enableDepthTest();
    }

    public void stop(String reason) {
        // Doing nothing when idle means repeated stops neither log nor clear a camera lock taken
        // without a playback.
        if (playback != null) {
            playback.stop();
            playback = null;
            state = State.IDLE;
            clearCameraLock();
            DeathAnimations.LOGGER.debug("Death animation stopped ({})", reason);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public void onLevelClosed() {
        stop("level closed");
    }

    public void onLevelOpened() {
        // Starts precaching the selected video asynchronously when a level opens.
        VideoCacheManager.maybePrecacheSelectedVideoAsync();
    }

    public void captureCameraLock() {
        if (mc.f_91074_ == null) {
            return;
        }
        // Keeps the first captured angles while a lock is already active.
        if (!cameraLockActive) {
            lockedYaw = mc.f_91074_.m_146908_();
            lockedPitch = mc.f_91074_.m_146909_();
            cameraLockActive = true;
        }
    }

    public void enforceCameraLock() {
        if (!cameraLockActive || mc.f_91074_ == null) {
            return;
        }
        // Besides the two setters, also writes f_19859_ and f_19860_ and passes the yaw to m_5616_
        // and m_5618_, so every rotation value touched here holds the locked angles each time this
        // runs.
        mc.f_91074_.m_146922_(lockedYaw);
        mc.f_91074_.m_146926_(lockedPitch);
        mc.f_91074_.f_19859_ = lockedYaw;
        mc.f_91074_.f_19860_ = lockedPitch;
        mc.f_91074_.m_5616_(lockedYaw);
        mc.f_91074_.m_5618_(lockedYaw);
    }

    public void clearCameraLock() {
        cameraLockActive = false;
    }

}
