/*
 * Shows a tappable bottom bar that opens a dialog offering to dial or copy a contact phone number.
 * The bar text and phone are refreshed once from a server endpoint. attach wires the click and
 * starts fetch. fetch makes the network call on a background thread and writes the shared static
 * title and phone on the UI thread. show reads those statics when the dialog is built, so a dialog
 * opened before the fetch finishes shows the defaults.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bottom ad bar; its title and contact phone are loaded from /api/ad. */
public class AdBar {
    public static void attach(Activity a) {
        // If the layout has no bar, this returns early and no fetch is started.
        View bar = a.findViewById(R.id.adBar); if (bar == null) return;
        bar.setOnClickListener(v -> show(a));
        fetch(a, (TextView) a.findViewById(R.id.tvAd));
    }
    /**
     * Shared defaults that stay in place until a fetch succeeds; fetch only reassigns them on the
     * UI thread.
     */
    public static String title = "广告加盟 13800000000", phone = "13800000000";

    public static void fetch(Activity a, TextView tv) {
        new Thread(() -> {
            try {
                // Any failure here, network or malformed JSON, is swallowed and leaves the current
                // title and phone untouched.
                JSONObject cfg = new JSONObject(Api.get("/api/ad"));
                JSONArray arr = cfg.optJSONArray("list");
                if (arr != null && arr.length() != 0) {
                    // Only the first list entry is used; an empty or missing list changes nothing.
                    final JSONObject ad = arr.getJSONObject(0);
                    a.runOnUiThread(() -> {
                        title = ad.optString("title", title);
                        phone = ad.optString("phone", phone);
                        if (tv != null) tv.setText(title);
                    });
                }
            } catch (Exception ignored) { }
        }).start();
    }

    public static void show(Activity a) {
        String body = title + "\n\n广告位招租：App 每一页底部都能放（图片+文字），"
                + "按条/按月皆可。\n"
                + "联系： " + phone;
        new AlertDialog.Builder(a).setTitle("广告招商").setMessage(body)
            .setPositiveButton("拨打电话", (d, w) -> {
                // ACTION_DIAL opens the dialer prefilled without placing the call; if no app
                // handles it, the catch shows a toast instead.
                try { a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                catch (Exception e) { Toast.makeText(a, "拨号不可用", Toast.LENGTH_SHORT).show(); }
            })
            .setNeutralButton("复制号码", (d, w) -> {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("adphone", phone));
                Toast.makeText(a, "已复制 " + phone, Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("关闭", null).show();
    }
}
