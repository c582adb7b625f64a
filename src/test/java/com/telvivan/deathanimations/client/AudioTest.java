/*
 * Checks the sound that goes with a frames animation. Each death makes the mod open clips through
 * the mixer provider, which records every clip so its size and running state can be read. Each
 * test dies on the server, ticks the game and then waits on clip indexes. Both tests use the
 * "beep" folder, and the second test puts its meta.json back as it was first written.
 */
package com.telvivan.deathanimations.client;

import static com.telvivan.deathanimations.ffmpeg.TestMedia.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.util.FileStructure;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.sound.StandInMixerProvider;
import standin.sound.StandInMixerProvider.StandInClip;

class AudioTest {
    private static Path frames;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        // Three frames at 10 fps make a 0.3 s animation, the same length as the 0.3 s tone written
        // next, so one pass of the frames matches one clip.
        frames = TestGame.framesFolder("beep", 8, 8, 10, 0xFF0000, 0x00FF00, 0x0000FF);
        wav(frames.resolve("audio.wav"), 0.3);
        TestGame.joinWorld();
        ClientConfig.setPlayVideoAudio(true);
    }

    /** A mono 8 kHz tone made with the machine's ffmpeg: 16000 bytes a second. */
    private static void wav(Path file, double seconds) throws Exception {
        // -y overwrites an existing file, and a non-zero exit fails the test at once.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=r=8000:d=" + seconds,
                file.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    private static void die(String media, boolean loop) throws Exception {
        // Waits past the 750 ms window in which a second trigger is dropped, so every death here
        // starts a new play.
        Thread.sleep(760);
        ClientConfig.setSelectedMedia(media);
        ClientConfig.setLoopAnimation(loop);
        // Clearing the recorded clips makes clip(0) the first clip opened for this death.
        StandInMixerProvider.clearClips();
        TestGame.localServerPlayer().die();
        TestGame.tick(1);
    }

    /**
     * Ticks until the mixer has recorded more than index clips, then returns that one; indexes
     * follow the order of opening since the last clear.
     */
    private static StandInClip clip(int index) throws Exception {
        tickUntil(() -> StandInMixerProvider.clips().size() > index);
        return StandInMixerProvider.clips().get(index);
    }

    @Test
    void theFramesAudioStartsWithThemRestartsWhenALoopWrapsAndStopsWithThem() throws Exception {
        die("beep", true);
        StandInClip first = clip(0);
        tickUntil(first::isRunning);
        // 0.3 s at 16000 bytes a second is 4800 bytes, the whole of audio.wav.
        assertEquals(4800, first.bytes());
        // When the 0.3 s loop wraps, a second clip is opened and the first one is closed, not just
        // paused.
        StandInClip second = clip(1);
        assertFalse(first.isOpen());
        tickUntil(second::isRunning);

        // A new death while looping must stop the looping clip before the non-looping play starts.
        die("beep", false);
        assertFalse(second.isRunning());
        StandInClip third = clip(0);
        tickUntil(() -> !DeathAnimationController.get().isPlaying());
        assertFalse(third.isRunning());

        // One frame at 100000 fps lasts 10 µs, so the animation has ended by the next tick and its
        // 0.3 s audio must not keep playing.
        TestGame.framesFolder("flash", 8, 8, 100000, 0xFFFFFF);
        wav(FileStructure.framesDir("flash").resolve("audio.wav"), 0.3);
        die("flash", false);
        TestGame.tick(1);
        assertFalse(DeathAnimationController.get().isPlaying());
        StandInClip flash = clip(0);
        Thread.sleep(200);
        assertFalse(flash.isRunning());
    }

    @Test
    void theAudioIsTheMetaJsonPathElseAudioWav() throws Exception {
        wav(frames.resolve("voice.wav"), 0.1);
        // audio_path names a file in the frames folder to use in place of audio.wav; voice.wav is
        // 0.1 s, so 1600 bytes.
        Files.writeString(frames.resolve("meta.json"), "{\"fps_real\": 10, \"audio_path\": \"voice.wav\"}");
        die("beep", false);
        assertEquals(1600, clip(0).bytes());
        // Restores the first meta.json so the other test finds audio.wav again.
        Files.writeString(frames.resolve("meta.json"), "{\"fps_real\": 10}");
        die("beep", false);
        assertEquals(4800, clip(0).bytes());
    }
}
