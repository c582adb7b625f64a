/*
 * Downloads, unpacks and installs FFmpeg's ffmpeg and ffprobe binaries into the mod's FFmpeg
 * folder, and reports progress through an optional callback. ensureInstalled first checks for
 * working binaries, then tries each download candidate for the detected OS and CPU in order until
 * one downloads, extracts, copies and passes a "-version" check. Progress moves from 3 (folders)
 * through 10–70 (download), 75 (extract) and 95 (verify) to 100 (done). The static lastError and
 * LAST_DOWNLOAD_BYTES hold the most recent failure text and download size, and the synchronized
 * entry points keep two installs from running at once.
 */
package com.telvivan.deathanimations.ffmpeg;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.util.FileStructure;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.network.chat.Component;

public final class FfmpegManager {

 /**
  * Snapshot passed to the callback; report clamps percent to 0..100 and downloadedBytes to at
  * least 0, but totalBytes is passed through and is -1 while the server gave no length.
  */
 public record InstallProgress(Component state, int percent, long downloadedBytes, long totalBytes) {}

 public interface ProgressCallback {
  void onProgress(InstallProgress progress);
 }

 private static final int CONNECT_TIMEOUT_MS = 15000;
 private static final int READ_TIMEOUT_MS = 30000;
 /**
  * Set after each successful download to the reported length (never below 0), and reused for the
  * byte figures in the verifying and done reports.
  */
 private static final AtomicLong LAST_DOWNLOAD_BYTES = new AtomicLong(0);

 /**
  * Holds the latest failure text for display; volatile because it is written inside the
  * synchronized install but read through getLastError without the lock.
  */
 private static volatile String lastError = null;

 private FfmpegManager() {}

 public static Path getBinDir() {
  return FileStructure.ffmpegDir();
 }

 public static Path getFfmpegPath() {
  return getBinDir().resolve(isWindows() ? "ffmpeg.exe" : "ffmpeg");
 }

 public static Path getFfprobePath() {
  return getBinDir().resolve(isWindows() ? "ffprobe.exe" : "ffprobe");
 }

 public static String getLastError() { return lastError; }

 /**
  * Only a "-version" run of ffmpeg is checked here; ffprobe only has to exist as a regular file.
  */
 public static boolean isInstalled() {
  Path ffmpeg = getFfmpegPath();
  Path ffprobe = getFfprobePath();
  if (!Files.isRegularFile(ffmpeg) || !Files.isRegularFile(ffprobe)) return false;
  ProcessResult version = runCommand(List.of(ffmpeg.toString(), "-version"));
  if (version.exitCode != 0) {
   lastError = "ffmpeg -version failed: " + version.output;
   return false;
  }
  return true;
 }

 public static synchronized void ensureInstalled(ProgressCallback callback) throws IOException {
  report(callback, Component.m_237115_("deathanimations.setup.state.preparing_folders"), 3, 0L, 0L);
  FileStructure.ensureBaseDirs();
  if (isInstalled()) {
   report(callback, Component.m_237115_("deathanimations.setup.state.done"), 100, 0L, 0L);
   return;
  }

  List<DownloadCandidate> candidates = candidatesForCurrentPlatform();
  IOException lastInstallError = null;
  // Candidates are tried in list order and the first full success returns, so earlier entries are
  // preferred; if all fail, the last failure becomes the cause of the thrown exception.
  for (DownloadCandidate candidate : candidates) {
   try {
    installFromCandidate(candidate, callback);
    report(callback, Component.m_237115_("deathanimations.setup.state.verifying"), 95, LAST_DOWNLOAD_BYTES.get(), LAST_DOWNLOAD_BYTES.get());
    verifyInstalledBinaries();
    writeVersionFile(candidate.url());
    report(callback, Component.m_237115_("deathanimations.setup.state.done"), 100, LAST_DOWNLOAD_BYTES.get(), LAST_DOWNLOAD_BYTES.get());
    lastError = null;
    return;
   } catch (Exception e) {
    // Any failure is recorded and the next candidate is tried
    IOException ioe = (e instanceof IOException io) ? io : new IOException(e);
    lastInstallError = ioe;
    lastError = "Install attempt failed (" + candidate.url() + "): " + ioe.getMessage();
    DeathAnimations.LOGGER.warn("FFmpeg install attempt failed from {}", candidate.url(), ioe);
   }
  }
  throw new IOException("Unable to install FFmpeg automatically for this platform.", lastInstallError);
 }

