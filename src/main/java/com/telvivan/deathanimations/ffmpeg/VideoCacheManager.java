/*
 * Keeps per-video caches of frames generated from the selected video, one folder per source under
 * the cache directory. Each folder name comes from a cleaned base name plus a hash of the file's
 * name, size and modification time. A cache is valid only when its metadata matches that source
 * identifier and a hash of the current colour and audio settings, and it reports or holds at least
 * one frame. One build at a time is tracked through the shared running task and source id, and
 * requests for the same source reuse it. Every build started here prunes the cache directory to
 * the newest folders when it ends.
 */
package com.telvivan.deathanimations.ffmpeg;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.util.FileStructure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

public final class VideoCacheManager {
    /**
     * Number of cache folders kept by cleanupOldCaches(); folders beyond the newest three by
     * modification time are deleted.
     */
    private static final int MAX_CACHES = 3;

    /**
     * The most recently started build; starting a build for another video replaces it even if the
     * earlier build is still running, so only the latest is tracked.
     */
    private static CompletableFuture<FrameGenerator.GenerationResult> runningPrecacheTask;
    /**
     * Source identifier of runningPrecacheTask; the two are set together and cleared together on
     * logout.
     */
    private static String runningSourceId;

    private VideoCacheManager() {
    }

    public static void cleanupOldCaches() {
        cleanupOldCaches(MAX_CACHES);
    }

    /**
     * Starts a background build only when video mode is in use, FFmpeg is installed, a real media
     * name is selected, the file exists, and neither a valid cache nor a running build exists for
     * this source; the outcome is only logged.
     */
    public static synchronized void maybePrecacheSelectedVideoAsync() {
        if (ClientConfig.modeUseFrames || !FfmpegManager.isInstalled()) {
            return;
        }

        // "None" in any letter case means no media is chosen.
        if (ClientConfig.selectedMedia == null || ClientConfig.selectedMedia.isBlank() || "None".equalsIgnoreCase(ClientConfig.selectedMedia)) {
            return;
        }

        Path video = FileStructure.videosDir().resolve(ClientConfig.selectedMedia);
        if (!Files.isRegularFile(video)) {
            return;
        }

        String sourceId = buildSourceIdentifier(video);
        String configHash = buildConfigHash();
        Path cacheFolder = cacheFolder(video, sourceId);
        if (isValidCacheForSource(cacheFolder, sourceId, configHash)) {
            return;
        }

        if (isBuildRunning(sourceId)) {
            return;
        }

        // The id is stored alongside the task so isBuildRunning matches this build; both writes
        // happen under the class lock.
        runningSourceId = sourceId;
        runningPrecacheTask = generateCache(video, sourceId, configHash, null);
        runningPrecacheTask.whenComplete((result, throwable) -> {
            if (throwable != null) {
                DeathAnimations.LOGGER.warn("Background precache failed for {}", video, throwable);
            } else if (result != null && result.success()) {
                DeathAnimations.LOGGER.info("Background precache ready for {}", video.getFileName());
            } else {
                DeathAnimations.LOGGER.warn("Background precache failed for {}: {}", video, result == null ? "unknown" : result.message().getString());
            }
            // Cleanup runs whether the build succeeded, failed or threw, keeping MAX_CACHES
            // folders.
            cleanupOldCaches();
        });
    }

    /**
     * Returns the folder only if it is valid for the file's current size, modification time and
     * settings, otherwise null; it never starts a build.
     */
    public static synchronized Path findValidCache(Path video) {
        String sourceId = buildSourceIdentifier(video);
        String configHash = buildConfigHash();
        Path cache = cacheFolder(video, sourceId);
        if (isValidCacheForSource(cache, sourceId, configHash)) {
            return cache;
        }
        return null;
    }

    /**
     * Returns an already completed success when the cache is valid, the tracked task when a build
     * for this source is running, or a new build reporting to progressCallback. A reused task
     * keeps whatever callback it started with (none for a background precache), so the callback
     * passed here gets no progress.
     */
    public static synchronized CompletableFuture<FrameGenerator.GenerationResult> ensureCacheAsync(Path video, FrameGenerator.ProgressCallback progressCallback) {
        String sourceId = buildSourceIdentifier(video);
        String configHash = buildConfigHash();
        Path cache = cacheFolder(video, sourceId);

        if (isValidCacheForSource(cache, sourceId, configHash)) {
            return CompletableFuture.completedFuture(new FrameGenerator.GenerationResult(true,
                    Component.m_237115_("deathanimations.generation.cache_ready"), ""));
        }

        if (isBuildRunning(sourceId)) {
            return runningPrecacheTask;
        }

        runningSourceId = sourceId;
        runningPrecacheTask = generateCache(video, sourceId, configHash, progressCallback);
        runningPrecacheTask.whenComplete((result, throwable) -> cleanupOldCaches());
        return runningPrecacheTask;
    }

