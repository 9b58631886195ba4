/*
 * Asks the server's version endpoint for the newest build and, when it reports a higher
 * versionCode with a download URL, offers to download the APK into the cache directory and hand it
 * to the system installer. Control runs check → showNew → start, then either straight to install
 * or through download, which ends in install. install first calls matchesInstalled, then asks for
 * the unknown-sources permission or launches the installer. Network work runs on the one shared
 * POOL thread, and every dialog, toast and view update is posted back through UI. The cached
 * update-<name>.apk carries state between runs, so a finished download can be installed later
 * without fetching it again.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * App 内自动更新 + 下载进度 + 自动拉起安装。
 *  - check(manual): 询问 /api/version,有新版就弹窗/提示。
 *  - 下载到 cache 目录下的 update-<版本名>.apk,再用 ApkProvider.uriFor 交给系统安装器。
 *  - Android 8.0+ 缺 "安装未知应用" 权限时,引导用户去系统设置里打开。
 */
public class Updater {

    /**
     * With a single thread, version checks and downloads run one at a time in the order they are
     * submitted, so a download waits behind any queued check.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(1);
    /**
     * Bound to the main looper, so the worker thread uses it for all toasts, dialogs and
     * progress-bar updates.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Falls back to 0 when the lookup fails, so any positive server versionCode then counts as
     * newer.
     */
    public static int localCode(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /**
     * Never returns null: a missing versionName or a failed lookup both give an empty string.
     */
    public static String localName(Context c) {
        try { PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
              return p.versionName != null ? p.versionName : ""; }
        catch (Exception e) { return ""; }
    }

    /** manual=true 表示用户主动点"检查更新"时调用,要在没有新版时也给个 toast 反馈。 */
    public static void check(final Activity a, final boolean manual) {
        if (manual) Toast.makeText(a, "正在检查新版本…", Toast.LENGTH_SHORT).show();
        POOL.execute(new Runnable() { public void run() {
            try {
                // Any network or JSON error skips the UI branch and lands in the catch below;
                // fields missing from the reply fall back to the optXxx defaults.
                String body = Api.get("/api/version");
                JSONObject o = new JSONObject(body);
                final int code = o.optInt("versionCode", 0);
                final String name = o.optString("versionName", "");
                final String note = o.optString("note", "");
                final String url = o.optString("url", "");
                final long size = o.optLong("size", 0L);
                final int mine = localCode(a);
                UI.post(new Runnable() { public void run() {
                    // Offers the update only when the server code is strictly higher and a URL is
                    // present, e.g. server 12 against local 11; with equal codes only a manual
                    // check shows the up-to-date toast.
                    if (code > mine && url.length() > 0) showNew(a, name, note, url, mine, size);
                    else if (manual) Toast.makeText(a, "已是最新版本 v" + localName(a), Toast.LENGTH_LONG).show();
                }});
            } catch (final Exception e) {
                // Automatic checks fail silently; only a manual check reports the error text.
                if (manual) UI.post(new Runnable() { public void run() {
                    Toast.makeText(a, "检查更新失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                }});
            }
        }});
    }

    private static void showNew(final Activity a, final String name, final String note,
                                final String url, final int mine, final long size) {
        new AlertDialog.Builder(a)
            .setTitle("发现新版本 v" + name)
            .setMessage("你现在的版本：v" + localName(a) + "（build " + mine + "）\n\n"
                + "更新内容：\n" + (note.length() > 0 ? note : "优化体验、修复问题")
                + "\n\n装好后直接覆盖旧版，登录状态和资料都不会丢。")
            .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                // size is passed on so start can reuse an already finished file.
                public void onClick(DialogInterface d, int w) { start(a, name, url, size); }
            })
            .setNegativeButton("稍后", null)
            .show();
    }

    /** 下载 + 进度条 + 拉起系统安装器。 */
    private static void start(final Activity a, final String name, final String url, final long size) {
        // 已经下过的、校验 size 一致就直接拉安装器(用户已经点过安装但没装),免重下
        final File out = new File(a.getCacheDir(), "update-" + name + ".apk");
        // Reuse needs a positive server size, so a reply without size always downloads again.
        if (out.exists() && size > 0 && out.length() == size) { install(a, out); return; }
        download(a, name, url, size, out);
    }

    private static void download(final Activity a, final String name, final String url,
                                 final long expectSize, final File out) {
        // Clears any leftover partial or mismatched file before writing a fresh one.
        if (out.exists()) out.delete();
        final ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        final TextView txt = new TextView(a); txt.setText("正在连接服务器…");
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 18 dp to pixels, e.g. density 3.0 gives 54 px.
        int pad = (int)(18 * a.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(txt);
        // Not cancelable by back press or outside touch; only the button closes it, and it also
        // stops the download, so no installer follows.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AlertDialog dlg = new AlertDialog.Builder(a)
            .setTitle("正在下载 v" + name)
            .setView(box)
            .setCancelable(false)
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { cancelled.set(true); d.dismiss(); }
            })
            .show();
        POOL.execute(new Runnable() { public void run() {
            HttpURLConnection c = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true); c.setRequestProperty("Accept", "*/*");
                int rc = c.getResponseCode();
                if (rc < 200 || rc >= 300) throw new Exception("HTTP " + rc);
                // getContentLength gives -1 when the server sends no length, so the size from the
                // version reply drives the percentage instead.
                long total = c.getContentLength();
                if (total <= 0 && expectSize > 0) total = expectSize;
                is = c.getInputStream();
                fos = new FileOutputStream(out);
                byte[] buf = new byte[16 * 1024];
                long got = 0;
                int n;
                while ((n = is.read(buf)) > 0) {
                    if (cancelled.get()) throw new Exception("已取消");
                    fos.write(buf, 0, n);
                    got += n;
                    if (total > 0) {
                        // got * 100 is computed in long, so large files can't overflow, e.g.
                        // 5,242,880 of 10,485,760 bytes gives 50.
                        final int pct = (int)(got * 100 / total);
                        final long gotKb = got / 1024;
                        // Posts one UI update per chunk read, at most 16 KB apart.
                        UI.post(new Runnable() { public void run() {
                            bar.setProgress(pct);
                            txt.setText("已下载 " + pct + "%（" + gotKb + " KB）");
                        }});
                    }
                }
                fos.flush(); fos.close(); is.close();
                // Catches a stream that ended early against the header or the expected length.
                if (total > 0 && got != total) throw new Exception("下载不完整（" + got + "/" + total + "）");
                // Checks the file on disk against the server-reported size, the same value start
                // later uses to reuse the file.
                if (expectSize > 0 && out.length() != expectSize) throw new Exception("文件大小不对，请重试");
                // install shows dialogs and starts activities, so it runs on the main thread after
                // the progress dialog closes.
                UI.post(new Runnable() { public void run() {
                    dlg.dismiss();
                    if (!cancelled.get()) install(a, out);
                }});
            } catch (final Exception e) {
                // Streams are closed before the delete so the file is no longer held open.
                if (fos != null) { try { fos.close(); } catch (Exception ignore) {} }
                if (is != null) { try { is.close(); } catch (Exception ignore) {} }
                // 失败要清掉半个 apk,避免下一次校验 size 误判"已经下好"。
                out.delete();
                UI.post(new Runnable() { public void run() {
                    dlg.dismiss();
                    if (cancelled.get()) return;   // the user stopped it: no failure to report
                    new AlertDialog.Builder(a)
                        .setTitle("下载失败")
                        .setMessage(e.getMessage() + "\n\n请检查网络后再试；也可以到下载页手动安装。")
                        .setPositiveButton("知道了", null)
                        .show();
                }});
            } finally {
                // Runs on both success and failure, so the connection is always released.
                if (c != null) c.disconnect();
            }
        }});
    }

