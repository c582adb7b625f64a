/*
 * Plays one audio file at a time through a javax.sound Clip opened on a background executor. Each
 * play first stops the current clip, and the stop counter lets a clip that finishes opening after
 * a stop() close itself.
 */
package com.telvivan.deathanimations.client.audio;

import com.telvivan.deathanimations.DeathAnimations;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import net.minecraft.Util;

public class SimpleAudioPlayer {
    private volatile Clip clip;
    /** Counts stop() calls, so that a clip still opening when stop() runs is closed once it opens. */
    private volatile int stops;

    public void play(Path audioFile) {
        stop();
        int stopsAtPlay = stops;
        CompletableFuture.runAsync(() -> {
            // Clip.open reads the stream's data, so the stream can close when the try block ends
            // while the clip plays. Unsupported formats or unavailable lines reach the catch and
            // are only logged.
            try (AudioInputStream stream = AudioSystem.getAudioInputStream(audioFile.toFile())) {
                Clip opened = AudioSystem.getClip();
                opened.open(stream);
                clip = opened;
                opened.start();
                if (stops != stopsAtPlay) {
                    opened.close();
                }
            } catch (Exception exception) {
                DeathAnimations.LOGGER.warn("Failed to play audio {}", audioFile, exception);
            }
        }, Util.m_183991_());
    }

    public void stop() {
        stops++;
        if (clip != null) {
            try {
                clip.stop();
                clip.close();
            } catch (Exception ignored) {
            }
            clip = null;
        }
    }
}
