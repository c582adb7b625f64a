/*
 * Turns source videos into PNG frame folders with metadata, once through the config screen and
 * once through FrameGenerator directly with a key colour, and also checks the fallbacks used when
 * reading meta.json and which files the media scanner lists. The screen test drives the UI with
 * choose, click and tickUntil and reads the rendered text; the other tests call the classes
 * directly. Clips from TestMedia.video last 1 s at 10 fps and 64x36.
 */
package com.telvivan.deathanimations.ffmpeg;

import static com.telvivan.deathanimations.ffmpeg.TestMedia.choose;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.click;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.shows;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.io.MediaScanner;
import com.telvivan.deathanimations.util.FileStructure;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModLoader;

class FrameGenerationTest {
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        minecraft = TestGame.start();
        TestMedia.installFfmpeg();
    }

    @Test
    void generateTurnsTheSourceVideoIntoFramesAndSelectsThem() throws Exception {
        Path video = TestMedia.video("clip.mp4", "testsrc");
        Files.writeString(FileStructure.videosDir().resolve("broken.mp4"), "not a video");
        // The config screen from ModLoader holds the source video option and the generate button.
        minecraft.m_91152_(ModLoader.get().configScreen());
        choose("Source video", "clip.mp4");
        click("Generate frames");
        minecraft.render();
        // One render after the click, before any tick, already shows the generating text.
        assertTrue(shows("Generating frames..."));
        tickUntil(() -> shows("Frames generated successfully"));
        assertTrue(shows("Finished"));
        // After 100 ticks the finished label is gone and the button's own label is back.
        TestGame.tick(100);
        minecraft.render();
        assertTrue(shows("Generate frames") && !shows("Finished"));
        Path frames = FileStructure.framesDir("clip");
        // Frames are numbered from 1 with six digits, so a 1 s clip at 10 fps ends at
        // frame_000010.png; the audio sits beside the frames.
        assertTrue(Files.isRegularFile(frames.resolve("frame_000010.png")) && Files.isRegularFile(frames.resolve("audio.wav")));
        FrameMetadata meta = FrameMetadata.read(frames);
        // 10 fps for 1 s gives 10 frames and 1000 ms; sourceId and configHash must equal what
        // VideoCacheManager computes for this video and config.
        assertEquals(List.of(10.0, 10, 1000L, VideoCacheManager.buildSourceIdentifier(video), VideoCacheManager.buildConfigHash()),
                List.of(meta.fpsReal(), meta.totalFrames(), meta.durationMs(), meta.sourceId(), meta.configHash()));
        // Generating also selects the result, by the folder name without its extension.
        assertEquals("clip", ClientConfig.selectedMedia);

        choose("Source video", "broken.mp4");
        click("Generate frames");
        // FFmpeg's own error text for the unreadable file reaches the screen.
        tickUntil(() -> shows("Invalid data found when processing input"));
    }

    @Test
    void greenScreenKeysTheChosenColourOut() throws Exception {
        // lavfi color defaults to 320x240, so the filled 160-wide box makes the left half red and
        // the right half green; scaled to 64 wide, x=4 is red and x=60 is green.
        Path video = TestMedia.video("keyed.mp4", "color=0x00FF00,drawbox=w=160:h=240:c=red:t=fill");
        Path out = TestGame.gameDir.resolve("keyed");
        for (String hex : new String[] {"#00FF00", "#ff0000"}) {
            // Both colours write into the same output folder, so each pass reads the frame from
            // its own run.
            assertTrue(FrameGenerator.generate(video, out, true, hex, false, 0, false, "id", "hash").get().success());
            BufferedImage frame = ImageIO.read(out.resolve("frame_000001.png").toFile());
            int keyed = hex.equals("#00FF00") ? 60 : 4;
            // The top byte of getRGB is alpha: 0 on the keyed half, 0xFF on the mirrored pixel of
            // the other half.
            assertEquals(0, frame.getRGB(keyed, 18) >>> 24);
            assertEquals(0xFF, frame.getRGB(64 - keyed, 18) >>> 24);
        }
    }

    @Test
    void metadataReadsWhatItWroteFallsBackToShortKeysAndResolvesFps() throws Exception {
        Path folder = Files.createTempDirectory(TestGame.gameDir, "meta");
        // fpsReal is 0, so resolvedFps falls back to totalFrames over duration: 100 frames in 4000
        // ms gives 25.
        FrameMetadata.write(folder, FrameMetadata.create(0, 100, 4000, "a.wav", "id", "a.mp4", 5, 6, "hash"));
        FrameMetadata read = FrameMetadata.read(folder);
        // createdAt is copied from what was read, since create stamps its own time.
        assertEquals(new FrameMetadata(0, 100, 4000, "a.wav", read.createdAt(), "id", "a.mp4", 5, 6, "hash"), read);
        assertEquals(25.0, read.resolvedFps());

        // Short keys: fps_real 12 sets the fps and lastModified 7 the source time, while
        // sourceSize reads 9 from source_size, not 8 from size.
        Files.writeString(folder.resolve("meta.json"), "{\"fps_real\": 12, \"lastModified\": 7, \"size\": 8, \"source_size\": 9}");
        read = FrameMetadata.read(folder);
        assertEquals(List.of(12.0, 7L, 9L), List.of(read.resolvedFps(), read.sourceLastModified(), read.sourceSize()));
        Files.writeString(folder.resolve("meta.json"), "{}");
        // With no keys at all resolvedFps falls back to 30.
        assertEquals(30.0, FrameMetadata.read(folder).resolvedFps());
    }

    @Test
    void mediaScannerKeepsMp4AndWebmOnly() throws Exception {
        // Matching is by extension, with case ignored for webm; mkv, txt, a .part suffix and a
        // directory named f.mp4 are all left out.
        for (String name : new String[] {"a.WEBM", "b.mp4", "c.mkv", "d.txt", "e.mp4.part"}) {
            Files.writeString(Files.createDirectories(FileStructure.videosDir()).resolve(name), "");
        }
        Files.createDirectories(FileStructure.videosDir().resolve("f.mp4"));
        MediaScanner.refresh();
        assertTrue(MediaScanner.getVideoFiles().containsAll(List.of("a.WEBM", "b.mp4")));
        assertTrue(MediaScanner.getVideoFiles().stream().noneMatch(name -> name.matches("[c-f]\\..*")));
    }
}