 /**
  * Deleting both binaries makes the isInstalled check inside ensureInstalled fail, forcing a fresh
  * download; the nested call is fine because the same thread already holds the class lock.
  */
 public static synchronized void forceReinstall(ProgressCallback callback) throws IOException {
  FileStructure.ensureFfmpegDir();
  Files.deleteIfExists(getFfmpegPath());
  Files.deleteIfExists(getFfprobePath());
  ensureInstalled(callback);
 }

 private static void installFromCandidate(DownloadCandidate candidate, ProgressCallback callback) throws IOException {
  if (!candidate.url().startsWith("https://")) {
   throw new IOException("Refusing non-HTTPS URL: " + candidate.url());
  }

  report(callback, Component.m_237115_("deathanimations.setup.state.downloading"), 10, 0L, 0L);
  // The temp file suffix follows the archive format, and both temp paths are removed in the
  // finally block whether the attempt succeeds or not.
  Path archive = Files.createTempFile("deathanimations-ffmpeg-", candidate.format() == ArchiveFormat.ZIP ? ".zip" : ".tar.xz");
  Path extractDir = Files.createTempDirectory("deathanimations-ffmpeg-extract-");
  try {
   DownloadStats stats = downloadToFile(URI.create(candidate.url()).toURL(), archive, callback);
   LAST_DOWNLOAD_BYTES.set(Math.max(0L, stats.totalBytes()));

   report(callback, Component.m_237115_("deathanimations.setup.state.extracting"), 75, stats.downloadedBytes(), stats.totalBytes());
   switch (candidate.format()) {
    case ZIP -> extractZip(archive, extractDir);
    case TAR_XZ -> extractTarXz(archive, extractDir);
   }

   // Binaries are searched anywhere in the extracted tree, since archives may nest them in
   // versioned subfolders; the first match by case-insensitive name wins.
   Path foundFfmpeg = findBinaryInExtracted(extractDir, isWindows() ? "ffmpeg.exe" : "ffmpeg");
   Path foundFfprobe = findBinaryInExtracted(extractDir, isWindows() ? "ffprobe.exe" : "ffprobe");
   if (foundFfmpeg == null || foundFfprobe == null) {
    throw new IOException("Archive does not contain ffmpeg + ffprobe binaries.");
   }

   FileStructure.ensureFfmpegDir();
   Files.copy(foundFfmpeg, getFfmpegPath(), StandardCopyOption.REPLACE_EXISTING);
   Files.copy(foundFfprobe, getFfprobePath(), StandardCopyOption.REPLACE_EXISTING);
   setExecutableIfNeeded(getFfmpegPath());
   setExecutableIfNeeded(getFfprobePath());
  } finally {
   deleteQuietly(archive);
   deleteTreeQuietly(extractDir);
  }
 }

 private static DownloadStats downloadToFile(URL url, Path target, ProgressCallback callback) throws IOException {
  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
  conn.setInstanceFollowRedirects(true);
  conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
  conn.setReadTimeout(READ_TIMEOUT_MS);
  conn.setRequestProperty("User-Agent", "DeathAnimations-Forge");

  int code = conn.getResponseCode();
  if (code < 200 || code >= 300) {
   conn.disconnect();
   throw new IOException("Download failed HTTP " + code + " for " + url);
  }

  long total = conn.getContentLengthLong();
  long downloaded = 0;
  try (InputStream input = new BufferedInputStream(conn.getInputStream());
    OutputStream output = Files.newOutputStream(target)) {
   byte[] buffer = new byte[1 << 16];
   int read;
   while ((read = input.read(buffer)) != -1) {
    output.write(buffer, 0, read);
    downloaded += read;
    // Download fills the 10–70 range: with a 1,000,000 byte total and 500,000 read, 10 + round(0.5
    // × 60) = 40; the min caps it at 70 if more bytes arrive than announced, and an unknown length
    // keeps it at 10.
    int pct = total > 0 ? 10 + (int) Math.round(Math.min(1.0, downloaded / (double) total) * 60.0) : 10;
    // A report is sent for every buffer read, up to 64 KiB each.
    report(callback, Component.m_237115_("deathanimations.setup.state.downloading"), pct, downloaded, total);
   }
  } finally {
   conn.disconnect();
  }
  return new DownloadStats(downloaded, total);
 }

