/*
 * Keeps one process-wide current server base URL, saved in shared preferences, and sends JSON HTTP
 * requests to it. When a request cannot reach that server, it probes the saved server list and
 * retries once on the first one that answers. The list is stored as newline-separated "url|name"
 * lines and falls back to four preset entries whenever it reads back empty. init must run first:
 * it loads the stored base and keeps the application context that fallback and persistence need.
 * Admin dialogs switch, add, rename, remove and test servers, and helpers classify failure
 * messages and show a throttled "server down" alert.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器配置与接口调用。
 */
public class Api {
    /** 预设候选服务器地址 */
    public static final String PROD_BASE = "http://192.168.101.57:8800";
    public static final String LAN_BASE = "http://192.168.101.84:8800";
    public static final String USB_BASE = "http://127.0.0.1:8800";
    public static final String WAN_BASE = "https://supplier-server.example";
    /** 默认服务器地址 */
    public static final String DEFAULT_BASE = WAN_BASE;
    /**
     * Timeouts in milliseconds for ordinary requests: 8 s to connect and 30 s to read. The health
     * probes below use shorter limits of their own.
     */
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int READ_TIMEOUT = 30000;
    /** 实际正在使用的服务器地址 */
    private static String base = DEFAULT_BASE;
    /**
     * Set only by init. Without it, pickWorking returns null, so http never falls back, and a
     * successful fallback only changes the in-memory base.
     */
    private static Context appCtx;

    public static String base() { return base; }