    /** 把已下载好的 apk 交给系统安装器。Android 8+ 缺"安装未知应用"权限时引导开启。 */
    private static void install(final Activity a, final File apk) {
        try {
            // Runs before the permission prompt; a rejected file is deleted, so the next check
            // downloads it again instead of reusing it.
            if (!matchesInstalled(a, apk)) {
                apk.delete();
                Toast.makeText(a, "安装包校验失败，请重新下载", Toast.LENGTH_LONG).show();
                return;
            }
            // canRequestPackageInstalls exists from API 26; older devices go straight to the
            // installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(a)
                    .setTitle("需要允许安装应用")
                    .setMessage("安装包已经下载好了。请在接下来的页面里打开「允许来自此来源的应用」，返回后再点一次「检查更新」即可直接安装，不用重新下载。")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            try {
                                // Opens this app's own "install unknown apps" settings page
                                // through the package: URI.
                                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName()));
                                a.startActivity(i);
                            } catch (Exception ignore) {}
                        }
                    })
                    .setNegativeButton("取消", null).show();
                // The APK stays in the cache, so after granting the permission a new check finds
                // it by size and installs it without downloading again.
                return;
            }
            // The installer gets a content URI from ApkProvider, and
            // FLAG_GRANT_READ_URI_PERMISSION below lets it read that URI.
            Uri uri = ApkProvider.uriFor(apk);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start in its own task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(a, "打不开安装器：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 安装包的包名和签名必须与当前已安装的 App 一致。 */
    private static boolean matchesInstalled(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            // Reads package name and signatures from the APK file itself, without installing it.
            PackageInfo arc = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            // Fails when either package info is missing or the archive's package name differs from
            // this app's.
            if (arc == null || own == null || !c.getPackageName().equals(arc.packageName)) return false;
            // An archive with no signatures is always rejected.
            if (arc.signatures == null || own.signatures == null || arc.signatures.length == 0) return false;
            // Set equality ignores order and duplicates, so two identical single-certificate lists
            // match, while an extra or different certificate on either side does not.
            return new HashSet<Signature>(Arrays.asList(arc.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            // Any exception counts as a mismatch, which makes install delete the file.
            return false;
        }
    }
}
