/*
 * Plays a folder of PNG frames as an animation by decoding the frame due at the current time into
 * one reused texture. Timing follows the wall clock: tick maps the nanoseconds since construction
 * to a frame index, using the fps from the folder's metadata, or 30 when the metadata can't be
 * read. Audio from the metadata path, audio.wav or audio.ogg plays through SimpleAudioPlayer and
 * restarts on each loop. stop releases the audio and the registered texture.
 */
package com.telvivan.deathanimations.client.playback;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.client.audio.SimpleAudioPlayer;
import com.telvivan.deathanimations.client.render.RenderHelper;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.ffmpeg.FrameMetadata;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class FramesPlayback implements PlaybackInstance {
    private final Minecraft mc = Minecraft.m_91087_();
    private final List<Path> frames;
    private final SimpleAudioPlayer audioPlayer;
    private final boolean loop;
    /**
     * Frames per second from metadata; tick treats anything below 1 as 1.
     */
    private final double fpsReal;
    private final Path audioPath;

    private ResourceLocation textureId;
    private DynamicTexture dynamicTexture;
    /**
     * -1 until the first frame decodes, so any first target index differs from it.
     */
    private int currentFrameIndex = -1;
    private long startTimeNanos;
    private boolean finished;
    private int texWidth;
    private int texHeight;

    public FramesPlayback(Path framesFolder, boolean loop, boolean playAudio) throws IOException {
        this.loop = loop;
        // Keeps only names ending in .png, ignoring case, sorted by file name as text. Frame order
        // therefore relies on equal-width numbering: frame_10.png sorts before frame_2.png.
        try (Stream<Path> listing = Files.list(framesFolder)) {
            this.frames = listing
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .collect(Collectors.toList());
        }
        this.audioPlayer = playAudio ? new SimpleAudioPlayer() : null;

        FrameMetadata metadata = readMetadata(framesFolder);
        // An unreadable metadata file falls back to 30 fps and to the fixed audio names.
        this.fpsReal = metadata != null ? metadata.resolvedFps() : 30.0D;
        this.audioPath = resolveAudioPath(framesFolder, metadata);

        // An empty folder finishes at once, before any texture or audio is created.
        if (this.frames.isEmpty()) {
            this.finished = true;
            return;
        }

        // Decoding frame 0 before recording the start time keeps its decode time out of the
        // schedule.
        displayFrame(0);
        this.startTimeNanos = System.nanoTime();

        if (playAudio && this.audioPlayer != null && this.audioPath != null && Files.exists(this.audioPath)) {
            this.audioPlayer.play(this.audioPath);
        }
    }

    @Override
    public void tick() {
        if (this.finished) {
            return;
        }
        if (this.frames.isEmpty()) {
            this.finished = true;
            stop();
            return;
        }

        // For example, at 24 fps, 2.5 s gives frame 60. With 50 frames, a looping playback shows
        // 60 % 50 = 10, and a non-looping one finishes. Ticks slower than the frame rate skip
        // frames rather than slow playback down.
        long elapsedNanos = Math.max(0L, System.nanoTime() - this.startTimeNanos);
        double elapsedSeconds = elapsedNanos / 1_000_000_000.0D;
        int targetFrame = (int) Math.floor(elapsedSeconds * Math.max(1.0D, this.fpsReal));

        if (this.loop) {
            targetFrame %= this.frames.size();
            // Wrapped around to an earlier frame: restart the audio with the new loop
            if (targetFrame < this.currentFrameIndex && this.audioPlayer != null && this.audioPath != null && Files.exists(this.audioPath)) {
                this.audioPlayer.play(this.audioPath);
            }
        } else if (targetFrame >= this.frames.size()) {
            this.finished = true;
            stop();
            return;
        }

        // Decoding only on a change keeps several ticks within one frame from reloading the same
        // PNG.
        if (targetFrame != this.currentFrameIndex) {
            displayFrame(targetFrame);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        // Nothing is drawn before the first frame decodes or after stop has cleared the texture.
        if (this.finished || this.dynamicTexture == null || this.textureId == null) {
            return;
        }

        // Size and position come from RenderHelper, using the latest frame's pixel size and the
        // configured scale mode and position.
        RenderHelper.RenderArea area = RenderHelper.calculateArea(
                screenWidth,
                screenHeight,
                this.texWidth,
                this.texHeight,
                ClientConfig.scaleMode,
                ClientConfig.position
        );
        guiGraphics.m_280411_(
                this.textureId,
                area.x(),
                area.y(),
                area.width(),
                area.height(),
                0.0F,
                0.0F,
                area.width(),
                area.height(),
                area.width(),
                area.height()
        );
    }

    /**
     * Clears both texture references after releasing the texture, so a second call only stops the
     * audio again. It does not set finished.
     */
    @Override
    public void stop() {
        if (this.audioPlayer != null) {
            this.audioPlayer.stop();
        }
        if (this.textureId != null) {
            this.mc.m_91097_().m_118513_(this.textureId);
            this.textureId = null;
            this.dynamicTexture = null;
        }
    }

    @Override
    public boolean finished() {
        return this.finished;
    }

    /**
     * Out-of-range indexes are ignored. The first decoded image becomes a new texture registered
     * under a name made unique by System.nanoTime(); later frames go into that same texture. The
     * image is passed on and not closed here. A decode failure finishes playback, and
     * currentFrameIndex moves only on success.
     */
    private void displayFrame(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= this.frames.size()) {
            return;
        }

        Path frame = this.frames.get(frameIndex);
        try (InputStream stream = Files.newInputStream(frame)) {
            NativeImage image = NativeImage.m_85058_(stream);
            this.texWidth = image.m_84982_();
            this.texHeight = image.m_85084_();

            if (this.dynamicTexture == null) {
                this.dynamicTexture = new DynamicTexture(image);
                this.textureId = this.mc.m_91097_().m_118490_("deathanimations/frame/" + System.nanoTime(), this.dynamicTexture);
            } else {
                // setPixels closes the previous image and keeps this one, so it stays open.
                this.dynamicTexture.m_117988_(image);
                this.dynamicTexture.m_117985_();
            }
            this.currentFrameIndex = frameIndex;
        } catch (Exception exception) {
            DeathAnimations.LOGGER.error("Failed to load frame {}", frame, exception);
            this.finished = true;
            stop();
        }
    }

    /**
     * Any exception from FrameMetadata.read yields null, so metadata problems never abort
     * playback.
     */
    private static FrameMetadata readMetadata(Path framesFolder) {
        try {
            return FrameMetadata.read(framesFolder);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Checks in order the metadata's audioPath resolved against the frames folder, then audio.wav,
     * then audio.ogg. Each must be a regular file, and null means no audio.
     */
    private static Path resolveAudioPath(Path framesFolder, FrameMetadata metadata) {
        if (metadata != null && metadata.audioPath() != null && !metadata.audioPath().isBlank()) {
            Path fromMeta = framesFolder.resolve(metadata.audioPath());
            if (Files.isRegularFile(fromMeta)) {
                return fromMeta;
            }
        }

        Path wav = framesFolder.resolve("audio.wav");
        if (Files.isRegularFile(wav)) {
            return wav;
        }

        Path ogg = framesFolder.resolve("audio.ogg");
        if (Files.isRegularFile(ogg)) {
            return ogg;
        }

        return null;
    }
}
