/*
 * Holds the facts about one generated frame folder and stores them as a pretty-printed meta.json
 * inside it. FrameGenerator builds an instance with create, which clamps negative numbers to zero,
 * replaces nulls with empty strings and stamps createdAt with the current Instant, then saves it
 * with write. read loads the file back and fills any missing or wrongly typed field with a
 * default. The source modification time and size are written under two key names each, and read
 * accepts either one, preferring the snake_case key.
 */
package com.telvivan.deathanimations.ffmpeg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

public record FrameMetadata(
        double fpsReal,
        int totalFrames,
        long durationMs,
        String audioPath,
        String createdAt,
        String sourceId,
        String sourceFileName,
        long sourceLastModified,
        long sourceSize,
        String configHash
) {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String FILE_NAME = "meta.json";

    /**
     * Returns null when meta.json is absent. Malformed JSON or a root that is not an object throws
     * from Gson instead of returning defaults.
     */
    public static FrameMetadata read(Path folder) throws IOException {
        Path metaPath = folder.resolve(FILE_NAME);
        if (!Files.isRegularFile(metaPath)) {
            return null;
        }
        JsonObject root = JsonParser.parseString(Files.readString(metaPath)).getAsJsonObject();
        double fpsReal = getDouble(root, "fps_real", 0.0);
        int totalFrames = getInt(root, "total_frames", 0);
        long durationMs = getLong(root, "duration_ms", 0L);
        String audioPath = getString(root, "audio_path", "");
        String createdAt = getString(root, "created_at", "");
        String sourceId = getString(root, "source_id", "");
        String sourceFileName = getString(root, "source_file_name", "");
        // source_last_modified wins, and lastModified is read only when it is missing; source_size
        // and size follow the same rule.
        long sourceLastModified = getLong(root, "source_last_modified", getLong(root, "lastModified", 0L));
        long sourceSize = getLong(root, "source_size", getLong(root, "size", 0L));
        String configHash = getString(root, "config_hash", "");
        return new FrameMetadata(
                fpsReal,
                totalFrames,
                durationMs,
                audioPath,
                createdAt,
                sourceId,
                sourceFileName,
                sourceLastModified,
                sourceSize,
                configHash
        );
    }

    /**
     * Overwrites any existing meta.json. source_id, source_file_name and config_hash are left out
     * when blank, and read turns a missing key back into an empty string, so a write and read
     * round trip keeps their values.
     */
    public static void write(Path folder, FrameMetadata metadata) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("fps_real", metadata.fpsReal());
        root.addProperty("total_frames", metadata.totalFrames());
        root.addProperty("duration_ms", metadata.durationMs());
        root.addProperty("audio_path", metadata.audioPath());
        root.addProperty("created_at", metadata.createdAt());
        if (metadata.sourceId() != null && !metadata.sourceId().isBlank()) {
            root.addProperty("source_id", metadata.sourceId());
        }
        if (metadata.sourceFileName() != null && !metadata.sourceFileName().isBlank()) {
            root.addProperty("source_file_name", metadata.sourceFileName());
        }
        root.addProperty("source_last_modified", metadata.sourceLastModified());
        root.addProperty("lastModified", metadata.sourceLastModified());
        root.addProperty("source_size", metadata.sourceSize());
        root.addProperty("size", metadata.sourceSize());
        if (metadata.configHash() != null && !metadata.configHash().isBlank()) {
            root.addProperty("config_hash", metadata.configHash());
        }
        Files.writeString(folder.resolve(FILE_NAME), GSON.toJson(root));
    }

    /**
     * createdAt is the ISO-8601 text of Instant.now(), so each call gets a fresh UTC timestamp.
     */
    public static FrameMetadata create(double fpsReal, int totalFrames, long durationMs, String audioPath, String sourceId, String sourceFileName, long sourceLastModified, long sourceSize, String configHash) {
        return new FrameMetadata(
                Math.max(0.0, fpsReal),
                Math.max(0, totalFrames),
                Math.max(0L, durationMs),
                audioPath == null ? "" : audioPath,
                Instant.now().toString(),
                sourceId == null ? "" : sourceId,
                sourceFileName == null ? "" : sourceFileName,
                Math.max(0L, sourceLastModified),
                Math.max(0L, sourceSize),
                configHash == null ? "" : configHash
        );
    }

    /**
     * Uses the same fallback chain as FrameGenerator: the stored rate, then frames over duration
     * (e.g. 60 frames and 2000 ms give 30.0), then 30.0.
     */
    public double resolvedFps() {
        if (fpsReal > 0) {
            return fpsReal;
        }
        if (durationMs > 0 && totalFrames > 0) {
            return totalFrames / (durationMs / 1000.0);
        }
        return 30.0;
    }

    /**
     * This and the three getters below it return the fallback for a missing key, JSON null, or a
     * value Gson cannot convert, such as a non-numeric string or a nested object.
     */
    private static double getDouble(JsonObject root, String key, double fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return root.get(key).getAsDouble();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int getInt(JsonObject root, String key, int fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return root.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long getLong(JsonObject root, String key, long fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return root.get(key).getAsLong();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String getString(JsonObject root, String key, String fallback) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            String value = root.get(key).getAsString();
            return value == null ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
