package com.obnevio.supplier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Base of the app's tests: a stub server on 127.0.0.1, and the settings pointed at it before any screen starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Application app;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        prefs().edit().putString("server_url", server.base()).putString("server_list", server.base() + "|本机").commit();
    }

    @After public void stopServer() { server.stop(); }

    protected SharedPreferences prefs() { return app.getSharedPreferences("supplier_app", 0); }

    /** Runs the main looper until cond holds; background threads post their results there. */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** One call to the stub server, as the app makes it; body null means GET. */
    protected JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers phone/password on the server and stores the account as the login screen does; returns the token. */
    protected String signUp(String phone, String pwd) throws Exception {
        JSONObject r = call("/api/register", new JSONObject().put("phone", phone).put("password", pwd).put("ref", "ANY"));
        String token = r.getString("token");
        prefs().edit().putString("token", token).putString("phone", phone).putString("pwd", pwd)
                .putString("invite", r.getString("invite_code")).commit();
        return token;
    }

    /** A user on the server whose company is saved with the given fields; returns the token. */
    protected String company(String phone, JSONObject fields) throws Exception {
        String t = call("/api/register", new JSONObject().put("phone", phone).put("password", "123456").put("ref", "ANY")).getString("token");
        call("/api/profile", fields.put("token", t));
        return t;
    }

    /** Starts a screen and keeps its controller, for tests that take it through pause and destroy. */
    protected <T extends Activity> ActivityController<T> start(Class<T> cls, Intent it) {
        return Robolectric.buildActivity(cls, it == null ? new Intent(app, cls) : it).setup();
    }

    protected <T extends Activity> T open(Class<T> cls, Intent it) { return start(cls, it).get(); }

    /** Opens the screen that `from` started last, as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        if (it == null || !cls.getName().equals(it.getComponent().getClassName())) throw new AssertionError("not started: " + cls + " but " + it);
        return open(cls, it);
    }

    protected AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    protected String dialogText() {
        AlertDialog d = dialog();
        return d == null ? "" : shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
    }

    protected String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** Presses a button of the latest dialog; the dialog hands the click on through the main looper. */
    protected void press(int which) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    protected static void click(View v) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for a showing dialog with this title other than `before`. */
    protected AlertDialog waitDialog(String title, AlertDialog before) {
        waitFor(() -> dialog() != null && dialog() != before && dialog().isShowing()
                && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        return dialog();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected ShadowLocationManager gps() { return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)); }

    protected static Location fix(double lat, double lng, float acc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
