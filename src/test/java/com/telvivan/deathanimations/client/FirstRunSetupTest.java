/*
 * Checks the FFmpeg setup screen that the first title screen of a launch opens, against a download
 * server that can be told to fail. Methods run in name order, so the first-launch test comes
 * before the reinstall test. Each test resets failures with failWith(0) before it ends.
 */
package com.telvivan.deathanimations.client;

import static com.telvivan.deathanimations.ffmpeg.TestMedia.click;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.shows;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.ffmpeg.TestMedia;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.ModLoader;
import standin.DownloadServer;

@TestMethodOrder(MethodOrderer.MethodName.class)
class FirstRunSetupTest {
    private static DownloadServer downloads;
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        downloads = TestMedia.downloads();
        minecraft = TestGame.start();
    }

    @Test
    void firstTitleScreenInstallsFfmpegOnceALaunchWithRetryAfterFailedDownloads() throws Exception {
        // With every download answering 503, setup must fail, and Escape must not dismiss the
        // setup screen.
        downloads.failWith(503);
        minecraft.m_91152_(new TitleScreen());
        assertInstanceOf(SetupScreen.class, minecraft.f_91080_);
        minecraft.keyPressed(Minecraft.KEY_ESCAPE);
        assertInstanceOf(SetupScreen.class, minecraft.f_91080_);
        tickUntil(() -> shows("Setup failed"));
        // The failure screen keeps the progress text it had reached next to its buttons.
        assertTrue(shows("Continue without") && shows("Downloading FFmpeg") && shows("10%"));
        // A window resize runs the screen's init again.
        minecraft.f_91080_.init(minecraft, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());

        downloads.failWith(0);
        // The Retry button must still be found after the re-init above; with failures off, setup
        // then finishes and returns to the title screen.
        click("Retry");
        tickUntil(() -> minecraft.f_91080_ instanceof TitleScreen);
        assertTrue(Files.isExecutable(FfmpegManager.getFfmpegPath()) && Files.isExecutable(FfmpegManager.getFfprobePath()));
        assertTrue(Files.readString(FfmpegManager.getBinDir().resolve("version.txt")).contains("source=https://johnvansickle.com/"));
        // Success leaves executable binaries, a version.txt naming the download source, and
        // done=true in the setup marker.
        assertTrue(Files.readString(TestGame.gameDir.resolve("config/deathanimations.setup")).contains("done=true"));

        // Even without the marker, a second title screen in the same launch does not show setup
        // again.
        Files.delete(TestGame.gameDir.resolve("config/deathanimations.setup"));
        minecraft.m_91152_(new TitleScreen());
        assertInstanceOf(TitleScreen.class, minecraft.f_91080_);
    }

    @Test
    void reinstallFromTheConfigScreenAndContinueWithoutFfmpeg() throws Exception {
        TestMedia.installFfmpeg();
        minecraft.m_91152_(ModLoader.get().configScreen());
        int requests = downloads.requests();
        click("Reinstall FFmpeg");
        assertInstanceOf(SetupScreen.class, minecraft.f_91080_);
        tickUntil(() -> minecraft.f_91080_ instanceof TitleScreen);
        // Reinstalling makes exactly one more download request.
        assertEquals(requests + 1, downloads.requests());
        assertTrue(FfmpegManager.isInstalled());

        downloads.failWith(404);
        minecraft.m_91152_(ModLoader.get().configScreen());
        click("Reinstall FFmpeg");
        tickUntil(() -> shows("Setup failed"));
        // Continuing after a 404 reaches the title screen with FFmpeg gone, and no further setup
        // prompt is shown.
        click("Continue without");
        assertInstanceOf(TitleScreen.class, minecraft.f_91080_);
        assertFalse(FfmpegManager.isInstalled());
        assertFalse(SetupState.shouldShowSetupScreen());
        downloads.failWith(0);
    }
}