    /**
     * After settings are committed, deletes the selected video's cache folder if it no longer
     * matches the source or settings hash, then requests a fresh background build.
     */
    public static synchronized void onConfigCommitted() {
        if (ClientConfig.modeUseFrames || ClientConfig.selectedMedia == null || ClientConfig.selectedMedia.isBlank() || "None".equalsIgnoreCase(ClientConfig.selectedMedia)) {
            return;
        }

        Path video = FileStructure.videosDir().resolve(ClientConfig.selectedMedia);
        if (!Files.isRegularFile(video)) {
            return;
        }

        String sourceId = buildSourceIdentifier(video);
        String configHash = buildConfigHash();
        Path cacheFolder = cacheFolder(video, sourceId);
        // A running build for this video writes into the same folder, so it is left to finish and
        // this check runs again after it.
        if (isBuildRunning(sourceId)) {
            // thenRun fires only on normal completion, so a failed or cancelled build does not
            // trigger the recheck.
            runningPrecacheTask.thenRun(VideoCacheManager::onConfigCommitted);
            return;
        }
        // A folder that exists but fails validation, for example after the colour or tolerance
        // changed, is removed so the new build starts from an empty folder.
        if (Files.isDirectory(cacheFolder) && !isValidCacheForSource(cacheFolder, sourceId, configHash)) {
            deleteDirectoryQuietly(cacheFolder);
            DeathAnimations.LOGGER.info("Invalidated cache for {} due config/source change.", video.getFileName());
        }
        maybePrecacheSelectedVideoAsync();
    }

    /**
     * Identifier is name, size and modified millis joined by "|"; for example clip.mp4 of 2048
     * bytes modified at 1000 ms gives "clip.mp4|2048|1000". When reading fails, size and time
     * become 0, so every unreadable file with that name shares one id.
     */
    public static String buildSourceIdentifier(Path video) {
        try {
            long size = Files.size(video);
            long modified = Files.getLastModifiedTime(video).toMillis();
            return video.getFileName() + "|" + size + "|" + modified;
        } catch (IOException e) {
            return video.getFileName() + "|0|0";
        }
    }

    public static Path cacheFolderForVideo(Path video) {
        String sourceId = buildSourceIdentifier(video);
        return cacheFolder(video, sourceId);
    }

    /**
     * Tolerance is fixed to six decimals with Locale.ROOT so the text does not vary with locale,
     * e.g. 0.25 becomes "0.250000"; the hex is normalized so "#00ff00" and "00FF00" give the same
     * hash.
     */
    public static String buildConfigHash() {
        String payload = "gs=" + ClientConfig.greenScreenEnabled
                + ";hex=" + normalizeHex(ClientConfig.greenScreenHex)
                + ";near=" + ClientConfig.removeNearbyColors
                + ";tol=" + String.format(Locale.ROOT, "%.6f", ClientConfig.nearbyTolerance)
                + ";audio=" + ClientConfig.playVideoAudio;
        return shortHash(payload);
    }

    /**
     * Cancels an unfinished build, forgets it, deletes the whole cache directory, then recreates
     * the base directories so later lookups find them.
     */
    public static synchronized void clearCacheOnLogout() {
        if (runningPrecacheTask != null && !runningPrecacheTask.isDone()) {
            runningPrecacheTask.cancel(true);
        }
        runningSourceId = null;
        runningPrecacheTask = null;

        Path cacheRoot = FileStructure.cacheDir();
        if (Files.exists(cacheRoot)) {
            deleteDirectoryQuietly(cacheRoot);
            DeathAnimations.LOGGER.info("Cleared death animation cache on logout/unload: {}", cacheRoot);
        }

        FileStructure.ensureDeathVideoDirs();
    }

