/*
 * Satellite counts for the location lines. watch registers a GnssStatus callback with the
 * LocationManager (main-looper Handler) when fine location is granted, and nothing otherwise;
 * each status update stores the latest counts and runs the caller's onChange on the main thread.
 * The counts are static because both screens read them statically through summary(), which is ""
 * until the first status arrives. A callback whose screen has gone unregisters itself.
 */
package com.obnevio.supplier;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/** 卫星信息：在用/可见颗数。 */
public class Sat {
    private static volatile int used = -1, visible = -1; // -1 = 还没收到卫星状态

    public static void watch(final Activity a, final Runnable onChange) {
        if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        final LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        try {
            lm.registerGnssStatusCallback(new GnssStatus.Callback() {
                @Override public void onSatelliteStatusChanged(GnssStatus st) {
                    if (a.isDestroyed()) { try { lm.unregisterGnssStatusCallback(this); } catch (Exception ignored) {} return; }
                    int n = st.getSatelliteCount(), u = 0;
                    for (int i = 0; i < n; i++) if (st.usedInFix(i)) u++;
                    used = u; visible = n;
                    if (onChange != null) onChange.run();
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (SecurityException ignored) {}
    }

    /** 例："卫星 5/12"（在用/可见）；还没有卫星状态时为空串 */
    public static String summary() {
        int v = visible, u = used;
        if (v < 0) return "";
        return "卫星 " + u + "/" + v;
    }
}
