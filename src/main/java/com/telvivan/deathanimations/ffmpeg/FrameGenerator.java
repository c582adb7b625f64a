/*
 * Turns a video file into numbered PNG frames, an optional WAV track and a meta.json record by
 * running external ffmpeg and ffprobe processes. generate hands the work to runGeneration on the
 * executor from Util.m_183991_(). runGeneration checks its inputs, probes frame rate and duration,
 * prepares the output folder, extracts frames through a filter string from buildFilter, then
 * optionally extracts audio and writes FrameMetadata. Every external call goes through runCommand,
 * and its command line and combined output are appended to one log buffer. Once probing has
 * started, that buffer is what the returned GenerationResult carries, and progress is pushed at
 * fixed percentages through report.
 */
package com.telvivan.deathanimations.ffmpeg;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.util.FileStructure;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;

public final class FrameGenerator {
    /**
     * Called on the thread that runs the generation, not the caller's thread. report has already
     * clamped percent to 0..100.
     */
    public interface ProgressCallback {
        void onProgress(GenerationProgress progress);
    }

    public record GenerationProgress(Component state, int percent) {
    }

    /**
     * message is the text shown to the user. logs holds the collected command lines and process
     * output, or only the message text when a check fails before any command runs.
     */
    public record GenerationResult(boolean success, Component message, String logs) {
    }

    private record CommandResult(int exitCode, String output) {
    }

    /**
     * Zero in any field means unknown; probeVideo and runGeneration treat only positive values as
     * real data.
     */
    private record ProbeData(double fpsReal, int totalFrames, long durationMs) {
    }