    /**
     * Passes sourceId and configHash to FrameGenerator; isValidCacheForSource later compares them
     * with the folder's metadata.
     */
    private static CompletableFuture<FrameGenerator.GenerationResult> generateCache(Path video, String sourceId, String configHash, FrameGenerator.ProgressCallback progressCallback) {
        Path cacheFolder = cacheFolder(video, sourceId);
        return FrameGenerator.generate(video,
                cacheFolder,
                ClientConfig.greenScreenEnabled,
                ClientConfig.greenScreenHex,
                ClientConfig.removeNearbyColors,
                ClientConfig.nearbyTolerance,
                true,
                sourceId,
                configHash,
                progressCallback);
    }

    /**
     * True only while the tracked task is unfinished and belongs to the same source; a finished,
     * cancelled or failed task never counts.
     */
    private static boolean isBuildRunning(String sourceId) {
        return runningPrecacheTask != null && !runningPrecacheTask.isDone() && sourceId.equals(runningSourceId);
    }

    /**
     * Checks in order: folder exists, metadata is readable, source id matches, settings hash
     * matches, frame count is positive. When metadata reports zero or fewer frames the PNG files
     * are counted instead, so a folder with no frames is invalid.
     */
    private static boolean isValidCacheForSource(Path cacheFolder, String sourceId, String configHash) {
        if (!Files.isDirectory(cacheFolder)) {
            return false;
        }

        FrameMetadata metadata;
        try {
            metadata = FrameMetadata.read(cacheFolder);
        } catch (Exception ignored) {
            return false;
        }

        if (metadata == null || metadata.sourceId() == null || !metadata.sourceId().equals(sourceId)) {
            return false;
        }

        if (!Objects.equals(configHash, metadata.configHash())) {
            return false;
        }

        int totalFrames = metadata.totalFrames();
        if (totalFrames <= 0) {
            totalFrames = countFrames(cacheFolder);
        }

        return totalFrames > 0;
    }

    /**
     * Example: "Épic Clip.MP4" loses its extension; NFD splits É into E and a combining mark,
     * which the regex turns into "_" along with the space, giving "e_pic_clip" followed by "-" and
     * ten hex chars. The dot > 0 test keeps names like ".mp4" whole.
     */
    private static Path cacheFolder(Path video, String sourceId) {
        FileStructure.ensureDeathVideoDirs();
        String baseName = video.getFileName().toString();
        int dot = baseName.lastIndexOf('.');
        if (dot > 0) {
            baseName = baseName.substring(0, dot);
        }
        String normalized = Normalizer.normalize(baseName, Normalizer.Form.NFD)
                .replaceAll("[^A-Za-z0-9._-]", "_")
                .toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            normalized = "video";
        }
        return FileStructure.cacheDir().resolve(normalized + "-" + shortHash(sourceId));
    }

    /**
     * First ten hex chars of SHA-1 over UTF-8 bytes; if SHA-1 is unavailable, the String hash code
     * in hex is used instead.
     */
    private static String shortHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashed = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            String hex = HexFormat.of().formatHex(hashed);
            return hex.substring(0, 10);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(value.hashCode());
        }
    }

    private static String normalizeHex(String value) {
        // Null, or anything not exactly six chars after trimming and dropping one leading '#',
        // becomes 00FF00; e.g. "#ff0" gives 00FF00 and " #a1b2c3 " gives A1B2C3.
        String hex = value == null ? "00FF00" : value.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        return hex.length() == 6 ? hex.toUpperCase(Locale.ROOT) : "00FF00";
    }

    /**
     * Counts top-level files ending in .png in any case; an IO error returns 0, which makes the
     * cache invalid.
     */
    private static int countFrames(Path folder) {
        try (Stream<Path> stream = Files.list(folder)) {
            return (int) stream
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .count();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Deletes every direct subfolder after the first keepCount, newest first by modification time;
     * a negative keepCount acts as 0. Folders whose time can't be read sort as Long.MIN_VALUE, so
     * they go last and are deleted first.
     */
    private static void cleanupOldCaches(int keepCount) {
        FileStructure.ensureDeathVideoDirs();
        try (Stream<Path> stream = Files.list(FileStructure.cacheDir())) {
            List<Path> dirs = stream
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparingLong(VideoCacheManager::lastModified).reversed())
                    .toList();
            for (int i = Math.max(0, keepCount); i < dirs.size(); i++) {
                deleteDirectoryQuietly(dirs.get(i));
            }
        } catch (IOException e) {
            DeathAnimations.LOGGER.warn("Failed to cleanup old cache folders", e);
        }
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Reversing the walk's order deletes children before their parent, since a directory can be
     * removed only when empty; individual failures are ignored, so some files may remain.
     */
    private static void deleteDirectoryQuietly(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }

        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
