// Stand-in of the FFmpeg download servers: a loopback HTTPS proxy that answers for FfmpegManager's hosts with an archive of this machine's ffmpeg + ffprobe.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local replacement for the hosts FfmpegManager downloads from, reached only through the JVM's own
 * proxy settings (https.proxyHost/https.proxyPort). It accepts {@code CONNECT host:443}, then speaks
 * TLS with a self-signed certificate for those hosts and serves GET requests: a path ending in
 * {@code .tar.xz} gets a tar.xz archive, one ending in {@code .zip} a zip archive, each holding
 * {@code ffmpeg-standin/bin/ffmpeg} and {@code ffmpeg-standin/bin/ffprobe} copied from this machine's PATH.
 *
 * <p>IMPORTANT: the JDK builds its default SSLContext once, on the JVM's first HTTPS connection, and
 * keeps it. {@link #start} must therefore run before the first HTTPS connection of the JVM so that the
 * javax.net.ssl.trustStore properties it sets are seen. To be robust it also installs, through
 * {@link HttpsURLConnection#setDefaultSSLSocketFactory}, a socket factory trusting its certificate.
 */
public final class DownloadServer implements AutoCloseable {
    /** The hosts named by FfmpegManager.candidatesForCurrentPlatform(). */
    public static final List<String> HOSTS = List.of("www.gyan.dev", "johnvansickle.com", "github.com");
    private static final String PASSWORD = "standin-password";

    private final Path workDir;
    private final SSLContext tls;
    private final ServerSocket listener;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int failStatus;

    private DownloadServer(Path workDir, SSLContext tls) throws IOException {
        this.workDir = workDir;
        this.tls = tls;
        this.listener = new ServerSocket(0, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
    }

    public static DownloadServer start(Path workDir) throws Exception {
        Files.createDirectories(workDir);
        Path keystore = workDir.resolve("download-standin.p12");
        if (!Files.isRegularFile(keystore)) createKeystore(keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks); // the key entry's own certificate is the trust anchor
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        DownloadServer server = new DownloadServer(workDir, ctx);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.port()));
        System.clearProperty("http.nonProxyHosts"); // its default only exempts local addresses, never our hosts
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

        Thread acceptor = new Thread(server::acceptLoop, "download-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int port() { return listener.getLocalPort(); }

    /** From now on every request is answered with this HTTP status and an empty body; 0 returns to normal. */
    public void failWith(int status) { failStatus = status; }

    /** Number of GET requests answered so far (failed ones included). */
    public int requests() { return requests.get(); }

    @Override
    public void close() throws IOException {
        listener.close();
        for (Socket s : open) try { s.close(); } catch (IOException ignored) {}
    }

    private static void createKeystore(Path keystore) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String san = "SAN=dns:" + String.join(",dns:", HOSTS);
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-dname", "CN=ffmpeg-download-standin", "-ext", san);
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed: " + out);
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> handle(s), "download-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (listener.isClosed()) return;
            }
        }
    }

    private void handle(Socket raw) {
        open.add(raw);
        try (raw) {
            String[] connect = readHead(raw.getInputStream());
            String[] target = connect == null ? null : connect[0].split(" ");
            String host = target != null && target.length >= 2 && target[0].equals("CONNECT")
                    ? target[1].replaceFirst(":\\d+$", "") : null;
            OutputStream rawOut = raw.getOutputStream();
            if (host == null || !HOSTS.contains(host)) {
                rawOut.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            rawOut.flush();
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, raw.getPort(), true);
            ssl.setUseClientMode(false);
            open.add(ssl);
            try (ssl) {
                InputStream in = new BufferedInputStream(ssl.getInputStream());
                OutputStream out = ssl.getOutputStream();
                String[] head;
                while ((head = readHead(in)) != null) serve(head[0], out);
            } finally {
                open.remove(ssl);
            }
        } catch (Exception ignored) {
            // the client went away or the server was closed
        } finally {
            open.remove(raw);
        }
    }

    private void serve(String requestLine, OutputStream out) throws Exception {
        String[] parts = requestLine.split(" ");
        String path = parts.length >= 2 ? parts[1].replaceFirst("[?#].*$", "") : "";
        int status = failStatus;
        byte[] body = new byte[0];
        if (!parts[0].equals("GET")) status = 405;
        else {
            requests.incrementAndGet();
            if (status == 0) {
                if (path.endsWith(".tar.xz")) body = Files.readAllBytes(archive(true));
                else if (path.endsWith(".zip")) body = Files.readAllBytes(archive(false));
                status = body.length > 0 ? 200 : 404;
            }
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Stand-in Status") + "\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Reads a request head up to the blank line; returns its lines, or null at end of stream. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b, state = 0; // counts the bytes of a trailing \r\n\r\n
        while ((b = in.read()) != -1) {
            buf.write(b);
            state = (b == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (b == '\r' ? 1 : 0);
            if (state == 4) return buf.toString(StandardCharsets.US_ASCII).split("\r\n");
            if (buf.size() > 65536) throw new IOException("request head too long");
        }
        return null;
    }

    /** Builds (once, cached in workDir) the archive of this machine's ffmpeg and ffprobe. */
    private Path archive(boolean tarXz) throws Exception {
        synchronized (DownloadServer.class) {
            Path archive = workDir.resolve(tarXz ? "ffmpeg-standin.tar.xz" : "ffmpeg-standin.zip");
            if (Files.isRegularFile(archive)) return archive;
            Path bin = workDir.resolve("ffmpeg-standin").resolve("bin");
            Files.createDirectories(bin);
            for (String name : List.of("ffmpeg", "ffprobe"))
                Files.copy(onPath(name), bin.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            Path tmp = workDir.resolve(archive.getFileName() + ".tmp");
            if (tarXz) {
                run("tar", "-cJf", tmp.toString(), "-C", workDir.toString(), "ffmpeg-standin");
            } else {
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tmp))) {
                    for (String dir : List.of("ffmpeg-standin/", "ffmpeg-standin/bin/")) zip.putNextEntry(new ZipEntry(dir));
                    for (String name : List.of("ffmpeg", "ffprobe")) {
                        zip.putNextEntry(new ZipEntry("ffmpeg-standin/bin/" + name));
                        Files.copy(bin.resolve(name), zip);
                        zip.closeEntry();
                    }
                }
            }
            return Files.move(tmp, archive, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path onPath(String name) throws IOException {
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(java.io.File.pathSeparator)) {
            Path p = Path.of(dir.isEmpty() ? "." : dir, name);
            if (Files.isRegularFile(p) && Files.isExecutable(p)) return p;
        }
        throw new IOException(name + " not found on PATH; install it (apt-get install -y ffmpeg)");
    }
}