 private static void extractZip(Path archive, Path outputDir) throws IOException {
  try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(archive))) {
   ZipEntry entry;
   while ((entry = zis.getNextEntry()) != null) {
    Path out = outputDir.resolve(entry.getName()).normalize();
    // Path.startsWith compares whole path components, so any entry whose normalized path ends up
    // outside outputDir stops the whole extraction.
    if (!out.startsWith(outputDir)) throw new IOException("Blocked zip-slip entry: " + entry.getName());
    if (entry.isDirectory()) Files.createDirectories(out);
    else {
     Files.createDirectories(Objects.requireNonNull(out.getParent()));
     // REPLACE_EXISTING lets a later entry with the same name overwrite an earlier one instead of
     // failing.
     Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
    }
    zis.closeEntry();
   }
  }
 }

 private static void extractTarXz(Path archive, Path outputDir) throws IOException {
  // Relies on a tar program on the PATH that supports xz via -J; its combined output is put in the
  // exception on a non-zero exit.
  List<String> command = List.of("tar", "-xJf", archive.toString(), "-C", outputDir.toString());
  ProcessResult result = runCommand(command);
  if (result.exitCode != 0) {
   throw new IOException("tar extraction failed: " + result.output);
  }
 }

 /**
  * Runs both binaries from their installed locations, so a bad copy or missing executable bit
  * surfaces here rather than at first use.
  */
 private static void verifyInstalledBinaries() throws IOException {
  ProcessResult ffmpegResult = runCommand(List.of(getFfmpegPath().toString(), "-version"));
  if (ffmpegResult.exitCode != 0) throw new IOException("ffmpeg -version failed: " + ffmpegResult.output);
  ProcessResult ffprobeResult = runCommand(List.of(getFfprobePath().toString(), "-version"));
  if (ffprobeResult.exitCode != 0) throw new IOException("ffprobe -version failed: " + ffprobeResult.output);
 }

 private static Path findBinaryInExtracted(Path root, String binaryName) throws IOException {
  try (Stream<Path> paths = Files.walk(root)) {
   return paths.filter(Files::isRegularFile)
     .filter(path -> path.getFileName().toString().equalsIgnoreCase(binaryName))
     .findFirst().orElse(null);
  }
 }

 /**
  * Failures are only logged, because the binaries are already verified by the time this runs and
  * the install should still count as done.
  */
 private static void writeVersionFile(String sourceUrl) {
  try {
   Path versionFile = getBinDir().resolve("version.txt");
   String content = "source=" + sourceUrl + System.lineSeparator()
     + "installedAt=" + Instant.now() + System.lineSeparator();
   Files.writeString(versionFile, content);
  } catch (IOException e) {
   DeathAnimations.LOGGER.warn("Unable to write FFmpeg version file", e);
  }
 }

 private static void setExecutableIfNeeded(Path bin) throws IOException {
  if (isWindows()) return;
  try {
   // Equivalent to mode 755: everyone may read and execute, only the owner may write.
   Set<PosixFilePermission> perms = EnumSet.of(
     PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
     PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE,
     PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);
   Files.setPosixFilePermissions(bin, perms);
  } catch (UnsupportedOperationException ignored) {
   // Fallback for file systems without POSIX attributes; the false argument grants execute to all
   // users, not just the owner.
   boolean ok = bin.toFile().setExecutable(true, false);
   if (!ok) throw new IOException("Cannot set executable bit on " + bin);
  }
 }

 private static List<DownloadCandidate> candidatesForCurrentPlatform() throws IOException {
  Platform platform = detectPlatform();
  // An absent os.arch becomes an empty string, which matches no supported case and so leads to an
  // unsupported-architecture error on Windows and Linux.
  String arch = normalizeArch(System.getProperty("os.arch", ""));
  List<DownloadCandidate> candidates = new ArrayList<>();

  if (platform == Platform.WINDOWS) {
   if (!"x64".equals(arch)) throw new IOException("Unsupported Windows architecture: " + arch);
   candidates.add(new DownloadCandidate("https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip", ArchiveFormat.ZIP));
   return candidates;
  }

  if (platform == Platform.LINUX) {
   if (!"x64".equals(arch)) throw new IOException("Unsupported Linux architecture: " + arch);
   candidates.add(new DownloadCandidate("https://johnvansickle.com/ffmpeg/releases/ffmpeg-release-amd64-static.tar.xz", ArchiveFormat.TAR_XZ));
   candidates.add(new DownloadCandidate("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-linux64-gpl-shared.tar.xz", ArchiveFormat.TAR_XZ));
   return candidates;
  }

  if (platform == Platform.MAC) {
   // Any Mac architecture other than arm64 gets the 64-bit Intel builds.
   if ("arm64".equals(arch)) {
    candidates.add(new DownloadCandidate("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-macosarm64-gpl-shared.zip", ArchiveFormat.ZIP));
    candidates.add(new DownloadCandidate("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-macosarm64-gpl.zip", ArchiveFormat.ZIP));
   } else {
    candidates.add(new DownloadCandidate("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-macos64-gpl-shared.zip", ArchiveFormat.ZIP));
    candidates.add(new DownloadCandidate("https://github.com/BtbN/FFmpeg-Builds/releases/download/latest/ffmpeg-master-latest-macos64-gpl.zip", ArchiveFormat.ZIP));
   }
   return candidates;
  }

  throw new IOException("Unsupported platform");
 }

 private static Platform detectPlatform() throws IOException {
  // Lowercasing with Locale.ROOT keeps the substring checks independent of the user's default
  // locale.
  String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  if (os.contains("win")) return Platform.WINDOWS;
  if (os.contains("linux")) return Platform.LINUX;
  if (os.contains("mac") || os.contains("darwin")) return Platform.MAC;
  throw new IOException("Unsupported operating system: " + os);
 }

 private static String normalizeArch(String raw) {
  String arch = raw.toLowerCase(Locale.ROOT);
  // Maps the JVM's differing names for the same CPU onto one value, e.g. "AMD64" and "x86_64" both
  // become "x64"; unknown names are returned lowercased.
  if (arch.equals("amd64") || arch.equals("x86_64")) return "x64";
  if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
  return arch;
 }

 private static boolean isWindows() {
  return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
 }

 /**
  * A null callback is allowed and makes every report a no-op.
  */
 private static void report(ProgressCallback callback, Component stage, int percent, long downloaded, long total) {
  if (callback != null) {
   callback.onProgress(new InstallProgress(stage, Math.max(0, Math.min(100, percent)), Math.max(0, downloaded), total));
  }
 }

 private static ProcessResult runCommand(List<String> command) {
  ProcessBuilder builder = new ProcessBuilder(command);
  // Merging stderr into stdout lets one stream be read to the end before waitFor, so the child
  // cannot block on a full second pipe.
  builder.redirectErrorStream(true);
  try {
   Process process = builder.start();
   String output;
   try (InputStream in = process.getInputStream()) {
    // Decoded with the platform default charset.
    output = new String(in.readAllBytes());
   }
   int code = process.waitFor();
   return new ProcessResult(code, output);
  } catch (InterruptedException e) {
   Thread.currentThread().interrupt();
   return new ProcessResult(-1, "Interrupted");
  } catch (IOException e) {
   return new ProcessResult(-1, e.toString());
  }
 }

 private static void deleteQuietly(Path path) {
  if (path == null) return;
  try { Files.deleteIfExists(path); } catch (IOException ignored) {}
 }

 private static void deleteTreeQuietly(Path root) {
  if (root == null || !Files.exists(root)) return;
  try (Stream<Path> walk = Files.walk(root)) {
   // Reverse path order puts each child before its parent, so directories are already empty when
   // they are deleted; the first failure aborts the walk and is swallowed.
   walk.sorted(Comparator.reverseOrder()).forEach(path -> {
    try { Files.deleteIfExists(path); }
    catch (IOException e) { throw new UncheckedIOException(e); }
   });
  } catch (IOException | UncheckedIOException ignored) {}
 }

 private enum Platform { WINDOWS, LINUX, MAC }
 private enum ArchiveFormat { ZIP, TAR_XZ }

 private record DownloadCandidate(String url, ArchiveFormat format) {}
 private record ProcessResult(int exitCode, String output) {}
 private record DownloadStats(long downloadedBytes, long totalBytes) {}
}
