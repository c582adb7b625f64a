/*
 * Scans the videos directory for .mp4 and .webm files and the frames directory for subfolders,
 * holding the sorted names in two static lists. refresh() rebuilds both, and the getters return
 * copies under the same lock, so readers never see a half-built list.
 */
package com.telvivan.deathanimations.io;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.util.FileStructure;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaScanner {
    /**
     * Bare file names, not paths; filled only by refresh().
     */
    private static final List<String> VIDEO_FILES = new ArrayList<>();
    private static final List<String> FRAME_FOLDERS = new ArrayList<>();

    private MediaScanner() {
    }

    public static synchronized void refresh() {
        FileStructure.ensureBaseDirs();
        // Clearing first means a failed scan leaves that list empty rather than stale.
        VIDEO_FILES.clear();
        FRAME_FOLDERS.clear();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(FileStructure.videosDir())) {
            for (Path entry : stream) {
                if (!Files.isRegularFile(entry)) {
                    continue;
                }
                // The extension match ignores case, so CLIP.MP4 is listed under its own name.
                String lower = entry.getFileName().toString().toLowerCase();
                if (lower.endsWith(".mp4") || lower.endsWith(".webm")) {
                    VIDEO_FILES.add(entry.getFileName().toString());
                }
            }
        } catch (IOException e) {
            DeathAnimations.LOGGER.error("Unable to scan video files", e);
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(FileStructure.framesDir())) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    FRAME_FOLDERS.add(entry.getFileName().toString());
                }
            }
        } catch (IOException e) {
            DeathAnimations.LOGGER.error("Unable to scan frame folders", e);
        }

        // Natural String order, so uppercase names sort before lowercase ones.
        Collections.sort(VIDEO_FILES);
        Collections.sort(FRAME_FOLDERS);
    }

    public static synchronized List<String> getVideoFiles() {
        // List.copyOf gives an unmodifiable copy, so later refreshes don't change lists already
        // handed out.
        return List.copyOf(VIDEO_FILES);
    }

    public static synchronized List<String> getFrameFolders() {
        return List.copyOf(FRAME_FOLDERS);
    }
}
