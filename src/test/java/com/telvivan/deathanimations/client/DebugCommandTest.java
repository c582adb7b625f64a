/*
 * Runs "deathanim debug" and compares the chat lines it prints about the selected media, FFmpeg
 * and the controller state. Three runs check missing FFmpeg, a failing binary whose output is
 * reported, and a working binary.
 */
package com.telvivan.deathanimations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.io.MediaScanner;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class DebugCommandTest {
    @Test
    void debugCommandReportsTheMediaFfmpegAndTheAnimationState() throws Exception {
        Minecraft mc = TestGame.start();
        TestGame.framesFolder("red", 4, 4, 10, 0xFF0000);
        ClientConfig.setSelectedMedia("red");
        TestGame.joinWorld();
        // This folder is made after the world was joined; after the debug run the scanner must
        // list it.
        TestGame.framesFolder("blue", 4, 4, 10, 0x0000FF);
        mc.runCommand("deathanim debug");
        assertEquals(List.of("Use frames: true", "Selected media: red", "Frames folder exists: true", "Video exists: false",
            "FFmpeg installed: false", "State: IDLE"), mc.chat());
        assertTrue(MediaScanner.getFrameFolders().contains("blue"));

        Path ffmpeg = TestGame.gameDir.resolve("ffmpeg");
        // A script that prints "broken" and exits with 1 makes "ffmpeg -version" fail, and its
        // output shows up in the error line.
        Files.writeString(ffmpeg.resolve("ffmpeg"), "#!/bin/sh\necho broken; exit 1\n");
        Files.writeString(ffmpeg.resolve("ffprobe"), "");
        assertTrue(ffmpeg.resolve("ffmpeg").toFile().setExecutable(true));
        // Clearing the chat makes the indexes count from this run only.
        mc.chat().clear();
        mc.runCommand("deathanim debug");
        assertEquals("FFmpeg error: ffmpeg -version failed: broken", mc.chat().get(5).strip());

        Files.copy(Path.of("/usr/bin/ffmpeg"), ffmpeg.resolve("ffmpeg"), StandardCopyOption.REPLACE_EXISTING);
        mc.chat().clear();
        mc.runCommand("deathanim debug");
        // With a real binary, only the installed line and the state follow the first four lines;
        // no error line appears.
        assertEquals(List.of("FFmpeg installed: true", "State: IDLE"), mc.chat().subList(4, mc.chat().size()));
    }
}
