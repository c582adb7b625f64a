package com.telvivan.deathanimations.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.util.FileStructure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import standin.DownloadServer;

/** FFmpeg and videos for the tests, and waiting on and clicking through the game. */
public final class TestMedia {
    private static DownloadServer downloads;

    /** The download stand-in, started once a JVM, before its first HTTPS connection. */
    public static synchronized DownloadServer downloads() throws Exception {
        if (downloads == null) {
            System.setProperty("os.arch", "amd64"); // the mod downloads its Linux builds for x64 only
            downloads = DownloadServer.start(Path.of("target/standin"));
        }
        return downloads;
    }

    /** Installs FFmpeg into the game folder as first-run setup does. */
    public static void installFfmpeg() throws Exception {
        downloads();
        FfmpegManager.ensureInstalled(null);
    }

    /** videos/name: 1 s of a lavfi picture such as "color=red" at 64x36 and 10 fps, with a tone. */
    public static Path video(String name, String picture) throws Exception {
        Path video = Files.createDirectories(FileStructure.videosDir()).resolve(name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", picture, "-f", "lavfi", "-i", "sine=r=8000",
                "-t", "1", "-s", "64x36", "-r", "10", "-pix_fmt", "yuv420p", video.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    /** Ticks server and client and renders a frame every 20 ms until the condition holds; fails after 20 s. */
    public static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(20);
            TestGame.tick(1);
            TestGame.minecraft.render();
        }
    }

    /** True when a text drawn in the last frame holds this one. */
    public static boolean shows(String text) {
        return TestGame.minecraft.m_91268_().texts().stream().anyMatch(t -> t.contains(text));
    }

    /** Clicks the widget whose label starts so, scrolling the screen's panel until it can be clicked. */
    public static void click(String label) {
        Minecraft minecraft = TestGame.minecraft;
        minecraft.mouseScrolled(50, 50, 100);
        for (int step = 0; step < 40; step++) {
            for (AbstractWidget widget : minecraft.f_91080_.children()) {
                if (widget.getMessage().getString().startsWith(label) && widget.f_93623_ && widget.f_93624_) {
                    minecraft.mouseClicked(widget.getX() + 1, widget.m_252907_() + 1, 0);
                    return;
                }
            }
            minecraft.mouseScrolled(50, 50, -1);
        }
        throw new AssertionError("No " + label);
    }

    /** Clicks the option button labelled so until it shows this value. */
    public static void choose(String label, String value) {
        for (int i = 0; i < 10 && TestGame.minecraft.f_91080_.children().stream().noneMatch(w -> w.getMessage().getString().equals(label + ": " + value)); i++) {
            click(label);
        }
    }
}