    /** 去掉首尾空白/末尾斜杠；未带协议的补 http://（已带协议的保持） */
    public static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.length() == 0) return "";
        if (s.startsWith("http://") || s.startsWith("https://")) return s;
        return "http://" + s;
    }

    /** 启动时调用：从配置文件读上次用的地址 */
    public static void init(Context ctx) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // DEFAULT_BASE is the getString fallback, so the first launch uses it. A stored value that
        // normalizes to "" also falls back to it on the next line.
        String b = normalize(sp.getString(KEY_SERVER, DEFAULT_BASE));
        base = b.length() > 0 ? b : DEFAULT_BASE;
    }

    /** 切换服务器并记住 */
    public static void setBase(Context ctx, String raw) {
        String b = normalize(raw);
        if (b.length() == 0) b = DEFAULT_BASE;
        // apply() writes to disk asynchronously, but the in-memory base changes immediately, so
        // later calls use the new address at once.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_SERVER, b).apply();
        base = b;
    }

    /** GET/POST 到 base */
    public static String http(String method, String path, String body) throws Exception {
        try {
            return httpOnce(method, path, body, base);
        } catch (Exception first) {
            // 连不上/网络变了：自动探测能用的服务器并重试一次，并把它记住
            if (isConnectFailure(first) || !reachable(base)) {
                String alt = pickWorking();
                if (alt != null && !alt.equals(base)) {
                    // Only one retry is made. If the alternate also throws, that exception
                    // propagates and base stays unchanged.
                    String r = httpOnce(method, path, body, alt);
                    // The alternate becomes the current base only after its request succeeded. It
                    // is persisted when a context is available.
                    if (appCtx != null) setBase(appCtx, alt); else base = alt;
                    return r;
                }
            }
            throw first;
        }
    }

    /** 哪些异常算"连不上服务器"（可尝试换线路） */
    private static boolean isConnectFailure(Throwable e) {
        // SSLException is included so that a TLS failure on an https base also triggers trying
        // other servers.
        return e instanceof java.net.ConnectException
                || e instanceof java.net.UnknownHostException
                || e instanceof java.net.NoRouteToHostException
                || e instanceof javax.net.ssl.SSLException;
    }

    /** 按探测顺序返回第一个可用的服务器地址（找不到返回 null） */
    public static String pickWorking() {
        if (appCtx == null) return null;
        List<String[]> list = serverList(appCtx);
        for (String[] s : list) {
            // The current base is skipped because the caller has just seen it fail.
            if (s[0].equals(base)) continue;
            // Probes run one after another, each allowing up to 3.5 s to connect plus 3.5 s to
            // read. This blocks the calling thread, so it must not run on Android's main thread.
            if (reachable(s[0])) return s[0];
        }
        return null;
    }

    private static String httpOnce(String method, String path, String body, String baseUrl) throws Exception {
        // path is appended as-is and is expected to begin with "/".
        URL url = new URL(baseUrl + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setRequestProperty("Accept", "application/json");
        c.setUseCaches(false);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // A fixed-length stream sends Content-Length up front instead of buffering or chunking
            // the body.
            c.setFixedLengthStreamingMode(data.length);   // 显式定长
            try (OutputStream os = c.getOutputStream()) {
                os.write(data);
                os.flush();
            }
        }
        int code = c.getResponseCode();
        // Non-2xx bodies come from the error stream so the server's message ends up in the
        // exception. A null stream leaves the body empty.
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        StringBuilder out = new StringBuilder();
        if (is != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) out.append(line);
            }
        }
        // The message format "HTTP <code> <body>" is what isAuthFail matches against.
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code + " " + out);
        return out.toString();
    }

    public static String get(String path) throws Exception { return http("GET", path, null); }
    public static String post(String path, String body) throws Exception { return http("POST", path, body); }

    // ---------------- 服务器配置表（含名字）----------------
    private static final String PREF = "supplier_app";
    private static final String KEY_SERVERS = "server_list";          // 格式 url|名字 每行一条
    private static final String KEY_SERVER = "server_url";

    /** 返回所有配置的服务器 [url, name]；首次为空时预填一组默认的 */
    public static List<String[]> serverList(Context ctx) {
        List<String[]> list = new ArrayList<String[]>();
        String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_SERVERS, "");
        if (raw != null && raw.length() > 0) {
            for (String line : raw.split("\n")) {
                if (line.trim().length() == 0) continue;
                int i = line.indexOf('|');
                String u = i >= 0 ? line.substring(0, i) : line;
                String n = i >= 0 ? line.substring(i + 1) : u;
                u = normalize(u);
                if (u.length() > 0) list.add(new String[]{u, (n.length() > 0 ? n : u)});
            }
        }
        // The presets are only returned, not saved, and their order is the probe order used by
        // pickWorking and autoPick.
        if (list.isEmpty()) {
            list.add(new String[]{WAN_BASE, "外网（手机流量/外地）"});
            list.add(new String[]{PROD_BASE, "正式服务器 192.168.101.57"});
            list.add(new String[]{LAN_BASE, "票据机 192.168.101.84"});
            list.add(new String[]{USB_BASE, "USB 调试 127.0.0.1"});
        }
        return list;
    }

    /** 自动选可用服务器：当前连不上时按顺序探测，把第一个通的定为当前。
     *  返回 true 表示地址发生了变化。不弹窗。 */
    public static boolean autoPick(Context ctx) {
        // If the current base passes the probe, nothing changes. Otherwise the first other server
        // that responds is saved as the base.
        if (reachable(base)) return false;                    // 当前的能用，别折腾
        for (String[] s : serverList(ctx)) {
            if (s[0].equals(base)) continue;
            if (reachable(s[0])) { setBase(ctx, s[0]); return true; }
        }
        return false;                                         // 都不通就保持原样
    }

    /** 快速探测该地址能不能连上（3.5 秒超时，走 /api/health）。 */
    public static boolean reachable(String url) {
        HttpURLConnection c = null;
        try {
            // The input is normalized again so raw user text works. Any 2xx reply from /api/health
            // counts as reachable; the body is not inspected.
            c = (HttpURLConnection) new URL(normalize(url) + "/api/health").openConnection();
            c.setConnectTimeout(3500); c.setReadTimeout(3500); c.setRequestMethod("GET");
            int code = c.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    public static void saveServers(Context ctx, List<String[]> list) {
        StringBuilder sb = new StringBuilder();
        // Entries are joined one per line in the same "url|name" form that serverList parses.
        for (String[] s : list) { if (sb.length() > 0) sb.append("\n"); sb.append(s[0]).append('|').append(s[1]); }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_SERVERS, sb.toString()).apply();
    }

    /** 新增或改名一台（按地址去重） */
    public static void addServer(Context ctx, String url, String name) {
        String u = normalize(url);
        if (u.length() == 0) return;
        // When nothing is saved yet, this list holds the presets, so the first add or rename also
        // persists them.
        List<String[]> list = serverList(ctx);
        for (int i = 0; i < list.size(); i++) {
            // Matching uses normalized URLs, so an existing entry keeps its position and only its
            // name changes. An empty name is stored but reads back as the URL.
            if (list.get(i)[0].equals(u)) { list.get(i)[1] = name; saveServers(ctx, list); return; }
        }
        list.add(new String[]{u, name.length() > 0 ? name : u});
        saveServers(ctx, list);
    }

    public static boolean removeServer(Context ctx, String url) {
        List<String[]> list = serverList(ctx);
        // Only the first matching entry is removed. The list is saved either way, and the method
        // returns true in every case.
        for (int i = 0; i < list.size(); i++) { if (list.get(i)[0].equals(normalize(url))) { list.remove(i); break; } }
        saveServers(ctx, list);
        return true;
    }

    /** 探测服务器是否可达：返回 "正常：…" / "连不上：原因"（无 Activity 依赖，可放子线程） */
    public static String testServer(String raw) {
        String u = normalize(raw);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u + "/api/health").openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(6000);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // Only exactly 200 passes here, unlike reachable, which accepts any 2xx.
            if (code != 200) return "失败：HTTP " + code;
            InputStream is = c.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) sb.append(line);
            r.close();
            String body = sb.toString();
            // The body must contain "ok":true, with or without a space after the colon. Any other
            // 200 body is reported as abnormal.
            if (body.contains("\"ok\": true") || body.contains("\"ok\":true")) return "正常：" + body;
            return "异常：" + body;
        } catch (Exception e) {
            return "连不上：" + e.getMessage();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ---------------- 管理员口令 + 服务器管理 ----------------

    /** 管理员口令框 → 通过后弹服务器列表 */
    public static void askAdmin(final Activity act, final Runnable after) {
        // On a correct entry the server list dialog opens. On a wrong one only a toast is shown,
        // and after is not run.
        final EditText et = new EditText(act);
        et.setHint("管理员密码"); et.setSingleLine(true);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(act).setTitle("服务器设置").setMessage("仅供管理员使用")
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        if ("ADMIN_PASSWORD_PLACEHOLDER".equals(et.getText().toString().trim())) showServerDialog(act, after);
                        else Toast.makeText(act, "密码不对", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /** 服务器列表（点一项=切换；底部=添加/改名/删除/测试当前） */
    public static void showServerDialog(final Activity act, final Runnable after) {
        // The list is captured when the dialog is built, and clicks index into this snapshot.
        final List<String[]> list = serverList(act);
        final int n = list.size();
        // Server rows come first, followed by four action rows at indexes n to n+3 (add, rename,
        // delete, test). A filled dot marks the row equal to the current base.
        String[] items = new String[n + 4];
        for (int i = 0; i < n; i++) {
            boolean cur = list.get(i)[0].equals(Api.base());
            items[i] = (cur ? "● " : "○ ") + list.get(i)[1] + "\n" + list.get(i)[0];
        }
        items[n] = "＋ 添加服务器…";
        items[n + 1] = "✎ 重命名当前服务器";
        items[n + 2] = "✕ 删除当前服务器";
        items[n + 3] = "⟳ 测试当前连接";
        new AlertDialog.Builder(act).setTitle("服务器（当前：" + Api.base() + "）")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        if (which < n) pickServer(act, list.get(which), after);
                        else if (which == n) showServerAdd(act, after);
                        else if (which == n + 1) showServerRename(act, after);
                        else if (which == n + 2) confirmRemove(act, after);
                        else doTest(act);
                    }
                }).setNegativeButton("关闭", null).show();
    }

    private static void pickServer(final Activity act, final String[] item, final Runnable after) {
        // Picking the current server skips confirmation but still runs after.
        if (item[0].equals(Api.base())) { Toast.makeText(act, "已经在这个服务器", Toast.LENGTH_SHORT).show(); if (after != null) after.run(); return; }
        new AlertDialog.Builder(act).setTitle("切换到 " + item[1] + " ?")
                .setMessage(item[0] + "\n\n切换后会重新读取该服务器上的数据。")
                .setPositiveButton("切换", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // setBase persists the choice, and after lets the caller reload data from
                        // the new server.
                        Api.setBase(act, item[0]);
                        Toast.makeText(act, "已切换到 " + Api.base(), Toast.LENGTH_LONG).show();
                        if (after != null) after.run();
                    } }).setNegativeButton("取消", null).show();
    }

    private static void showServerAdd(final Activity act, final Runnable after) {
        LinearLayout col = new LinearLayout(act); col.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels. For example, at density 2.0 the sides get 32 px and the
        // top 16 px.
        int p = (int) (16 * act.getResources().getDisplayMetrics().density); col.setPadding(p, p / 2, p, 0);
        final EditText etName = new EditText(act); etName.setHint("名称，例如 公司服务器");
        final EditText etUrl = new EditText(act); etUrl.setHint("地址，例如 192.168.101.57:8800 或 https://abc.com");
        col.addView(etName); col.addView(etUrl);
        new AlertDialog.Builder(act).setTitle("添加服务器").setView(col)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Input is normalized before the empty check, so blank or slash-only input
                        // is rejected. addServer normalizes again, which leaves the value
                        // unchanged.
                        String url = Api.normalize(etUrl.getText().toString());
                        if (url.length() == 0) { Toast.makeText(act, "地址不能为空", Toast.LENGTH_SHORT).show(); return; }
                        Api.addServer(act, url, etName.getText().toString().trim());
                        Toast.makeText(act, "已添加 " + url, Toast.LENGTH_LONG).show();
                        if (after != null) after.run();
                    } }).setNegativeButton("取消", null).show();
    }

    private static void showServerRename(final Activity act, final Runnable after) {
        final EditText et = new EditText(act); // 预填旧名
        List<String[]> list = serverList(act); String cur = Api.base();
        // The field is prefilled with the current server's saved name. It stays empty if the base
        // is not in the list.
        for (String[] s : list) if (s[0].equals(cur)) et.setText(s[1]);
        new AlertDialog.Builder(act).setTitle("重命名 " + cur).setView(et)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // addServer renames the entry if the base is listed, or otherwise adds the
                        // base as a new entry under this name.
                        Api.addServer(act, Api.base(), et.getText().toString().trim());
                        if (after != null) after.run();
                    } }).setNegativeButton("取消", null).show();
    }

    private static void confirmRemove(final Activity act, final Runnable after) {
        new AlertDialog.Builder(act).setTitle("删除当前服务器?").setMessage(Api.base() + "\n\n只是从列表里删掉，不影响服务器数据。")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // After removal the base resets to DEFAULT_BASE whatever was deleted. If
                        // the list becomes empty, the presets reappear on the next read.
                        Api.removeServer(act, Api.base());
                        Api.setBase(act, DEFAULT_BASE);
                        Toast.makeText(act, "已删除，当前改为 " + Api.base(), Toast.LENGTH_LONG).show();
                        if (after != null) after.run();
                    } }).setNegativeButton("取消", null).show();
    }

    private static void doTest(final Activity act) {
        // The address is captured at click time, so the result names the server that was actually
        // tested.
        final String url = Api.base();
        Toast.makeText(act, "正在测试 " + url + " ...", Toast.LENGTH_SHORT).show();
        // testServer does network I/O, so it runs on a worker thread, and the result dialog is
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final String result = Api.testServer(url);
                act.runOnUiThread(new Runnable() { @Override public void run() {
                    new AlertDialog.Builder(act).setTitle("测试结果").setMessage(url + "\n\n" + result)
                            .setPositiveButton("知道了", null).show();
                } });
            }
        }).start();
    }

    /** 把常见网络异常转成中文提示 */
    public static String friendlyError(Exception e) {
        // String.valueOf turns a null message into "null", so the substring checks cannot throw.
        String m = String.valueOf(e.getMessage());
        if (m.contains("Failed to connect") || m.contains("Connection refused") || m.contains("ETIMEDOUT")
                || m.contains("Unable to resolve host") || m.contains("timed out") || m.contains("SocketTimeout")
                || m.contains("Network is unreachable"))
            return "连不上服务器，请稍后再试（服务器维护中）";
        return "失败：" + m;
    }

    /** 是否为鉴权失败（HTTP 401）。 */
    public static boolean isAuthFail(Throwable e) {
        if (e == null) return false;
        // This depends on the "HTTP <code>" message that httpOnce throws.
        return String.valueOf(e.getMessage()).contains("HTTP 401");
    }

    /** 判断错误是否为"服务器维护/连不上"类——用来触发集中弹窗 */
    public static boolean isServerDown(Throwable e) {
        if (e == null) return false;
        // This matches a wider set of phrases than friendlyError, including exception class names
        // that can appear inside messages.
        String m = String.valueOf(e.getMessage());
        return m.contains("Failed to connect") || m.contains("Connection refused") || m.contains("ECONNREFUSED")
                || m.contains("ETIMEDOUT") || m.contains("ConnectException") || m.contains("No route to host")
                || m.contains("Unable to resolve host") || m.contains("UnknownHostException")
                || m.contains("timed out") || m.contains("SocketTimeout") || m.contains("Network is unreachable")
                || m.contains("Software caused connection abort");
    }

    /**
     * This timestamp is static, so the throttle is shared across all activities.
     */
    private static long lastDownShownAt = 0L;
    /** 弹“服务器怎么了”集中提示。5 秒内只弹一次，避免一次失败连环弹窗。 */
    public static void showServerDown(final Activity act) {
        if (act == null) return;
        long now = System.currentTimeMillis();
        // Example: calls at 0, 3000 and 6000 ms show the alert at 0 and 6000 only. The timestamp
        // is set before posting, so a suppressed or skipped dialog still counts toward the window.
        if (now - lastDownShownAt < 5000) return;
        lastDownShownAt = now;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // A finishing activity is skipped, since showing a dialog on it would fail.
                    if (act.isFinishing()) return;
                    new AlertDialog.Builder(act)
                            .setTitle("服务器维护中…")
                            .setMessage("暂时连不上服务器，请稍后再试。\n\n如果一直这样，请检查手机网络后再打开。")
                            .setPositiveButton("知道了", null)
                            .show();
                } catch (Exception ignored) { /* Activity 已销毁时 show 会抛 */ }
            }
        });
    }
}
