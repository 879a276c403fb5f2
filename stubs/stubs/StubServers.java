// Starts the stand-ins for the servers the app talks to, once per JVM, on the loopback address:
// one HTTPS listener (port 443) for the school server (SchoolServer, <school>.syriren.org) and the
// crash-report server (CrashServer, crash-reports.example), told apart by the Host header, and the
// push server (PushServer, port 81). The app reaches them by name through -Djdk.net.hosts.file=
// stubs/hosts and trusts them through -Djavax.net.ssl.trustStore=target/stubs/truststore.p12;
// stubs/certs.sh makes both key stores (the build runs it; start() runs it when they are missing).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** Password of both key stores that stubs/certs.sh makes. */
    public static final String STORE_PASSWORD = "stubpass";
    static final Map<String, String> TYPES = Map.ofEntries(Map.entry("css", "text/css"),
            Map.entry("js", "application/javascript"), Map.entry("html", "text/html"), Map.entry("xml", "text/xml"),
            Map.entry("svg", "image/svg+xml"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"), Map.entry("ico", "image/x-icon"),
            Map.entry("woff", "font/woff"), Map.entry("woff2", "font/woff2"), Map.entry("ttf", "font/ttf"),
            Map.entry("eot", "application/vnd.ms-fontobject"));

    private static SchoolServer school;
    private static CrashServer crash;
    private static PushServer push;

    private StubServers() {}

    /**
     * Starts all stand-ins unless this JVM already did. Folders come from the system properties
     * stubs.dir (default "stubs": data/ and certs.sh) and stubs.out (default "target/stubs": key
     * stores, crash reports), relative to the working directory.
     */
    public static synchronized void start() {
        if (school != null) return;
        try {
            Path dir = Path.of(System.getProperty("stubs.dir", "stubs")).toAbsolutePath();
            Path out = Path.of(System.getProperty("stubs.out", "target/stubs")).toAbsolutePath();
            Path keys = out.resolve("stub.p12");
            if (!Files.exists(keys) && new ProcessBuilder("bash", dir.resolve("certs.sh").toString(), out.toString())
                    .inheritIO().start().waitFor() != 0) throw new IOException("stubs/certs.sh failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) { ks.load(in, STORE_PASSWORD.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
            SchoolServer sch = new SchoolServer(dir.resolve("data/schools"));
            CrashServer cr = new CrashServer(out);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-https");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/", ex -> {
                try {
                    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                    (host.equalsIgnoreCase(CrashServer.HOST) ? cr : sch).handle(ex);
                } catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                    reply(ex, 500, "text/plain", String.valueOf(e));
                }
            });
            PushServer ps = new PushServer(new ServerSocket(81, 50, loopback));
            // Started from a daemon thread, so its dispatcher thread is a daemon too and lets the JVM end.
            daemon("stub-start", https::start).join();
            school = sch;
            crash = cr;
            push = ps;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** The school server stand-in (seed 2FA requests, location shares, files; read shares and sessions). */
    public static SchoolServer school() { start(); return school; }

    /** The crash-report server stand-in (the reports it took). */
    public static CrashServer crash() { start(); return crash; }

    /** The push server stand-in (queue payloads, see what devices acknowledged). */
    public static PushServer push() { start(); return push; }

    // ---- helpers the stand-ins share ----

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Decodes an application/x-www-form-urlencoded text (a query or a form body). */
    static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static String sha256(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    /** Lower-case hex SHA-256, the form the app records asset versions in. */
    static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }
}
