package com.obnevio.supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

/** M8: version check at start -> download -> package/certificate check -> installer through ApkProvider. */
public class UpdateTest extends AppTest {

    /** Starts the main screen and waits for the new-version dialog. */
    private MainActivity offered() {
        MainActivity m = open(MainActivity.class, null);
        waitFor(() -> dialog() != null && dialog().isShowing() && dialogText().startsWith("发现新版本 v1.1"));
        shadowOf(m).clearNextStartedActivities();   // the location permission request
        return m;
    }

    /** Starts the main screen and answers "立即更新" in the new-version dialog. */
    private MainActivity update() {
        MainActivity m = offered();
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        return m;
    }

    /** Serves a new version 1.1 whose APK file in the cache passes the package and certificate check. */
    private File signedApk(byte[] apk) {
        server.apk(apk, 2, "1.1", "修复问题");
        File f = new File(app.getCacheDir(), "update-1.1.apk");
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b0c")};
        PackageInfo arc = new PackageInfo(); arc.packageName = app.getPackageName(); arc.signatures = new Signature[] {new Signature("0a0b0c")};
        spm.setPackageArchiveInfo(f.getAbsolutePath(), arc);
        return f;
    }

    @Test public void m8_downloadCheckInstall() throws Exception {
        byte[] apk = new byte[50000]; new Random(1).nextBytes(apk);
        File f = signedApk(apk);
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo arc;

        spm.setCanRequestPackageInstalls(false);   // switch off: the file stays for the next try
        update();
        waitFor(() -> dialogText().startsWith("需要允许安装应用"));
        assertArrayEquals(apk, Files.readAllBytes(f.toPath()));

        spm.setCanRequestPackageInstalls(true);
        MainActivity m = update();   // same size in the cache: installed without a new download
        Intent it = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        Uri uri = it.getData();
        assertEquals(ApkProvider.uriFor(f), uri);
        assertEquals("com.obnevio.supplier.apk", uri.getAuthority());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        InputStream in = app.getContentResolver().openInputStream(uri);   // left open: closing needs --add-opens java.base/java.io on JDK 17
        assertArrayEquals(apk, in.readAllBytes());

        arc = new PackageInfo(); arc.packageName = app.getPackageName(); arc.signatures = new Signature[] {new Signature("0d0e0f")};
        spm.setPackageArchiveInfo(f.getAbsolutePath(), arc);   // another certificate
        update();
        waitFor(() -> toast().equals("安装包校验失败，请重新下载"));
        assertFalse(f.exists());
    }

    @Test public void m8_cancelStopsTheDownloadAndTheInstall() throws Exception {
        File f = signedApk(new byte[50000]);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity m = offered();
        Field pool = Updater.class.getDeclaredField("POOL"); pool.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);   // keeps the download waiting until 取消 is pressed
        ((ExecutorService) pool.get(null)).execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));   // 立即更新
        AlertDialog progress = dialog();
        press(AlertDialog.BUTTON_NEGATIVE);   // 取消
        hold.countDown();
        Updater.check(m, true);   // queued behind the download on the one update thread
        waitFor(() -> dialog() != progress && dialogText().startsWith("发现新版本 v1.1"));
        assertNull(shadowOf(m).getNextStartedActivity());
        assertFalse(f.exists());
    }
}
