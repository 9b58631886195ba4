/*
 * Runs the location features of the main and profile screens through real activities. A shadow
 * geocoder answers every reverse lookup with the one PLACE address, and the shadow behind gps()
 * feeds fixes and satellite status. The stub server stores whatever the confirm dialogs save. The
 * tests cover distances and the status line, confirming or relocating a fix, a server-side limit
 * on location edits, the server's location log, and the removal of listeners when a screen closes.
 * Helpers read list rows as text, walk the profile into its edit step and press dialog buttons.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The location jobs M2, M5, M7, P5 and P6 through the real screens and the stub server. */
@Config(shadows = LocationJobsTest.PlaceGeocoder.class)
public class LocationJobsTest extends AppTest {
    /**
     * The single address every lookup returns. m5 and p5 expect it prefilled in the confirm dialog
     * and saved as addr.
     */
    static final String PLACE = "广东省深圳市南山区科技园路1号";

    /** Every Geocoder, including the one Geo creates, knows one place name. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * isPresent is answered true, and getFromLocation returns one Address whatever the
         * coordinates or max.
         */
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, PLACE); a.setAdminArea("广东省"); a.setLocality("深圳市");
            return Collections.singletonList(a);
        }
    }

    // ---------- M2: fix -> distances, status line with satellites, /api/nearby list nearest first ----------
    @Test public void m2FixShowsDistancesSatellitesAndNearbyList() throws Exception {
        // Against the fix at 22.54, 22.545 is 0.005° of latitude north, about 556 m, and 22.60 is
        // 0.06°, about 6.67 km.
        company("13900000001", "远处五金厂", 22.60, 113.95);
        company("13900000002", "近处冲压厂", 22.545, 113.95);
        grantLocation();
        MainActivity a = open(MainActivity.class, null);
        TextView status = a.findViewById(R.id.tvStatus);
        gps().simulateLocation(fix(22.54, 113.95, 12));
        // Three satellites are reported, but only the two GPS ones set usedInFix, giving the 2/3
        // shown in the status line.
        gps().simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 40, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 28, 35, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 3, 12, 10, 270, false, false, false, false, 0, false, 0).build());
        ListView list = a.findViewById(R.id.list);
        // Waiting for three rows; the two suppliers sit at positions 1 and 2, nearest first.
        waitFor(() -> list.getAdapter().getCount() == 3);

        assertEquals("已定位（±12 米） ｜ 卫星 2/3 — 按距离由近到远", status.getText().toString());
        assertEquals("近处冲压厂 556 m", row(list, 1));
        assertEquals("远处五金厂 6.67 km", row(list, 2));
    }

    // ---------- M5: 刷新定位 -> place name -> confirm (or relocate) -> saved on the server ----------
    @Test public void m5RefreshConfirmsAndSavesTheCompanyLocation() throws Exception {
        grantLocation();
        // logged out: only the local refresh
        MainActivity out = open(MainActivity.class, null);
        click(out.findViewById(R.id.btnRefresh));
        gps().simulateLocation(fix(22.54, 113.95, 8));
        AlertDialog d = waitDialog("确认当前位置", null);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("已刷新定位（未登录，未保存到线上）", toast());

        String tk = signUp("13900000003", "secret1");
        call("/api/profile", new JSONObject().put("token", tk).put("name", "我的厂"));
        MainActivity a = open(MainActivity.class, null);
        click(a.findViewById(R.id.btnRefresh));
        gps().simulateLocation(fix(22.541, 113.951, 8));
        d = waitDialog("确认当前位置", d);
        String m = String.valueOf(shadowOf(d).getMessage());
        // The message shows the fix to six decimals, with the accuracy in metres.
        assertTrue(m, m.contains("22.541000, 113.951000（±8 米）") && m.contains("确认后会把定位和这个地址一起存到你公司资料里"));
        assertEquals(PLACE, field(d).getText().toString());

        press(d, AlertDialog.BUTTON_NEUTRAL); // 重新定位: asks again for the next fix
        gps().simulateLocation(fix(22.543, 113.953, 5));
        d = waitDialog("确认当前位置", d);
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("22.543000, 113.953000（±5 米）"));
        // The padding spaces are trimmed before the address is saved, as the addr check below
        // shows.
        field(d).setText("  科技园路1号 2栋 ");
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().startsWith("已刷新定位，"));

        // The stored lat/lng are the second fix, so relocating replaced the fix that was pending.
        JSONObject c = call("/api/me?token=" + tk, null).getJSONObject("company");
        assertEquals(22.543, c.getDouble("lat"), 1e-9);
        assertEquals(113.953, c.getDouble("lng"), 1e-9);
        assertEquals("科技园路1号 2栋", c.getString("addr"));
        assertTrue(((TextView) a.findViewById(R.id.tvStatus)).getText().toString().startsWith("已刷新定位（±5 米）"));
    }

    // ---------- M7: long-press the top bar -> admin password dialog ----------
    @Test public void m7LongPressOnTopBarAsksForAdminPassword() {
        MainActivity a = open(MainActivity.class, null);
        View bar = a.getActionBar().getCustomView();
        assertEquals("三五里", ((TextView) bar).getText().toString());
        // A true return shows the long click is handled; the dialog is read only after idling the
        // main looper.
        assertTrue(bar.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务器设置\n仅供管理员使用", dialogText());
    }

    // ---------- P5: profile 刷新定位 -> confirm -> location-only save; limit reached -> 定位未保存, locked ----------
    @Test public void p5ProfileRefreshSavesLocationOnlyUntilTheLimit() throws Exception {
        String tk = signUp("13900000004", "secret1");
        // An existing addr lets the confirm dialog show it as the earlier entry.
        call("/api/profile", new JSONObject().put("token", tk).put("name", "宏达五金").put("addr", "旧地址")
                .put("lat", 22.50).put("lng", 113.90));
        grantLocation();
        ProfileActivity p = openProfileForEdit();

        click(p.findViewById(R.id.btnLocate));
        gps().simulateLocation(fix(22.52, 113.92, 6));
        AlertDialog d = waitDialog("确认当前位置", null);
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("原来填的是：旧地址"));
        press(d, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().startsWith("已刷新定位，附近的采购方"));
        JSONObject c = call("/api/me?token=" + tk, null).getJSONObject("company");
        assertEquals(22.52, c.getDouble("lat"), 1e-9);
        // The location-only save replaced addr with the geocoded PLACE, kept the name and counted
        // one edit.
        assertEquals(PLACE, c.getString("addr"));
        assertEquals("宏达五金", c.getString("name"));
        assertEquals(1, c.getInt("loc_edit_count"));

        server.locLimit(1); // the operator turns the limit on; this company has used it up
        click(p.findViewById(R.id.btnLocate));
        gps().simulateLocation(fix(22.53, 113.93, 6));
        d = waitDialog("确认当前位置", d);
        press(d, AlertDialog.BUTTON_POSITIVE);
        // With the limit used up, the server refuses the save and the app shows this dialog
        // instead of the success toast.
        waitDialog("定位未保存", d);
        assertTrue(dialogText(), dialogText().contains("已锁定"));
        TextView loc = p.findViewById(R.id.tvLoc);
        // The location line takes the locked color and the refresh button is disabled, while the
        // server still holds the first fix.
        assertEquals(0xFFB00020, loc.getCurrentTextColor());
        assertFalse(p.findViewById(R.id.btnLocate).isEnabled());
        assertEquals(22.52, call("/api/me?token=" + tk, null).getJSONObject("company").getDouble("lat"), 1e-9);
    }

    // ---------- P6: tap the location line -> the server's location log ----------
    @Test public void p6LocationLineShowsTheLog() throws Exception {
        String tk = signUp("13900000005", "secret1");
        call("/api/profile", new JSONObject().put("token", tk).put("name", "宏达五金").put("lat", 22.5).put("lng", 113.9));
        // A second save with loc_src "locate" changes the fix once, so the log holds one first
        // setting and one change.
        call("/api/profile", new JSONObject().put("token", tk).put("lat", 22.51).put("lng", 113.91).put("loc_src", "locate"));
        ProfileActivity p = openProfileForEdit();
        TextView loc = p.findViewById(R.id.tvLoc);
        // On the location line, coordinates are shown to five decimals.
        assertTrue(loc.getText().toString(), loc.getText().toString().startsWith("已保存定位 22.51000, 113.91000"));

        click(loc);
        waitFor(() -> dialogText().startsWith("定位修改记录"));
        String t = dialogText();
        assertTrue(t, t.contains("首次设定 22.50000, 113.90000") && t.contains("由 22.50000, 113.90000")
                && t.contains("改为 22.51000, 113.91000") && t.contains("已修改 1 次（当前不限制修改次数）"));
    }

    // ---------- M2/P5: a screen that closes before any live fix leaves no location listener behind ----------
    @Test public void locationListenersGoWithTheirScreen() throws Exception {
        grantLocation();
        // start returns the controller so the lifecycle can be driven by hand. At least one
        // listener must be registered right after it.
        ActivityController<MainActivity> m = start(MainActivity.class, null);
        assertFalse(gps().getLocationUpdateListeners().isEmpty());
        m.pause().stop().destroy();
        assertTrue(gps().getLocationUpdateListeners().isEmpty());

        // The saved token makes the profile screen load this company.
        prefs().edit().putString("token", company("13900000006", new JSONObject().put("name", "宏达五金").put("lat", 22.5).put("lng", 113.9))).commit();
        ActivityController<ProfileActivity> p = start(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("section", "factory"));
        waitFor(() -> p.get().findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        click(p.get().findViewById(R.id.btnLocate));
        click(p.get().findViewById(R.id.btnLocate));   // no fix came: the second refresh replaces the first listener
        // The HashSet counts distinct listeners, so the same listener registered twice counts as
        // one.
        assertEquals(1, new HashSet<>(gps().getLocationUpdateListeners()).size());
        p.pause().stop().destroy();
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
    }

    // ---------- helpers ----------

    /** A registered user whose company stands at lat/lng. */
    private void company(String phone, String name, double lat, double lng) throws Exception {
        company(phone, new JSONObject().put("name", name).put("lat", lat).put("lng", lng));
    }

    /** "name distance" of a supplier row as the list draws it. */
    private static String row(ListView list, int pos) {
        // getView is called without a recycled view, so each call builds a fresh row from the
        // adapter's current data.
        ListAdapter ad = list.getAdapter();
        View v = ad.getView(pos, null, list);
        return ((TextView) v.findViewById(R.id.tvName)).getText() + " " + ((TextView) v.findViewById(R.id.tvDist)).getText();
    }

    /** The company editor of a saved profile: read-only cards first, then 重新编辑 to the company step. */
    private ProfileActivity openProfileForEdit() {
        ProfileActivity p = open(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("section", "factory"));
        View bar = p.getActionBar().getCustomView();
        waitFor(() -> p.findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        click(p.findViewById(R.id.btnReEdit));
        assertEquals(View.VISIBLE, p.findViewById(R.id.page2).getVisibility());
        assertSame(bar, p.getActionBar().getCustomView()); // TopBar reuses its view on every step
        assertEquals("公司资料", ((TextView) bar).getText().toString());
        return p;
    }

    /**
     * The confirm dialog's custom view is the address field; the cast fails if it is anything
     * else.
     */
    private static EditText field(AlertDialog d) {
        View v = shadowOf(d).getView();
        assertNotNull(v);
        return (EditText) v;
    }

    /**
     * Takes the dialog explicitly, so a test can press a button on a dialog it already holds.
     */
    private static void press(AlertDialog d, int which) { click(d.getButton(which)); }
}
