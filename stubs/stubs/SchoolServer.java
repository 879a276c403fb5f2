// Stand-in for the school server https://<school>.syriren.org that LoginProvider, SyrirenUtils,
// WebViewActivity's asset cache, LocationService and SyrirenBroadcastReceiver's 2FA confirm talk
// to. One handler serves every school under stubs/data/schools/<school>/ by the request's Host:
// users.txt (login;password;typ;id;meno;priezvisko;2FA secret), version.txt (the web app's
// version), app/Main and app/Login (page templates) and asset files.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SchoolServer implements HttpHandler {
    static final String DOMAIN = ".syriren.org";
    /** File types served as assets, the same list WebViewActivity caches. */
    static final String ASSET = ".*\\.(css|js|jpg|png|jpeg|gif|html|xml|ico|svg|woff|woff2|eot|ttf)";
    static final Map<String, String> TYPES = Map.ofEntries(Map.entry("css", "text/css"),
            Map.entry("js", "application/javascript"), Map.entry("html", "text/html"), Map.entry("xml", "text/xml"),
            Map.entry("svg", "image/svg+xml"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"), Map.entry("ico", "image/x-icon"),
            Map.entry("woff", "font/woff"), Map.entry("woff2", "font/woff2"), Map.entry("ttf", "font/ttf"),
            Map.entry("eot", "application/vnd.ms-fontobject"));

    record User(String school, String login, String password, String typ, String id,
                String meno, String priezvisko, String secret) {
        /** The app's user id, typ and id joined, e.g. "Student12". */
        String userid() { return typ + id; }
        /** The stored credential the app re-authenticates with (checklogin). */
        String eduheslo() { return StubServers.sha256(school + ":" + login + ":" + password).substring(0, 32); }
    }

    record Session(String school, String login) {}

    /** A login waiting for approval from the phone (2FA). */
    static final class Fa2Request {
        final String school, login, lid, code;
        volatile boolean confirmed;
        Fa2Request(String school, String login, String lid, String code) {
            this.school = school; this.login = login; this.lid = lid; this.code = code;
        }
    }

    /** A location share: its token, its end, whether the user ended it, the fixes posted. */
    static final class Share {
        final String school, login, token;
        final long expiration;
        volatile boolean deleted;
        final List<Map<String, Object>> fixes = Collections.synchronizedList(new ArrayList<>());
        Share(String school, String login, String token, long expiration) {
            this.school = school; this.login = login; this.token = token; this.expiration = expiration;
        }
        boolean live() { return !deleted && System.currentTimeMillis() < expiration; }
    }

    private final Path root;
    private final Map<String, byte[]> overlay = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Fa2Request> fa2 = new ConcurrentHashMap<>();
    private final Map<String, Share> shares = new ConcurrentHashMap<>();

    SchoolServer(Path root) { this.root = root; }

    // ---- what tests seed and read (through StubServers) ----

    void putFile(String school, String path, byte[] data) { overlay.put(school + "/" + path, data); }

    User user(String school, String login) {
        byte[] data = file(school, "users.txt");
        for (String line : data == null ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.trim().split(";", -1);
            if (f.length == 7 && !line.startsWith("#") && f[0].equals(login))
                return new User(school, f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
        }
        return null;
    }

    String openSession(String school, String login) {
        if (user(school, login) == null) throw new IllegalArgumentException("no user " + school + "/" + login);
        String esid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(esid, new Session(school, login));
        return esid;
    }

    Session session(String esid) { return esid == null ? null : sessions.get(esid); }

    Map<String, String> addFa2Request(String school, String login) {
        User u = user(school, login);
        if (u == null) throw new IllegalArgumentException("no user " + school + "/" + login);
        Fa2Request r = new Fa2Request(school, login, UUID.randomUUID().toString().substring(0, 8),
                String.valueOf(100 + (int) (Math.random() * 900)));
        fa2.put(r.lid, r);
        return Map.of("lid", r.lid, "code", r.code, "userid", u.userid());
    }

    boolean fa2Confirmed(String lid) { return fa2.containsKey(lid) && fa2.get(lid).confirmed; }

    String addLocationShare(String school, String login, long durationMillis) {
        if (user(school, login) == null) throw new IllegalArgumentException("no user " + school + "/" + login);
        Share s = new Share(school, login, UUID.randomUUID().toString(), System.currentTimeMillis() + durationMillis);
        shares.put(s.token, s);
        return s.token;
    }

    /** The share with this token, or an ended one with no fixes. */
    Share share(String token) { return shares.getOrDefault(token, new Share("", "", "", 0)); }

    static String otp(String secret, long millis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String hash = StubServers.hex(mac.doFinal((millis / 30000 + ";eru5mCusWh").getBytes(StandardCharsets.UTF_8)));
            int start = Integer.parseInt(hash.substring(hash.length() - 1), 16) * 2;
            long part = Long.parseLong(hash.substring(start, start + 8), 16) & 0x7fffffff;
            return String.format("%06d", part % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
        String school = host.endsWith(DOMAIN) ? host.substring(0, host.length() - DOMAIN.length()) : "";
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServers.form(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        if (post) q.putAll(StubServers.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (school.isEmpty() || school.contains(".") || !Files.isDirectory(root.resolve(school))) {
            StubServers.reply(ex, 404, "text/plain", "no such school");
        } else if (post && path.equals("/login/eauth")) {
            StubServers.reply(ex, 200, "text/xml; charset=utf-8", login(school, q));
        } else if (post && path.equals("/login/twofactor") && "confirmFa2Request".equals(q.get("akcia"))) {
            StubServers.reply(ex, 200, "application/json", confirmFa2(school, Json.object(q.getOrDefault("rpcparams", ""))));
        } else if (post && path.equals("/app/checkAssets")) {
            StubServers.reply(ex, 200, "application/json", checkAssets(school, Json.object(q.getOrDefault("assets", ""))));
        } else if (post && path.equals("/app/checkJsVersion")) {
            StubServers.reply(ex, 200, "text/plain", version(school).equals(q.get("jsVersion")) ? "ok" : "reload");
        } else if (post && path.startsWith("/app/") && "LocationShare".equals(q.get("cmd"))) {
            String answer = "deleteMyShare".equals(q.get("akcia")) ? deleteShares(school, session(q.get("ESID")))
                    : locationFix(school, Json.object(q.getOrDefault("rpcparams", "")));
            StubServers.reply(ex, 200, "application/json", answer);
        } else if (!post && (path.equals("/app/Main") || path.equals("/app/Login"))) {
            String page = page(school, path.substring(1), session(q.get("ESID")));
            if (page == null) StubServers.reply(ex, 404, "text/plain", "no page");
            else StubServers.reply(ex, 200, "text/html; charset=utf-8", page);
        } else if (!post && path.matches(ASSET) && file(school, path.substring(1)) != null) {
            String ext = path.substring(path.lastIndexOf('.') + 1);
            StubServers.reply(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"),
                    file(school, path.substring(1)));
        } else {
            StubServers.reply(ex, 404, "text/plain", "not found");
        }
    }

    /** A school's file by its path under the school's folder, or null (never outside it). */
    byte[] file(String school, String path) {
        String key = school + "/" + path;
        if (overlay.containsKey(key)) return overlay.get(key);
        Path dir = root.resolve(school).normalize(), p = dir.resolve(path).normalize();
        try {
            return p.startsWith(dir) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }

    String version(String school) {
        byte[] v = file(school, "version.txt");
        return v == null ? "" : new String(v, StandardCharsets.UTF_8).trim();
    }

    /** The page's version marker: it changes with its template or the web app's version. */
    String eav(String school, String template) {
        return StubServers.sha256(template + "\n" + version(school)).substring(0, 16);
    }

    String page(String school, String name, Session session) {
        byte[] t = file(school, name);
        if (t == null) return null;
        String template = new String(t, StandardCharsets.UTF_8);
        User u = session == null || !session.school.equals(school) ? null : user(school, session.login);
        return template.replace("{{eav}}", eav(school, template)).replace("{{version}}", version(school))
                .replace("{{school}}", school).replace("{{user}}", u == null ? "" : u.meno + " " + u.priezvisko);
    }

    private String login(String school, Map<String, String> f) {
        User u = user(school, f.getOrDefault("m", ""));
        String h = f.getOrDefault("h", "");
        Session s = session(f.get("ESID"));
        boolean check = "1".equals(f.get("checklogin"));
        if (u != null && check && s != null && s.equals(new Session(school, u.login)))
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><eauth><user status=\"alreadyLogged\"/>OK</eauth>";
        if (u == null || !(check ? h.equals(u.eduheslo()) : "1".equals(f.get("ajheslo")) && h.equals(u.password)))
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><eauth><error msg=\"Wrong username or password\"/>FAIL</eauth>";
        String esid = openSession(school, u.login);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><eauth><user typ=\"" + xml(u.typ) + "\" id=\"" + xml(u.id)
                + "\" syriren=\"" + xml(school) + "\" edumeno=\"" + xml(u.login) + "\" eduheslo=\"" + u.eduheslo()
                + "\" meno=\"" + xml(u.meno) + "\" priezvisko=\"" + xml(u.priezvisko) + "\" session=\"" + esid + "\"/>OK</eauth>";
    }

    private static String xml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private String confirmFa2(String school, Map<String, Object> p) {
        Fa2Request r = fa2.get(String.valueOf(p.get("lid")));
        User u = r == null || !r.school.equals(school) ? null : user(school, r.login);
        String msg;
        if (u == null || r.confirmed || !r.code.equals(p.get("code"))) {
            msg = "This login request is unknown or was already handled";
        } else if (!u.userid().equals(p.get("userid")) || !otpValid(u.secret, String.valueOf(p.get("otp")))) {
            msg = "The confirmation code is not valid";
        } else {
            r.confirmed = true;
            return "{\"status\":\"ok\",\"data\":{\"msg\":" + Json.quote("Login approved for " + u.meno + " " + u.priezvisko) + "}}";
        }
        return "{\"status\":\"fail\",\"data\":{\"msg\":" + Json.quote(msg) + "}}";
    }

    /** The code of this 30 s step or either next to it, as phone clocks drift. */
    private static boolean otpValid(String secret, String otp) {
        long now = System.currentTimeMillis();
        for (long step = -1; step <= 1; step++)
            if (otp(secret, now + step * 30000).equals(otp)) return true;
        return false;
    }

    /** Per recorded file: newdata (with the content) when it changed, invalidate for a changed page, unlink when gone. */
    private String checkAssets(String school, Map<String, Object> recorded) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Object> e : recorded.entrySet()) {
            String key = e.getKey(), status = null, data = null;
            byte[] now = key.startsWith("/") ? file(school, key.substring(1)) : null;
            boolean page = key.equals("/app/Main") || key.equals("/app/Login");
            if (now == null || !(page || key.matches(ASSET))) {
                status = "unlink";
            } else if (page) {
                if (!eav(school, new String(now, StandardCharsets.UTF_8)).equals(e.getValue())) status = "invalidate";
            } else if (!StubServers.sha256(now).equals(e.getValue())) {
                status = "newdata";
                data = Base64.getEncoder().encodeToString(now);
            }
            if (status == null) continue;
            if (b.length() > 1) b.append(',');
            b.append(Json.quote(key)).append(":{\"status\":\"").append(status).append('"');
            b.append(data == null ? "}" : ",\"data\":\"" + data + "\"}");
        }
        return b.append('}').toString();
    }

    @SuppressWarnings("unchecked")
    private String locationFix(String school, Map<String, Object> p) {
        Share s = shares.get(String.valueOf(p.get("token")));
        if (s == null || !s.school.equals(school) || !s.live() || !(p.get("location") instanceof Map))
            return "{\"status\":\"FAIL\"}";
        s.fixes.add((Map<String, Object>) p.get("location"));
        return "{\"status\":\"ok\",\"data\":{\"expiration\":\"" + s.expiration + "\"}}";
    }

    private String deleteShares(String school, Session session) {
        if (session == null || !session.school.equals(school)) return "{\"status\":\"FAIL\"}";
        int n = 0;
        for (Share s : shares.values())
            if (s.school.equals(school) && s.login.equals(session.login) && s.live()) { s.deleted = true; n++; }
        return "{\"status\":\"ok\",\"data\":{\"deleted\":" + n + "}}";
    }
}
