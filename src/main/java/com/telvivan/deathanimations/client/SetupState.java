/*
 * Decides whether first-run setup is due. A marker file at FileStructure.setupMarkerPath() records
 * whether setup finished, and an in-memory flag lets the user skip setup for the rest of this
 * process. Setup is due, unless skipped, when the marker lacks done=true or
 * FfmpegManager.isInstalled() is false.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.util.FileStructure;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;

public final class SetupState {
    /**
     * Static and in memory only, so it resets when the process ends; volatile, so a write is seen
     * by reads on other threads.
     */
    private static volatile boolean skipForCurrentSession;

    private SetupState() {
    }

    public static boolean shouldShowSetupScreen() {
        if (skipForCurrentSession) {
            return false;
        }
        return !isSetupDoneMarkerPresent() || !FfmpegManager.isInstalled();
    }

    /**
     * Overwrites the marker after creating its parent folders. A write failure is only logged, so
     * setup will be due again on the next check.
     */
    public static void markSetupDone() {
        String contents = "done=true" + System.lineSeparator() + "updatedAt=" + Instant.now() + System.lineSeparator();
        try {
            Files.createDirectories(FileStructure.setupMarkerPath().getParent());
            Files.writeString(FileStructure.setupMarkerPath(), contents);
        } catch (IOException exception) {
            DeathAnimations.LOGGER.warn("Failed to persist setup marker", exception);
        }
    }

    /**
     * Writes done=false, which isSetupDoneMarkerPresent reads as not done.
     */
    public static void requestReinstallOnNextBoot() {
        String contents = "done=false" + System.lineSeparator() + "updatedAt=" + Instant.now() + System.lineSeparator();
        try {
            Files.createDirectories(FileStructure.setupMarkerPath().getParent());
            Files.writeString(FileStructure.setupMarkerPath(), contents);
        } catch (IOException exception) {
            DeathAnimations.LOGGER.warn("Failed to write setup marker", exception);
        }
    }

    public static void skipSetupForCurrentSession() {
        skipForCurrentSession = true;
    }

    public static void clearSessionSkip() {
        skipForCurrentSession = false;
    }

    /**
     * A missing file, an unreadable file or no done=true substring all count as not done. The
     * check is case-insensitive, so DONE=TRUE also passes.
     */
    private static boolean isSetupDoneMarkerPresent() {
        if (!Files.isRegularFile(FileStructure.setupMarkerPath())) {
            return false;
        }
        try {
            String marker = Files.readString(FileStructure.setupMarkerPath()).toLowerCase(Locale.ROOT);
            return marker.contains("done=true");
        } catch (IOException exception) {
            DeathAnimations.LOGGER.warn("Failed to read setup marker", exception);
            return false;
        }
    }
}
