/*
 * Downloads images over HTTP, one new thread per call, and sets the first one that decodes on the
 * ImageView through the main-looper handler. load tries one address. loadThumb tries a thumbnail
 * first and then the original. showBig shows either result in a dialog. Nothing is cached, and
 * failures leave the view unchanged. When two loads target one view, the one that finishes last
 * wins.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 网络图片：后台下载、主线程显示；缩略图失败就退回原图；点开看大图。 */
public class Img {
    /**
     * Shared by every load; the bitmap is set only through it, because views must be touched on
     * the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void load(String url, ImageView iv) { show(iv, url); }

    public static void loadThumb(String url, ImageView iv) { loadThumb(url, "", iv); }

    /** 先试缩略图（没给就按命名规则推出来），取不到再拉原图。 */
    public static void loadThumb(String url, String thumbUrl, ImageView iv) {
        // A null or empty thumbUrl falls back to the derived one, and the original always follows
        // as the second candidate.
        show(iv, thumbUrl != null && thumbUrl.length() > 0 ? thumbUrl : thumbUrl(url), url);
    }

    /** 大图弹窗：有 url 就下载，url 为 null 时直接显示传入的 bmp。 */
    public static void showBig(Activity a, String url, Bitmap bmp, String title) {
        ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The dialog opens at once, and a downloaded image appears later, when its thread posts
        // it.
        if (url != null) load(url, iv); else if (bmp != null) iv.setImageBitmap(bmp);
        new AlertDialog.Builder(a).setTitle(title).setView(iv).setPositiveButton("关闭", null).show();
    }

    /** 服务器给上传图存的缩略图：最后一段文件名的扩展名前加 "_t"（.../7.jpg → .../7_t.jpg），没扩展名就末尾加。 */
    public static String thumbUrl(String url) {
        if (url == null || url.length() == 0) return "";
        int dot = url.lastIndexOf('.');
        // A dot before the last slash is not an extension. Example: .../v1.2/7 gives .../v1.2/7_t.
        return dot > url.lastIndexOf('/') ? url.substring(0, dot) + "_t" + url.substring(dot) : url + "_t";
    }

    // 按顺序试每个地址，第一张解得出来的图放进 iv；全失败则保持原样
    private static void show(final ImageView iv, final String... urls) {
        new Thread(() -> {
            for (String u : urls) {
                if (u == null || u.length() == 0) continue;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(u).openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(30000);
                    // A non-200 reply moves on to the next address, and finally still disconnects.
                    if (c.getResponseCode() != 200) continue;
                    InputStream is = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // The whole body is held in memory before decoding.
                    byte[] buf = new byte[8192]; int n; while ((n = is.read(buf)) > 0) bo.write(buf, 0, n); is.close();
                    final Bitmap b = BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
                    // A null decode (not an image) falls through to the next address. Return stops
                    // after the first success.
                    if (b != null) { UI.post(() -> iv.setImageBitmap(b)); return; }
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
            }
        }).start();
    }
}
