/*
 * Installs FFmpeg automatically against a local download server that counts requests and can be
 * told to answer every request with an HTTP status. A progress listener that throws during the
 * first download breaks that attempt, and the install goes on to the next candidate and finishes;
 * then all downloads fail and the thrown error, the stored last error and the request count are
 * checked.
 */
package com.telvivan.deathanimations.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvivan.deathanimations.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.DownloadServer;

class FfmpegManagerTest {
    @Test
    void aFailedCandidateFallsBackToTheNextAndAllFailingGivesTheError() throws Exception {
        DownloadServer downloads = TestMedia.downloads();
        TestGame.start();
        List<FfmpegManager.InstallProgress> progress = new ArrayList<>();
        FfmpegManager.ensureInstalled(p -> {
            // Throws only once bytes have arrived on the first request, so exactly one candidate
            // fails mid-download and the second succeeds, giving 2 requests.
            if (progress.add(p) && p.downloadedBytes() > 0 && downloads.requests() == 1) {
                throw new IllegalStateException("connection lost");
            }
        });
        assertEquals(2, downloads.requests());
        assertTrue(Files.readString(FfmpegManager.getBinDir().resolve("version.txt")).contains("source=https://github.com/"));
        FfmpegManager.InstallProgress last = progress.get(progress.size() - 1);
        // The last report is complete: 100 percent, with totalBytes equal to the archive's size on
        // disk.
        assertEquals(100, last.percent());
        assertEquals(Files.size(Path.of("target/standin/ffmpeg-standin.tar.xz")), last.totalBytes());
        assertNull(FfmpegManager.getLastError());

        downloads.failWith(500);
        IOException error = assertThrows(IOException.class, () -> FfmpegManager.forceReinstall(null));
        assertEquals("Unable to install FFmpeg automatically for this platform.", error.getMessage());
        assertTrue(FfmpegManager.getLastError().contains("HTTP 500 for https://github.com/"), FfmpegManager.getLastError());
        // Both candidates answered 500 add two requests to the earlier 2, making 4 before the
        // error is thrown.
        assertEquals(4, downloads.requests());
        downloads.failWith(0);
    }
}
