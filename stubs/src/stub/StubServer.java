/*
 * StubServer: a stand-in for the app's HTTP server, used by the app's tests and for running the app
 * locally. It is a small working replacement written from the app's callers (Api and the screens):
 * JSON over HTTP on 127.0.0.1, with users, companies, machines, uploads and the location log kept in
 * memory for the life of the process. It serves only the calls that the app makes.
 *
 * Start it alone: java -cp <classes>:<android-all jar> stub.StubServer PORT [--loc-limit N]
 *                      [--apk FILE VERSIONCODE VERSIONNAME NOTE]
 * The ad bar text comes from stubs/ad.json (or the file named by the system property stub.ad),
 * read again at each GET /api/ad.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String[] TEXT_FIELDS = {"name", "contact", "nickname", "crafts", "addr", "qr_image", "wechat"};
    private static final String[] MACHINE_FIELDS = {"craft", "brand", "model", "spec", "state", "photo", "photo_thumb"};

    /** One account; its company, machines and location log hang off it. */
    private static class User {
        String phone, password, invite, referrer = "", nickname = "", secQ = "", secA = "", lastLogin = "";
        int loginCount, refCount;
        JSONObject company;                                   // null before the first profile save
        JSONArray machines = new JSONArray(), locLog = new JSONArray();
    }

    /** Thrown for a call whose token is unknown or missing: answered with HTTP 401. */
    private static class AuthFail extends RuntimeException { }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Object lock = new Object();
    private final Map<String, User> byPhone = new HashMap<>(), byInvite = new HashMap<>(), byToken = new HashMap<>();
    private final TreeMap<Integer, User> byCompany = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random rnd = new Random();
    private int nextCompany = 1, nextFile = 1, locLimit;
    private boolean hasApk;
    private int apkCode;
    private String apkName = "", apkNote = "";
    private long apkSize;

    private StubServer(HttpServer http, ExecutorService pool) { this.http = http; this.pool = pool; }

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
    public static StubServer start(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService p = Executors.newCachedThreadPool();
        StubServer s = new StubServer(h, p);
        h.createContext("/", s::handle);
        h.setExecutor(p);
        h.start();
        return s;
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Limit on location changes; 0 (the default) = no limit. */
    public void locLimit(int n) { synchronized (lock) { locLimit = n; } }

    /** The APK that /api/version reports and /files/app-VERSIONNAME.apk serves. */
    public void apk(byte[] bytes, int versionCode, String versionName, String note) {
        synchronized (lock) {
            hasApk = true; apkCode = versionCode; apkName = versionName; apkNote = note == null ? "" : note; apkSize = bytes.length;
            files.put("app-" + versionName + ".apk", bytes);
        }
    }

    /** Thumbnail URL of an uploaded file: "_t" before the last "." of the last path segment, else appended. */
    public static String thumbUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        int slash = url.lastIndexOf('/'), dot = url.lastIndexOf('.');
        return dot > slash ? url.substring(0, dot) + "_t" + url.substring(dot) : url + "_t";
    }

    // ---------------- HTTP ----------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (lock) { data = files.get(path.substring(7)); }
                if (data == null) send(ex, 404, JSON, refuse("not found").toString().getBytes(UTF_8));
                else send(ex, 200, fileType(path), data);
                return;
            }
            int code = 200;
            String out;
            try {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String raw = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
                JSONObject b = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                synchronized (lock) {
                    JSONObject r = route(path, q, b);
                    out = r == null ? null : r.toString();
                }
                if (out == null) { code = 404; out = refuse("not found").toString(); }
            } catch (JSONException e) {
                out = refuse("请求格式不对：" + e.getMessage()).toString();
            } catch (AuthFail e) {
                code = 401; out = refuse("登录已失效，请重新登录").toString();
            } catch (RuntimeException e) {
                code = 500; out = refuse("服务器出错：" + e).toString();
            }
            send(ex, code, JSON, out.getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String path, Map<String, String> q, JSONObject b) throws JSONException {
        switch (path) {
            case "/api/health": return ok();
            case "/api/ad": return ad();
            case "/api/register": return register(b);
            case "/api/login": return login(b);
            case "/api/me": return me(user(q.get("token")));
            case "/api/profile": return profile(user(b.optString("token")), b);
            case "/api/machines": return machines(user(b.optString("token")), b);
            case "/api/nearby": return nearby(q);
            case "/api/company": return company(q.get("id"));
            case "/api/upload": return upload(user(b.optString("token")), b);
            case "/api/loc_log": return locLog(user(q.get("token")));
            case "/api/version": return version();
            case "/api/sec_question": return secQuestion(q.get("phone"));
            case "/api/reset_password": return resetPassword(b);
            case "/api/set_security": return setSecurity(b);
            default: return null;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String fileType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    // ---------------- helpers ----------------

    private static JSONObject ok() { return new JSONObject(Map.of("ok", true)); }

    private static JSONObject refuse(String msg) { return new JSONObject(Map.of("ok", false, "msg", msg)); }

    private User user(String token) {
        User u = token == null ? null : byToken.get(token);
        if (u == null) throw new AuthFail();
        return u;
    }

    private JSONObject session(User u) throws JSONException {
        String t = UUID.randomUUID().toString();
        byToken.put(t, u);
        return ok().put("token", t).put("invite_code", u.invite);
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()); }

    private static double num(String s) {
        try { return s == null ? Double.NaN : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A JSON array field joined with commas in its order (a plain string is taken as it is). */
    private static String joined(JSONObject b, String f) {
        JSONArray a = b.optJSONArray(f);
        if (a == null) return b.optString(f);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) { if (i > 0) sb.append(','); sb.append(a.optString(i)); }
        return sb.toString();
    }

    /** Scaled to fit 220x220 on white, or null when the bytes are not an image. */
    private static byte[] thumbnail(byte[] data, String format) {
        System.setProperty("java.awt.headless", "true");
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            double f = Math.min(1.0, Math.min(220.0 / src.getWidth(), 220.0 / src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(dst, format, out) ? out.toByteArray() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---------------- calls ----------------

    private static JSONObject ad() {
        try {
            return new JSONObject(Files.readString(Path.of(System.getProperty("stub.ad", "stubs/ad.json")), UTF_8));
        } catch (IOException | JSONException e) {
            return new JSONObject(Map.of("list", new JSONArray()));
        }
    }

    private JSONObject register(JSONObject b) throws JSONException {
        String phone = b.optString("phone").trim(), pwd = b.optString("password");
        if (phone.isEmpty() || pwd.isEmpty()) return refuse("手机号和密码不能为空");
        if (byPhone.containsKey(phone)) return refuse("该手机号已注册，请直接登录");
        User u = new User();
        u.phone = phone; u.password = pwd;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length())));
            u.invite = sb.toString();
        } while (byInvite.containsKey(u.invite));
        User r = byInvite.get(b.optString("ref").trim().toUpperCase(Locale.ROOT));
        if (r != null) { r.refCount++; u.referrer = r.invite; }
        u.secQ = b.optString("sec_question").trim();
        u.secA = b.optString("sec_answer").trim();
        byPhone.put(phone, u);
        byInvite.put(u.invite, u);
        return session(u);
    }

    private JSONObject login(JSONObject b) throws JSONException {
        User u = byPhone.get(b.optString("phone").trim());
        if (u == null) return refuse("手机号未注册").put("code", "no_user");
        if (!u.password.equals(b.optString("password"))) return refuse("密码错误");
        u.loginCount++;
        u.lastLogin = now();
        return session(u);
    }

    private JSONObject me(User u) throws JSONException {
        JSONObject user = new JSONObject().put("nickname", u.nickname).put("login_count", u.loginCount)
                .put("last_login_at", u.lastLogin);
        return ok().put("user", user).put("company", u.company == null ? JSONObject.NULL : u.company)
                .put("machines", u.machines).put("ref_count", u.refCount).put("max_km", 50 + u.refCount);
    }

    private JSONObject profile(User u, JSONObject b) throws JSONException {
        JSONObject c = u.company;
        if (c == null) {
            c = new JSONObject().put("id", nextCompany++);
            for (String f : new String[]{"name", "nickname", "intro", "contact", "addr", "crafts", "craft_m", "wechat",
                    "qr_image", "photos", "photos_thumb"}) c.put(f, "");
            c.put("name", "未命名工厂");   // the placeholder name that the app reads as "no name yet"
            c.put("phone", u.phone).put("ref_code", u.invite).put("lat", JSONObject.NULL).put("lng", JSONObject.NULL)
                    .put("loc_edit_count", 0).put("loc_locked", 0);
            u.company = c;
            byCompany.put(c.getInt("id"), u);
        }
        for (String f : TEXT_FIELDS) if (b.has(f)) c.put(f, b.optString(f));
        if (b.has("nickname")) u.nickname = c.optString("nickname");
        if (b.has("photos")) c.put("photos", joined(b, "photos"));
        if (b.has("photos_thumb")) c.put("photos_thumb", joined(b, "photos_thumb"));

        boolean blocked = false;
        String locMsg = "";
        if (b.has("lat") && b.has("lng")) {
            double la = b.getDouble("lat"), lg = b.getDouble("lng");
            boolean had = !c.isNull("lat") && !c.isNull("lng");
            int n = c.getInt("loc_edit_count");
            if (!had || la != c.getDouble("lat") || lg != c.getDouble("lng")) {
                if (had && locLimit > 0 && n >= locLimit) {
                    blocked = true;
                    locMsg = "定位已修改 " + n + " 次，已锁定，不能再改";
                    c.put("loc_locked", 1);
                } else {
                    String src = b.optString("loc_src");
                    u.locLog.put(new JSONObject().put("created_at", now())
                            .put("src", had ? (src.isEmpty() ? "locate" : src) : "init")
                            .put("old_lat", had ? c.get("lat") : JSONObject.NULL)
                            .put("old_lng", had ? c.get("lng") : JSONObject.NULL)
                            .put("new_lat", la).put("new_lng", lg));
                    c.put("lat", la).put("lng", lg);
                    if (had) {
                        c.put("loc_edit_count", ++n);
                        if (locLimit > 0 && n >= locLimit) c.put("loc_locked", 1);
                    }
                }
            }
        }

        String refMsg = "", ref = b.optString("ref").trim().toUpperCase(Locale.ROOT);
        if (!ref.isEmpty()) {
            User r = byInvite.get(ref);
            if (!u.referrer.isEmpty()) refMsg = "已绑定过推荐人";
            else if (r == null) refMsg = "推荐码不存在";
            else if (r == u) refMsg = "不能填自己的推荐码";
            else { u.referrer = r.invite; r.refCount++; refMsg = "已绑定推荐人"; }
        }
        return ok().put("loc_edit_count", c.getInt("loc_edit_count")).put("loc_locked", c.getInt("loc_locked") == 1)
                .put("loc_blocked", blocked).put("loc_msg", locMsg).put("ref_msg", refMsg);
    }

    private JSONObject machines(User u, JSONObject b) throws JSONException {
        if (u.company == null) return refuse("请先保存公司资料");
        JSONArray in = b.optJSONArray("list"), list = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject m = in.optJSONObject(i);
            if (m == null) continue;
            JSONObject k = new JSONObject();
            for (String f : MACHINE_FIELDS) k.put(f, m.optString(f));
            list.put(k.put("qty", m.optInt("qty", 1)));
        }
        u.machines = list;
        return ok();
    }

    private JSONObject nearby(Map<String, String> q) throws JSONException {
        double la = num(q.get("lat")), lg = num(q.get("lng")), radius = num(q.get("radius"));
        if (Double.isNaN(la) || Double.isNaN(lg)) return refuse("缺少坐标");
        if (Double.isNaN(radius)) radius = Double.MAX_VALUE;
        String kw = q.getOrDefault("kw", "").trim().toLowerCase(Locale.ROOT);
        List<Object[]> hits = new ArrayList<>();
        for (User u : byCompany.values()) {
            JSONObject c = u.company;
            if (c.isNull("lat") || c.isNull("lng")) continue;
            double d = distance(la, lg, c.getDouble("lat"), c.getDouble("lng"));
            if (d > radius) continue;
            String text = String.join("\n", c.optString("name"), c.optString("crafts"), c.optString("addr"),
                    c.optString("phone")).toLowerCase(Locale.ROOT);
            if (!kw.isEmpty() && !text.contains(kw)) continue;
            hits.add(new Object[]{d, c});
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[0]));
        JSONArray list = new JSONArray();
        for (Object[] h : hits) list.put(h[1]);
        return ok().put("list", list);
    }

    private JSONObject company(String id) throws JSONException {
        User u;
        try { u = byCompany.get(Integer.parseInt(id == null ? "" : id.trim())); } catch (NumberFormatException e) { u = null; }
        if (u == null) return refuse("没有这家公司");
        return ok().put("company", u.company).put("machines", u.machines);
    }

    private JSONObject upload(User u, JSONObject b) throws JSONException {
        byte[] data;
        try { data = Base64.getMimeDecoder().decode(b.optString("data")); } catch (IllegalArgumentException e) { data = new byte[0]; }
        if (data.length == 0) return refuse("没有收到文件数据");
        String ext = b.optString("ext").replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        String name = (nextFile++) + (ext.isEmpty() ? "" : "." + ext);
        files.put(name, data);
        String url = base() + "/files/" + name, thumb = "";
        if (!b.optString("kind").endsWith("_t")) {
            byte[] t = thumbnail(data, "png".equals(ext) ? "png" : "jpg");
            if (t != null) {
                thumb = thumbUrl(url);
                files.put(thumb.substring(thumb.lastIndexOf('/') + 1), t);
            }
        }
        return ok().put("url", url).put("thumb", thumb);
    }

    private JSONObject locLog(User u) throws JSONException {
        JSONObject c = u.company;
        return ok().put("items", u.locLog).put("count", c == null ? 0 : c.getInt("loc_edit_count"))
                .put("limit_enabled", locLimit > 0).put("locked", c != null && c.getInt("loc_locked") == 1);
    }

    private JSONObject version() throws JSONException {
        return new JSONObject().put("versionCode", apkCode).put("versionName", apkName).put("note", apkNote)
                .put("url", hasApk ? base() + "/files/app-" + apkName + ".apk" : "").put("size", apkSize);
    }

    private JSONObject secQuestion(String phone) throws JSONException {
        User u = byPhone.get(phone == null ? "" : phone.trim());
        if (u == null) return refuse("手机号未注册");
        if (u.secQ.isEmpty()) return refuse("这个账号没有设置密保问题");
        return ok().put("question", u.secQ);
    }

    private JSONObject resetPassword(JSONObject b) {
        User u = byPhone.get(b.optString("phone").trim());
        if (u == null) return refuse("手机号未注册");
        if (u.secQ.isEmpty()) return refuse("这个账号没有设置密保问题");
        if (!u.secA.equalsIgnoreCase(b.optString("answer").trim())) return refuse("密保答案不对");
        String pwd = b.optString("new_password");
        if (pwd.length() < 6) return refuse("密码至少 6 位");
        u.password = pwd;
        return ok();
    }

    private JSONObject setSecurity(JSONObject b) {
        User u = byPhone.get(b.optString("phone").trim());
        if (u == null) return refuse("手机号未注册");
        if (!u.password.equals(b.optString("password"))) return refuse("密码不对");
        String q = b.optString("question").trim(), a = b.optString("answer").trim();
        if (q.length() < 4) return refuse("密保问题至少 4 个字");
        if (a.length() < 2) return refuse("密保答案至少 2 个字");
        u.secQ = q;
        u.secA = a;
        return ok();
    }

    // ---------------- alone ----------------

    public static void main(String[] args) throws IOException {
        String usage = "usage: StubServer PORT [--loc-limit N] [--apk FILE VERSIONCODE VERSIONNAME NOTE]";
        if (args.length < 1) { System.err.println(usage); System.exit(2); }
        int port = Integer.parseInt(args[0]), limit = 0;
        String[] apk = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--loc-limit") && i + 1 < args.length) limit = Integer.parseInt(args[++i]);
            else if (args[i].equals("--apk") && i + 4 < args.length) { apk = new String[]{args[i + 1], args[i + 2], args[i + 3], args[i + 4]}; i += 4; }
            else { System.err.println(usage); System.exit(2); }
        }
        byte[] apkBytes = apk == null ? null : Files.readAllBytes(Path.of(apk[0]));
        int apkVersion = apk == null ? 0 : Integer.parseInt(apk[1]);
        StubServer s = start(port);
        s.locLimit(limit);
        if (apk != null) s.apk(apkBytes, apkVersion, apk[2], apk[3]);
        System.out.println(s.base());
    }
}
