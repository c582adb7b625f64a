/*
 * Plays death animations from video files in a running game: each test makes the local player die
 * on the integrated server, then ticks and renders the client and checks the on-screen text, one
 * sampled pixel and the controller's playing state. The game, config and video cache are shared,
 * so a cache built by one death is reused by the next.
 */
package com.telvivan.deathanimations.client;

import static com.telvivan.deathanimations.ffmpeg.TestMedia.shows;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.ffmpeg.TestMedia;
import com.telvivan.deathanimations.ffmpeg.VideoCacheManager;
import com.telvivan.deathanimations.util.FileStructure;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VideoPlaybackTest {
    private final DeathAnimationController controller = DeathAnimationController.get();

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        TestMedia.installFfmpeg();
        TestMedia.video("red.mp4", "color=red");
        Files.writeString(FileStructure.videosDir().resolve("broken.mp4"), "not a video");
        TestGame.joinWorld();
        // With frame mode off, die passes video file names such as red.mp4 as the selected media.
        ClientConfig.setModeUseFrames(false);
    }

    /** The player dies on the server; the animation starts on the client's next tick. */
    private void die(String video) throws Exception {
        Thread.sleep(760);
        ClientConfig.setSelectedMedia(video);
        TestGame.localServerPlayer().die();
        TestGame.tick(1);
        // One render right after the tick draws the first frame, so the checks below see it
        // without extra ticks.
        TestGame.minecraft.render();
    }

    private static boolean red() {
        // The mask keeps the high nibble of each channel, so encoding noise in the low bits is
        // ignored; true only when red is at least 0xF0 and green and blue are below 0x10.
        return (TestGame.pixel(213, 120) & 0xF0F0F0) == 0xF00000;
    }

    @Test
    void deathPlaysTheVideoThroughItsCacheAndAValidCacheAtOnce() throws Exception {
        die("red.mp4");
        assertTrue(shows("Preparing video..."));
        // The first death has no cache yet, so the preparing text shows first and red appears only
        // once the build is done.
        tickUntil(VideoPlaybackTest::red);
        assertNotNull(VideoCacheManager.findValidCache(FileStructure.videosDir().resolve("red.mp4")));
        tickUntil(() -> !controller.isPlaying());

        // The second death finds the cache built above, so the first rendered frame is already red
        // with no waiting.
        die("red.mp4");
        assertTrue(red());
    }

    @Test
    void aFailedBuildShowsItsErrorFor100TicksAndNothingPlaysWithoutFfmpeg() throws Exception {
        die("broken.mp4");
        tickUntil(() -> shows("Frame generation failed"));
        // tickUntil stops on the first tick showing the error, so 98 ticks later it still plays
        // and 2 more stop it, 100 in all.
        TestGame.tick(98);
        assertTrue(controller.isPlaying());
        TestGame.tick(2);
        assertFalse(controller.isPlaying());

        // With the binary removed no playback starts at all; FFmpeg is reinstalled last so later
        // tests in the same game still find it.
        Files.delete(FfmpegManager.getFfmpegPath());
        die("red.mp4");
        assertFalse(controller.isPlaying());
        TestMedia.installFfmpeg();
    }
}
