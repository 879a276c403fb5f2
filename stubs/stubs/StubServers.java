// Starts the stand-ins for the servers the app talks to, once per JVM, on the loopback address:
// one HTTPS listener (port 443) for the school server (SchoolServer, <school>.syriren.org) and the
// crash-report server (CrashServer, crash-reports.example), told apart by the Host header, and the
// push server (PushServer, port 81). The app reaches them by name through -Djdk.net.hosts.file=
// stubs/hosts and trusts them through -Djavax.net.ssl.trustStore=target/stubs/truststore.p12;
// stubs/certs.sh makes both key stores (the build runs it; start() runs it when they are missing).
// Tests seed and read the stand-ins' state through the static methods below.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** Password of both key stores that stubs/certs.sh makes. */
    public static final String STORE_PASSWORD = "stubpass";

    private static SchoolServer school;
    private static CrashServer crash;
    private static PushServer push;

    /**
     * This class as the JVM's own class loader holds it, when this copy is another loader's:
     * Robolectric loads test classes again in each of its sandboxes, but the servers (and their
     * ports) exist once per JVM, so every copy hands its calls to that one.
     */
    private static final Class<?> HOME = home();

    private StubServers() {}

    /**
     * Starts all stand-ins unless this JVM already did. Folders come from the system properties
     * stubs.dir (default "stubs": data/ and certs.sh) and stubs.out (default "target/stubs": key
     * stores, crash reports), relative to the working directory.
     */
    public static synchronized void start() {
        if (HOME != null) {
            home("start");
            return;
        }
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
            // SunJSSE reads its key exchange groups once per JVM from the first provider of EC
            // parameters; Robolectric's Conscrypt, when installed, cannot give them all (the
            // server's handshake then dies), so they are read with Conscrypt set aside.
            List<Provider> providers = List.of(Security.getProviders());
            Provider conscrypt = Security.getProvider("Conscrypt");
            if (conscrypt != null) Security.removeProvider(conscrypt.getName());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            try {
                ssl.init(kmf.getKeyManagers(), null, null);
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) Security.insertProviderAt(conscrypt, providers.indexOf(conscrypt) + 1);
            }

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

    // ---- what tests seed and read (each starts the servers if need be) ----

    /** Opens a session for a user of a school as a login would; returns its ESID. */
    public static String openSession(String school, String login) {
        return HOME != null ? home("openSession", school, login) : school().openSession(school, login);
    }

    /** Whether an ESID is a session the school server knows. */
    public static boolean sessionLive(String esid) {
        return HOME != null ? home("sessionLive", esid) : school().session(esid) != null;
    }

    /** A pending 2FA login request of a user: lid, code (what fa2data carries) and userid. */
    public static Map<String, String> addFa2Request(String school, String login) {
        return HOME != null ? home("addFa2Request", school, login) : school().addFa2Request(school, login);
    }

    /** Whether the app confirmed the 2FA request with this lid. */
    public static boolean fa2Confirmed(String lid) {
        return HOME != null ? home("fa2Confirmed", lid) : school().fa2Confirmed(lid);
    }

    /** A location share of a user for durationMillis from now; returns the token the page hands the app. */
    public static String addLocationShare(String school, String login, long durationMillis) {
        return HOME != null ? home("addLocationShare", school, login, durationMillis)
                : school().addLocationShare(school, login, durationMillis);
    }

    /** Whether the share is neither ended by the user nor expired. */
    public static boolean shareLive(String token) {
        return HOME != null ? home("shareLive", token) : school().share(token).live();
    }

    /** The fixes posted to the share, oldest first (latitude, longitude, accuracy, time, speed). */
    public static List<Map<String, Object>> locationFixes(String token) {
        return HOME != null ? home("locationFixes", token) : List.copyOf(school().share(token).fixes);
    }

    /** Replaces a school's file as the server sees it (null removes it); stubs/data stays as it is. */
    public static void putFile(String school, String path, byte[] data) {
        if (HOME != null) home("putFile", school, path, data);
        else school().putFile(school, path, data);
    }

    /** The 6-digit code SyrirenBroadcastReceiver.computeOtp gives for this secret at this time. */
    public static String otp(String secret, long millis) { return SchoolServer.otp(secret, millis); }

    /** Crash reports taken, oldest first: the form fields, "dir" (their folder) and "crashlog.zip" (bytes, if sent). */
    public static List<Map<String, Object>> crashReports() {
        return HOME != null ? home("crashReports") : List.copyOf(crash().reports);
    }

    /** Queues a payload (a JSON object as text) for a device id; returns its push id. */
    public static String queuePush(String device, String json) {
        return HOME != null ? home("queuePush", device, json) : push().queue(device, json);
    }

    /** Payloads queued for the device and not acknowledged yet. */
    public static List<String> pushPending(String device) {
        return HOME != null ? home("pushPending", device) : push().pending(device);
    }

    /** Payloads the device acknowledged, oldest first. */
    public static List<String> pushDelivered(String device) {
        return HOME != null ? home("pushDelivered", device) : List.copyOf(push().delivered(device));
    }

    /** Whether the device is connected to the push server now. */
    public static boolean pushConnected(String device) {
        return HOME != null ? home("pushConnected", device) : push().connected(device);
    }

    private static SchoolServer school() { start(); return school; }

    private static CrashServer crash() { start(); return crash; }

    private static PushServer push() { start(); return push; }

    private static Class<?> home() {
        try {
            Class<?> c = Class.forName(StubServers.class.getName(), true, ClassLoader.getSystemClassLoader());
            return c == StubServers.class ? null : c;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T home(String name, Object... args) {
        try {
            for (Method m : HOME.getMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return (T) m.invoke(null, args);
            throw new NoSuchMethodError(name);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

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
