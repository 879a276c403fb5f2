// Stand-in for the socket push server that SyrirenPushService connects to on port 81. Frames are a
// 4-byte little-endian length and UTF-8 text: the device says "DEV;<id>", the server sends
// "PUSH;<n>;<json>" and the device answers "OK;<n>"; an idle server sends "PING", answered "OK".
// Payloads are queued per device id and leave the queue only when the device acknowledges them.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class PushServer {
    static final long PING_MILLIS = 60_000;
    private final Map<String, BlockingDeque<String[]>> queues = new ConcurrentHashMap<>();
    private final Map<String, List<String>> delivered = new ConcurrentHashMap<>();
    private final Set<String> connected = ConcurrentHashMap.newKeySet();
    private final AtomicLong ids = new AtomicLong();

    PushServer(ServerSocket server) {
        StubServers.daemon("push-accept", () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    StubServers.daemon("push-conn", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Queues a payload (a JSON object as text) for a device; returns its push id. */
    String queue(String device, String json) {
        String id = String.valueOf(ids.incrementAndGet());
        queue0(device).add(new String[] {id, json});
        return id;
    }

    /** Payloads queued for a device and not yet acknowledged. */
    List<String> pending(String device) {
        return queue0(device).stream().map(p -> p[1]).toList();
    }

    /** Payloads the device acknowledged, oldest first. */
    List<String> delivered(String device) {
        return delivered.computeIfAbsent(device, d -> new CopyOnWriteArrayList<>());
    }

    /** Whether the device is connected now (said DEV and has not gone). */
    boolean connected(String device) { return connected.contains(device); }

    private BlockingDeque<String[]> queue0(String device) {
        return queues.computeIfAbsent(device, d -> new LinkedBlockingDeque<>());
    }

    private void serve(Socket s) {
        String device = null;
        try (s) {
            s.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String hello = read(in);
            if (!hello.startsWith("DEV;") || hello.length() == 4) return;
            device = hello.substring(4);
            connected.add(device);
            BlockingDeque<String[]> q = queue0(device);
            while (true) {
                String[] p = q.pollFirst(PING_MILLIS, TimeUnit.MILLISECONDS);
                if (p == null) {
                    write(out, "PING");
                    if (!read(in).equals("OK")) return;
                    continue;
                }
                try {
                    write(out, "PUSH;" + p[0] + ";" + p[1]);
                    if (!read(in).equals("OK;" + p[0])) throw new IOException("not acknowledged");
                } catch (IOException e) {
                    q.addFirst(p);
                    throw e;
                }
                delivered(device).add(p[1]);
            }
        } catch (IOException | InterruptedException e) {
            // the device went away; what it did not acknowledge stays queued
        } finally {
            if (device != null) connected.remove(device);
        }
    }

    static String read(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        int n = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        if (n < 0 || n > 1 << 20) throw new IOException("bad frame length " + n);
        byte[] data = new byte[n];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    static void write(OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8), frame = new byte[data.length + 4];
        for (int i = 0; i < 4; i++) frame[i] = (byte) (data.length >> 8 * i);
        System.arraycopy(data, 0, frame, 4, data.length);
        out.write(frame);  // in one piece: SyrirenPushService reads a frame with a single read()
        out.flush();
    }
}
