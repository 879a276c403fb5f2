// Stand-in for the crash-report server that CrashReporter.sendCrash posts to
// (https://crash-reports.example/manage/posli_crash.php): takes the multipart form, keeps its
// fields and the attached crashlog.zip in memory and under <stubs.out>/crash/<n>/, answers "ok".
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CrashServer implements HttpHandler {
    static final String HOST = "crash-reports.example";

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    /** Per report: the form fields (verzia, popis, c, a, env, acceptFiles), "dir", "crashlog.zip" (bytes). */
    final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    private final Path out;

    CrashServer(Path out) throws IOException {
        this.out = out;
        if (Files.isDirectory(out.resolve("crash")))  // reports of an earlier run
            try (var old = Files.walk(out.resolve("crash"))) {
                for (Path p : old.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
            }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/manage/posli_crash.php") || at < 0) {
            StubServers.reply(ex, 400, "text/plain", "error");
            return;
        }
        // ISO-8859-1 keeps one char per byte, so the zip's bytes come back unchanged.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] zip = null;
        for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).replace("\"", "")), -1)) {
            int head = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || head < 0) continue;
            Matcher m = NAME.matcher(part.substring(0, head));
            if (!m.find()) continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (part.substring(0, head).contains("filename=")) zip = value.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (!fields.containsKey("popis")) {
            StubServers.reply(ex, 400, "text/plain", "error");
            return;
        }
        Path dir;
        synchronized (this) {
            dir = out.resolve("crash").resolve(String.valueOf(reports.size() + 1));
            Files.createDirectories(dir);
            for (Map.Entry<String, String> f : fields.entrySet())
                Files.writeString(dir.resolve(f.getKey().replaceAll("[^A-Za-z0-9_]", "_") + ".txt"), f.getValue());
            if (zip != null) Files.write(dir.resolve("crashlog.zip"), zip);
            Map<String, Object> report = new LinkedHashMap<>(fields);
            report.put("dir", dir.toString());
            if (zip != null) report.put("crashlog.zip", zip);
            reports.add(report);
        }
        StubServers.reply(ex, 200, "text/plain", "ok");
    }
}
