/*
 * Resolves the mod's working folders under the Forge game directory (a "deathvideo" tree with
 * videos, frames and cache subfolders, plus a sibling "ffmpeg" folder) and a setup marker file
 * under the config directory. It also creates or empties those folders on demand. Every path is
 * recomputed from FMLPaths on each call. Creation failures are logged rather than thrown, while
 * clearDirectory passes walk errors to its caller.
 */
package com.telvivan.deathanimations.util;

import com.telvivan.deathanimations.DeathAnimations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

public final class FileStructure {
    private FileStructure() {
    }

    public static Path baseDir() {
        return FMLPaths.GAMEDIR.get().resolve("deathvideo");
    }

    public static Path videosDir() {
        return baseDir().resolve("videos");
    }

    public static Path framesDir() {
        return baseDir().resolve("frames");
    }

    public static Path cacheDir() {
        return baseDir().resolve("cache");
    }

    /**
     * Only resolves the per-video folder; ensureDeathVideoDirs does not create it.
     */
    public static Path framesDir(String videoName) {
        return framesDir().resolve(videoName);
    }

    public static Path ffmpegDir() {
        return FMLPaths.GAMEDIR.get().resolve("ffmpeg");
    }

    public static Path setupMarkerPath() {
        return FMLPaths.CONFIGDIR.get().resolve("deathanimations.setup");
    }

    public static void ensureBaseDirs() {
        ensureDeathVideoDirs();
        ensureFfmpegDir();
    }

    /**
     * Each folder is tried separately, so a failure on one is logged and the rest are still
     * attempted.
     */
    public static void ensureDeathVideoDirs() {
        createIfMissing(baseDir());
        createIfMissing(videosDir());
        createIfMissing(framesDir());
        createIfMissing(cacheDir());
    }

    public static void ensureFfmpegDir() {
        createIfMissing(ffmpegDir());
    }

    public static void clearDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        // Deepest paths first so directories are empty before they are deleted; the root itself is kept
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.sorted(Comparator.reverseOrder())
                    .filter(path -> !path.equals(dir))
                    .forEach(path -> {
                        try {
                            // A failed delete is logged and the walk continues; its parent
                            // directory then also fails as non-empty and is logged too.
                            Files.deleteIfExists(path);
                        } catch (IOException e) {
                            DeathAnimations.LOGGER.warn("Failed to delete {}", path, e);
                        }
                    });
        }
    }

    private static void createIfMissing(Path path) {
        try {
            // Succeeds without error when the directory already exists.
            Files.createDirectories(path);
        } catch (IOException e) {
            DeathAnimations.LOGGER.error("Failed to create directory {}", path, e);
        }
    }
}