    /**
     * Matches ffmpeg's "Duration: HH:MM:SS.ss" text, with groups for hours, minutes and fractional
     * seconds; for example "Duration: 00:01:02.50" becomes 62500 ms in probeWithFfmpegInfo.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Captures the number before "fps" or "tbr". probeWithFfmpegInfo uses only the first match in
     * the whole output, so "25 fps, 25 tbr" yields 25.
     */
    private static final Pattern FPS_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:fps|tbr)");

    private FrameGenerator() {
    }

    /**
     * Same as the ten-argument form, with no progress callback.
     */
    public static CompletableFuture<GenerationResult> generate(
            Path videoPath,
            Path outputDir,
            boolean enableGreenScreen,
            String greenScreenColorHex,
            boolean removeNearby,
            double colorTolerance,
            boolean exportAudio,
            String sourceId,
            String configHash
    ) {
        return generate(
                videoPath,
                outputDir,
                enableGreenScreen,
                greenScreenColorHex,
                removeNearby,
                colorTolerance,
                exportAudio,
                sourceId,
                configHash,
                null
        );
    }

    /**
     * Returns at once while the pipeline runs on the executor from Util.m_183991_(). Expected
     * failures complete the future normally, with a GenerationResult whose success is false.
     */
    public static CompletableFuture<GenerationResult> generate(
            Path videoPath,
            Path outputDir,
            boolean enableGreenScreen,
            String greenScreenColorHex,
            boolean removeNearby,
            double colorTolerance,
            boolean exportAudio,
            String sourceId,
            String configHash,
            ProgressCallback progressCallback
    ) {
        return CompletableFuture.supplyAsync(() -> runGeneration(
                videoPath, outputDir, enableGreenScreen, greenScreenColorHex,
                removeNearby, colorTolerance, exportAudio, sourceId, configHash, progressCallback
        ), Util.m_183991_());
    }

    private static GenerationResult runGeneration(
            Path videoPath,
            Path outputDir,
            boolean enableGreenScreen,
            String greenScreenColorHex,
            boolean removeNearby,
            double colorTolerance,
            boolean exportAudio,
            String sourceId,
            String configHash,
            ProgressCallback progressCallback
    ) {
        // Both checks return before the log buffer exists, so the logs field is just the message
        // text.
        if (!FfmpegManager.isInstalled()) {
            Component message = Component.m_237115_("deathanimations.status.ffmpeg_missing");
            return new GenerationResult(false, message, message.getString());
        }
        if (!Files.isRegularFile(videoPath)) {
            Component message = Component.m_237110_("deathanimations.generation.error.input_video_missing", videoPath);
            return new GenerationResult(false, message, message.getString());
        }

        // These stay 0 if the file cannot be read for size or time; generation still proceeds and
        // the metadata records 0.
        long sourceSize = 0L;
        long sourceLastModified = 0L;
        String sourceFileName = videoPath.getFileName().toString();
        try {
            sourceSize = Files.size(videoPath);
            sourceLastModified = Files.getLastModifiedTime(videoPath).toMillis();
        } catch (IOException ignored) {
        }

        StringBuilder logs = new StringBuilder(2048);
        ProbeData probeData = probeVideo(videoPath, logs);
        double frameRate = probeData.fpsReal();
        // Falls back from the probed rate to frames over duration, e.g. 120 frames over 4000 ms
        // gives 30.0, and finally to 30.0, so the fps filter always gets a positive rate.
        if (frameRate <= 0.0 && probeData.totalFrames() > 0 && probeData.durationMs() > 0L) {
            frameRate = probeData.totalFrames() / (probeData.durationMs() / 1000.0);
        }
        if (frameRate <= 0.0) {
            frameRate = 30.0;
        }

        try {
            report(progressCallback, Component.m_237115_("deathanimations.generation.state.preparing"), 5);
            // createDirectories runs before and after FileStructure.clearDirectory, so the folder
            // exists both when it is cleared and when ffmpeg writes into it.
            Files.createDirectories(outputDir);
            FileStructure.clearDirectory(outputDir);
            Files.createDirectories(outputDir);
        } catch (IOException ex) {
            return new GenerationResult(
                    false,
                    Component.m_237110_("deathanimations.generation.error.prepare_folder", ex.getMessage()),
                    logs + ex.toString()
            );
        }

        // The pattern frame_%06d.png makes ffmpeg number its files frame_000001.png,
        // frame_000002.png and so on. The -y flag lets ffmpeg overwrite existing files without
        // asking.
        String vf = buildFilter(frameRate, enableGreenScreen, greenScreenColorHex, removeNearby, colorTolerance);
        List<String> frameCommand = new ArrayList<>();
        frameCommand.add(FfmpegManager.getFfmpegPath().toString());
        frameCommand.add("-hide_banner");
        frameCommand.add("-y");
        frameCommand.add("-i");
        frameCommand.add(videoPath.toAbsolutePath().toString());
        frameCommand.add("-vf");
        frameCommand.add(vf);
        frameCommand.add(outputDir.resolve("frame_%06d.png").toAbsolutePath().toString());

        report(progressCallback, Component.m_237115_("deathanimations.generation.state.generating_frames"), 20);
        CommandResult frameResult = runCommand(frameCommand);
        // The command is logged after it has run, so in the log each command line appears directly
        // above its own output.
        logs.append("Command: ").append(String.join(" ", frameCommand)).append(System.lineSeparator());
        logs.append(frameResult.output()).append(System.lineSeparator());
        if (frameResult.exitCode() != 0) {
            return new GenerationResult(
                    false,
                    Component.m_237115_("deathanimations.generation.error.frames_failed"),
                    logs.toString()
            );
        }

        // Counts every .png in the folder, not only frame_ files. A count of zero, which is also
        // what a failed listing returns, is reported as no_frames.
        int totalFrames = countFrames(outputDir);
        if (totalFrames <= 0) {
            return new GenerationResult(
                    false,
                    Component.m_237115_("deathanimations.generation.error.no_frames"),
                    logs.toString()
            );
        }

        String audioPath = "";
        // Progress jumps to 70 when audio extraction is still to come, and otherwise straight to
        // 92.
        report(progressCallback, Component.m_237115_("deathanimations.generation.state.finalizing"), exportAudio ? 70 : 92);
        if (exportAudio) {
            Path audioFile = outputDir.resolve("audio.wav");
            List<String> audioCommand = List.of(
                    FfmpegManager.getFfmpegPath().toString(),
                    "-hide_banner",
                    "-y",
                    "-i",
                    videoPath.toAbsolutePath().toString(),
                    "-vn",
                    "-acodec", "pcm_s16le",
                    "-ar", "44100",
                    "-ac", "2",
                    audioFile.toAbsolutePath().toString()
            );
            CommandResult audioResult = runCommand(audioCommand);
            logs.append("Command: ").append(String.join(" ", audioCommand)).append(System.lineSeparator());
            logs.append(audioResult.output()).append(System.lineSeparator());
            // Exit code 0 without an audio.wav file leaves audioPath empty, and generation
            // continues. A non-zero exit fails the whole run, even though the frames were already
            // written.
            if (audioResult.exitCode() == 0 && Files.isRegularFile(audioFile)) {
                audioPath = "audio.wav";
            } else if (audioResult.exitCode() != 0) {
                return new GenerationResult(
                        false,
                        Component.m_237115_("deathanimations.generation.error.audio_failed"),
                        logs.toString()
                );
            }
        }

        // Recomputes duration from the real frame count when probing found none, e.g. 90 frames at
        // 30.0 fps gives 3000 ms.
        long durationMs = probeData.durationMs();
        double fpsReal = frameRate;
        if (durationMs <= 0L && fpsReal > 0.0) {
            durationMs = Math.round((totalFrames / fpsReal) * 1000.0);
        }
        if (fpsReal <= 0.0 && durationMs > 0L) {
            fpsReal = totalFrames / (durationMs / 1000.0);
        }
        if (fpsReal <= 0.0) {
            fpsReal = 30.0;
        }
        // A metadata write failure is logged and appended to logs, but the result is still
        // reported as success.
        try {
            FrameMetadata metadata = FrameMetadata.create(
                    fpsReal,
                    totalFrames,
                    durationMs,
                    audioPath,
                    sourceId,
                    sourceFileName,
                    sourceLastModified,
                    sourceSize,
                    configHash
            );
            FrameMetadata.write(outputDir, metadata);
        } catch (IOException ex) {
            logs.append("Failed to write meta.json: ").append(ex).append(System.lineSeparator());
            DeathAnimations.LOGGER.warn("Failed to write frame metadata for {}", outputDir, ex);
        }

        report(progressCallback, Component.m_237115_("deathanimations.generation.state.done"), 100);
        return new GenerationResult(
                true,
                Component.m_237115_("deathanimations.generation.success"),
                logs.toString()
        );
    }

    /**
     * Uses ffprobe's result when it gave a frame rate or a duration. Otherwise it also parses
     * plain ffmpeg output and merges the two field by field, preferring ffprobe's positive values.
     * The ffmpeg fallback never supplies a frame count, so totalFrames stays whatever ffprobe
     * found.
     */
    private static ProbeData probeVideo(Path videoPath, StringBuilder logs) {
        ProbeData ffprobe = probeWithFfprobe(videoPath, logs);
        if (ffprobe.fpsReal() > 0.0 || ffprobe.durationMs() > 0L) {
            return ffprobe;
        }

        ProbeData ffmpegFallback = probeWithFfmpegInfo(videoPath, logs);
        double fps = ffprobe.fpsReal() > 0.0 ? ffprobe.fpsReal() : ffmpegFallback.fpsReal();
        int totalFrames = ffprobe.totalFrames() > 0 ? ffprobe.totalFrames() : ffmpegFallback.totalFrames();
        long durationMs = ffprobe.durationMs() > 0L ? ffprobe.durationMs() : ffmpegFallback.durationMs();
        return new ProbeData(fps, totalFrames, durationMs);
    }

    /**
     * Asks ffprobe, as JSON, for the first video stream's rates, frame count and duration, plus
     * the container duration. A missing ffprobe binary, a non-zero exit or unparseable output each
     * yield an all-zero ProbeData.
     */
    private static ProbeData probeWithFfprobe(Path videoPath, StringBuilder logs) {
        if (!Files.isRegularFile(FfmpegManager.getFfprobePath())) {
            logs.append("ffprobe not found, using ffmpeg fallback").append(System.lineSeparator());
            return new ProbeData(0.0, 0, 0L);
        }

        List<String> command = List.of(
                FfmpegManager.getFfprobePath().toString(),
                "-v", "error",
                "-select_streams", "v:0",
                "-show_entries", "stream=avg_frame_rate,r_frame_rate,nb_frames,duration",
                "-show_entries", "format=duration",
                "-of", "json",
                videoPath.toAbsolutePath().toString()
        );
        CommandResult result = runCommand(command);
        logs.append("Command: ").append(String.join(" ", command)).append(System.lineSeparator());
        logs.append(result.output()).append(System.lineSeparator());
        if (result.exitCode() != 0) {
            return new ProbeData(0.0, 0, 0L);
        }

        try {
            JsonObject root = JsonParser.parseString(result.output()).getAsJsonObject();
            JsonObject stream = root.has("streams") && root.getAsJsonArray("streams").size() > 0
                    ? root.getAsJsonArray("streams").get(0).getAsJsonObject()
                    : null;
            JsonObject format = root.has("format") ? root.getAsJsonObject("format") : null;
            double fps = 0.0;
            int totalFrames = 0;
            long durationMs = 0L;
            // avg_frame_rate is preferred, and r_frame_rate is used when it is 0/0, N/A or absent.
            // A missing stream duration is replaced by the format-level duration.
            if (stream != null) {
                fps = parseFraction(readString(stream, "avg_frame_rate"));
                if (fps <= 0.0) {
                    fps = parseFraction(readString(stream, "r_frame_rate"));
                }
                totalFrames = parseInt(readString(stream, "nb_frames"));
                durationMs = parseDurationToMillis(readString(stream, "duration"));
            }
            if (durationMs <= 0L && format != null) {
                durationMs = parseDurationToMillis(readString(format, "duration"));
            }
            return new ProbeData(fps, totalFrames, durationMs);
        } catch (Exception ex) {
            logs.append("ffprobe parse failed: ").append(ex).append(System.lineSeparator());
            return new ProbeData(0.0, 0, 0L);
        }
    }

    /**
     * Running ffmpeg with only an input prints the stream information. The exit code is not
     * checked; whatever text was printed is scanned.
     */
    private static ProbeData probeWithFfmpegInfo(Path videoPath, StringBuilder logs) {
        List<String> command = List.of(
                FfmpegManager.getFfmpegPath().toString(),
                "-hide_banner",
                "-i",
                videoPath.toAbsolutePath().toString()
        );
        CommandResult result = runCommand(command);
        logs.append("Command: ").append(String.join(" ", command)).append(System.lineSeparator());
        logs.append(result.output()).append(System.lineSeparator());

        double fps = 0.0;
        long durationMs = 0L;
        String output = result.output();
        Matcher durationMatcher = DURATION_PATTERN.matcher(output);
        if (durationMatcher.find()) {
            int hours = parseInt(durationMatcher.group(1));
            int minutes = parseInt(durationMatcher.group(2));
            double seconds = parseDouble(durationMatcher.group(3));
            // For example 00:01:02.50 gives (0*3600 + 1*60 + 2.5) * 1000 = 62500 ms.
            durationMs = Math.round((hours * 3600.0 + minutes * 60.0 + seconds) * 1000.0);
        }
        Matcher fpsMatcher = FPS_PATTERN.matcher(output);
        if (fpsMatcher.find()) {
            fps = parseDouble(fpsMatcher.group(1));
        }
        return new ProbeData(fps, 0, durationMs);
    }

    private static String buildFilter(double fps, boolean enableGreenScreen, String hex, boolean removeNearby, double tolerance) {
        // The rate is floored at 1.0 and printed with six decimals in Locale.ROOT, so a comma
        // decimal separator never reaches ffmpeg; 29.97 becomes fps=29.970000.
        String fpsFilter = "fps=" + String.format(Locale.ROOT, "%.6f", Math.max(1.0, fps));
        if (!enableGreenScreen) {
            return fpsFilter;
        }
        String normalizedHex = normalizeHex(hex);
        // Near-color mode ON: use user tolerance; OFF: keep only tiny range around exact key.
        double similarity = removeNearby ? clamp(tolerance, 0.01, 1.0) : 0.01;
        // colorkey takes color:similarity:blend, with blend fixed at 0.0. For example "#00ff00"
        // with removeNearby on and tolerance 0.25 gives fps=30.000000,colorkey=0x00FF00:0.250:0.0,
        // and a tolerance of 1.5 would be clamped to 1.000.
        return fpsFilter + ",colorkey=0x" + normalizedHex + ":" + String.format(Locale.ROOT, "%.3f", similarity) + ":0.0";
    }

    /**
     * Strips one leading # and upper-cases the rest. Null, or any length other than six, falls
     * back to 00FF00; "#abc", for example, gives 00FF00.
     */
    private static String normalizeHex(String hex) {
        String value = hex == null ? "00FF00" : hex.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (value.length() != 6) {
            return "00FF00";
        }
        return value.toUpperCase(Locale.ROOT);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int countFrames(Path outputDir) {
        try (Stream<Path> stream = Files.list(outputDir)) {
            return (int) stream.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")).count();
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * Returns an empty string for a null object, a missing key, JSON null or a value getAsString
     * rejects, such as an array, so callers only need to handle blank.
     */
    private static String readString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parses ffprobe rate strings: "30000/1001" gives about 29.97 and "25" gives 25.0. "0/0",
     * "N/A", blank or a zero denominator give 0.0.
     */
    private static double parseFraction(String raw) {
        if (raw == null || raw.isBlank() || "0/0".equals(raw) || "N/A".equalsIgnoreCase(raw)) {
            return 0.0;
        }
        String[] parts = raw.split("/");
        if (parts.length == 2) {
            double numerator = parseDouble(parts[0]);
            double denominator = parseDouble(parts[1]);
            return denominator > 0 ? numerator / denominator : 0.0;
        }
        return parseDouble(raw);
    }

    /**
     * Turns a seconds string into rounded milliseconds, e.g. "4.004" gives 4004; N/A or blank
     * gives 0.
     */
    private static long parseDurationToMillis(String durationSecondsRaw) {
        if (durationSecondsRaw == null || durationSecondsRaw.isBlank() || "N/A".equalsIgnoreCase(durationSecondsRaw)) {
            return 0L;
        }
        return Math.round(parseDouble(durationSecondsRaw) * 1000.0);
    }

    /**
     * Trims and parses, returning 0 for null or malformed input instead of throwing.
     */
    private static int parseInt(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Trims and parses, returning 0.0 for null or malformed input instead of throwing.
     */
    private static double parseDouble(String raw) {
        try {
            return Double.parseDouble(raw.trim());
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * stderr is merged into stdout, so one stream carries ffmpeg's messages, which ffmpeg writes
     * to stderr. Output is read to end of stream before waitFor, so the child cannot stall on a
     * full pipe while this thread waits for it. Bytes are decoded with the platform default
     * charset.
     */
    private static CommandResult runCommand(List<String> command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            String output;
            try (InputStream input = process.getInputStream()) {
                output = new String(input.readAllBytes());
            }
            int exitCode = process.waitFor();
            return new CommandResult(exitCode, output);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and reports exit code -1, with "Interrupted" as the
            // output.
            Thread.currentThread().interrupt();
            return new CommandResult(-1, "Interrupted");
        } catch (IOException ex) {
            DeathAnimations.LOGGER.error("Failed to execute ffmpeg command {}", command, ex);
            return new CommandResult(-1, ex.toString());
        }
    }

    /**
     * Does nothing when there is no callback, and clamps percent to 0..100.
     */
    private static void report(ProgressCallback callback, Component state, int percent) {
        if (callback != null) {
            callback.onProgress(new GenerationProgress(state, Math.max(0, Math.min(100, percent))));
        }
    }
}
