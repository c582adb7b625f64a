/*
 * Covers the video cache: a build on world join, a rebuild when the config hash changes, builds
 * that follow the selected media, a limit of three caches, removal of all of them on leaving, and
 * the rule that a cache is valid only for a matching source identifier and config hash. Setup
 * makes four blue clips and selects a.mp4 with frame mode off. caches() counts the entries in the
 * cache folder, one per cached video.
 */
package com.telvivan.deathanimations.ffmpeg;

import static com.telvivan.deathanimations.ffmpeg.TestMedia.choose;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.click;
import static com.telvivan.deathanimations.ffmpeg.TestMedia.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.util.FileStructure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraftforge.fml.ModLoader;

class VideoCacheTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        TestMedia.installFfmpeg();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4", "d.mp4"}) {
            TestMedia.video(name, "color=blue");
        }
        ClientConfig.setModeUseFrames(false);
        ClientConfig.setSelectedMedia("a.mp4");
    }

    private static Path video(String name) {
        return FileStructure.videosDir().resolve(name);
    }

    private static long caches() throws Exception {
        try (Stream<Path> caches = Files.list(FileStructure.cacheDir())) {
            // try-with-resources closes the directory stream that Files.list opens.
            return caches.count();
        }
    }

    @Test
    void cachesAreBuiltOnJoinDoneAndSelectionRebuiltWhenStaleKeptToThreeAndClearedOnLeaving() throws Exception {
        TestGame.joinWorld();
        // Joining starts a build for the selected video; the wait ends once findValidCache accepts
        // it.
        tickUntil(() -> VideoCacheManager.findValidCache(video("a.mp4")) != null);
        // The hash recorded here is compared after the green-screen change below.
        String hash = FrameMetadata.read(VideoCacheManager.cacheFolderForVideo(video("a.mp4"))).configHash();

        TestGame.minecraft.m_91152_(ModLoader.get().configScreen());
        // Toggling green screen and confirming with Done changes the config hash, so the cache is
        // stale and gets rebuilt with the new hash.
        click("Green screen");
        click("Done");
        tickUntil(() -> VideoCacheManager.findValidCache(video("a.mp4")) != null);
        assertNotEquals(hash, FrameMetadata.read(VideoCacheManager.cacheFolderForVideo(video("a.mp4"))).configHash());
        // Changed twice, the second time while the first change's build still runs.
        for (int change = 0; change < 2; change++) {
            TestGame.minecraft.m_91152_(ModLoader.get().configScreen());
            click("Green screen");
            click("Done");
        }
        // A valid cache must appear for the final setting even though the two changes overlapped.
        tickUntil(() -> VideoCacheManager.findValidCache(video("a.mp4")) != null);

        TestGame.minecraft.m_91152_(ModLoader.get().configScreen());
        // Selecting b, c and d builds a cache for each; the fourth pushes out a.mp4's, the first
        // built, leaving three.
        for (String name : new String[] {"b.mp4", "c.mp4", "d.mp4"}) {
            choose("Media", name);
            tickUntil(() -> VideoCacheManager.findValidCache(video(name)) != null);
        }
        tickUntil(() -> !Files.exists(VideoCacheManager.cacheFolderForVideo(video("a.mp4"))));
        assertEquals(3, caches());

        TestGame.minecraft.disconnect();
        // Leaving the world deletes every cache folder.
        assertEquals(0, caches());
    }

    @Test
    void aCacheIsValidOnlyForTheSameSourceAndConfigHash() throws Exception {
        Path video = TestMedia.video("e.mp4", "color=blue");
        Path cache = Files.createDirectories(VideoCacheManager.cacheFolderForVideo(video));
        String source = VideoCacheManager.buildSourceIdentifier(video);
        // The folder holds only metadata and no frames, yet it is accepted when sourceId and
        // configHash match; changing either one alone makes findValidCache return null.
        FrameMetadata.write(cache, FrameMetadata.create(10, 10, 1000, "", source, "e.mp4", 0, 0, VideoCacheManager.buildConfigHash()));
        assertNotNull(VideoCacheManager.findValidCache(video));
        FrameMetadata.write(cache, FrameMetadata.create(10, 10, 1000, "", source, "e.mp4", 0, 0, "other"));
        assertNull(VideoCacheManager.findValidCache(video));
        FrameMetadata.write(cache, FrameMetadata.create(10, 10, 1000, "", source + "1", "e.mp4", 0, 0, VideoCacheManager.buildConfigHash()));
        assertNull(VideoCacheManager.findValidCache(video));
    }
}
