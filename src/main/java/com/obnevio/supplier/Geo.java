/*
 * Place names for a fix, and the dialog in which the user confirms a fix before it is saved.
 * reverse asks the platform Geocoder on a plain background thread and calls back on the main
 * thread with the formatted address and "province city"; no geocoder, no result or any error give
 * two empty strings, which both callers show as "没识别出地名". askConfirm shows the coordinates,
 * the caller's hint and an editable address; "就是这个位置" hands the trimmed address to Ok,
 * "重新定位" runs the caller's relocate, "取消" just closes.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;

/** 逆地理编码（坐标 → 地名）与定位确认弹框。 */
public class Geo {
    public interface Cb { void onAddr(String formatted, String provinceCity); }
    public interface Ok { void onOk(String addr); }

    public static void reverse(final Activity a, final double lat, final double lng, final Cb cb) {
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() { public void run() {
            String f = "", pc = "";
            try {
                if (Geocoder.isPresent()) {
                    List<Address> l = new Geocoder(a, Locale.CHINA).getFromLocation(lat, lng, 1);
                    if (l != null && !l.isEmpty() && l.get(0) != null) {
                        Address ad = l.get(0);
                        f = format(ad);
                        pc = join(" ", nz(ad.getAdminArea()), nz(ad.getLocality()));
                    }
                }
            } catch (Exception ignored) { f = ""; pc = ""; } // 没网/没服务/超范围：当没识别出
            final String ff = f, fpc = pc;
            ui.post(new Runnable() { public void run() {
                if (a.isFinishing() || a.isDestroyed()) return; // 页面已关，不再弹框
                cb.onAddr(ff, fpc);
            }});
        }}).start();
    }

    /** 整行地址优先；没有就用 省市区街道门牌 拼 */
    private static String format(Address ad) {
        String line = ad.getMaxAddressLineIndex() >= 0 ? nz(ad.getAddressLine(0)) : "";
        if (line.length() > 0) return line;
        return join("", nz(ad.getAdminArea()), nz(ad.getLocality()), nz(ad.getSubLocality()),
                nz(ad.getThoroughfare()), nz(ad.getSubThoroughfare()), nz(ad.getFeatureName()));
    }

    private static String nz(String s) { return s == null ? "" : s.trim(); }

    /** 跳过空的和与前一段相同的（直辖市 省=市） */
    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder(); String last = "";
        for (String p : parts) {
            if (p.length() == 0 || p.equals(last)) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(p); last = p;
        }
        return sb.toString();
    }

    public static void askConfirm(Activity a, double lat, double lng, float acc, String addr, String hint,
                                  final Runnable relocate, final Ok ok) {
        final EditText et = new EditText(a);
        et.setHint("地址（可以自己改）");
        et.setText(addr == null ? "" : addr);
        et.setSelection(et.getText().length());
        StringBuilder msg = new StringBuilder(String.format(Locale.CHINA, "坐标：%.6f, %.6f", lat, lng));
        if (acc > 0) msg.append(String.format(Locale.CHINA, "（±%.0f 米）", acc));
        if (hint != null && hint.length() > 0) msg.append("\n\n").append(hint);
        new AlertDialog.Builder(a).setTitle("确认当前位置").setMessage(msg.toString()).setView(et)
            .setPositiveButton("就是这个位置", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                if (ok != null) ok.onOk(et.getText().toString().trim()); }})
            .setNeutralButton("重新定位", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                if (relocate != null) relocate.run(); }})
            .setNegativeButton("取消", null).show();
    }
}
