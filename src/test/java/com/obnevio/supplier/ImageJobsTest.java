/*
 * Checks how pictures behave in the supplier details, the profile editor and the saved company
 * record. Each test builds pictures in memory at known pixel sizes, then uploads them directly or
 * hands them back through a simulated picker. It reads sizes back as "WxH" strings from the
 * bitmaps on screen and from the files on the server. A depth-first view walk collects the image
 * views in layout order, so the assertions can pick out the QR and each photo by position. A final
 * check shows that saving a second time leaves the stored photo list unchanged.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Image jobs M4, P1 (with images), P3: pictures travel through Img, the picker result and /api/upload. */
public class ImageJobsTest extends AppTest {

    /**
     * Encodes a blank w×h RGB picture in the given ImageIO format ("png" or "jpg" here), so each
     * test knows the exact pixel size the app starts from.
     */
    static byte[] img(int w, int h, String fmt) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), fmt, o);
        return o.toByteArray();
    }

    /**
     * Posts the bytes as base64 for token t. The reply's url and thumb fields are what m4 and p3
     * later put into the profile's photo lists.
     */
    private JSONObject up(String t, byte[] b, String ext) throws Exception {
        return call("/api/upload", new JSONObject().put("token", t).put("kind", "photo").put("ext", ext).put("data", Base64.getEncoder().encodeToString(b)));
    }

    /**
     * Gives an empty string while the view holds no BitmapDrawable, so a waitFor on an exact size
     * keeps polling until the picture has loaded.
     */
    static String sz(ImageView iv) {
        if (!(iv.getDrawable() instanceof BitmapDrawable)) return "";
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    /**
     * Adds every ImageView and appends each TextView's text with a newline, including EditText and
     * Button text, since both extend TextView. Images are collected in layout order, which the
     * index checks rely on.
     */
    static void collect(View v, List<ImageView> ivs, StringBuilder text) {
        if (v instanceof ImageView) ivs.add((ImageView) v);
        if (v instanceof TextView) text.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), ivs, text);
    }

    /** Taps the picker button and hands the chosen files back as the picker would. */
    private void pick(Activity a, int btn, File... files) {
        // The click must come first: it starts the picker, and the next started-for-result request
        // is the one the result is delivered against.
        click(a.findViewById(btn));
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // The first file goes in through newRawUri and the rest as extra items, so the clip lists
        // files in the order passed. At least one file is needed, or files[0] throws.
        ClipData cd = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) cd.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent data = new Intent(); data.setClipData(cd);
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
    }

    /**
     * Writes the bytes into the app's cache directory under that name, overwriting an earlier file
     * of the same name.
     */
    private File file(String name, byte[] b) throws Exception { File f = new File(app.getCacheDir(), name); Files.write(f.toPath(), b); return f; }

    @Test public void m4_detailsWithImagesAndWechat() throws Exception {
        String t = call("/api/register", new JSONObject().put("phone", "13700000001").put("password", "123456").put("ref", "X")).getString("token");
        // The QR is 300x300 and the photos 400x300 and 500x300. At 220 px wide the thumbnails
        // become 220x165 (300 × 220/400) and 220x132 (300 × 220/500).
        JSONObject qr = up(t, img(300, 300, "png"), "png"), p1 = up(t, img(400, 300, "jpg"), "jpg"), p2 = up(t, img(500, 300, "jpg"), "jpg");
        call("/api/profile", new JSONObject().put("token", t).put("name", "乙厂").put("qr_image", qr.getString("url")).put("lat", 31.0).put("lng", 121.0)
                .put("photos", new JSONArray().put(p1.getString("url")).put(p2.getString("url"))).put("photos_thumb", new JSONArray().put(p1.getString("thumb")).put(p2.getString("thumb"))));
        call("/api/machines", new JSONObject().put("token", t).put("list", new JSONArray().put(new JSONObject().put("craft", "激光切割").put("brand", "大族").put("spec", "3000W").put("qty", 2))));
        grantLocation();
        gps().simulateLocation(fix(31.001, 121.0, 8));

        // This company has a WeChat id but no QR, so its row takes the copy path at the end rather
        // than the QR dialog.
        company("13700000003", new JSONObject().put("name", "丙厂").put("wechat", "bing-wx").put("lat", 31.0).put("lng", 121.0));

        MainActivity m = open(MainActivity.class, null);
        ListView lv = m.findViewById(R.id.list);
        waitFor(() -> row(lv, "乙厂") >= 0 && row(lv, "丙厂") >= 0);
        lv.performItemClick(null, row(lv, "乙厂"), 0);
        AlertDialog acts = dialog();
        shadowOf(acts).clickOnItem(0);   // 查看资料详情
        // The details dialog replaces the action list, so the wait is for dialog() to return a
        // different object.
        waitFor(() -> dialog() != acts);
        AlertDialog d = dialog();
        List<ImageView> ivs = new ArrayList<>(); StringBuilder text = new StringBuilder();
        collect(shadowOf(d).getView(), ivs, text);
        assertTrue(text.toString(), text.toString().contains("设备：· 激光切割  大族  3000W  2 台"));
        assertEquals(3, ivs.size());   // QR, then the two factory photos
        waitFor(() -> sz(ivs.get(0)).equals("300x300") && sz(ivs.get(1)).equals("220x165") && sz(ivs.get(2)).equals("220x132"));   // QR in full, photos as thumbnails

        // Index 2 is the second photo, the 500x300 one, so the enlarged view must show that size.
        click(ivs.get(2));
        AlertDialog big = dialog();
        assertEquals("工厂图片", shadowOf(big).getTitle().toString());
        waitFor(() -> sz((ImageView) shadowOf(big).getView()).equals("500x300"));   // the original, not the thumbnail

        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // 加微信联系: the row carries the QR
        waitFor(() -> dialog() != big);
        assertEquals("加微信：乙厂", shadowOf(dialog()).getTitle().toString());
        waitFor(() -> sz((ImageView) shadowOf(dialog()).getView()).equals("300x300"));
        assertFalse(toast().startsWith("对方没留微信"));

        lv.performItemClick(null, row(lv, "丙厂"), 0);   // a WeChat id alone is copied
        // In this row's action list, item 1 copies the WeChat id and shows the paste hint.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("bing-wx", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("微信号已复制：bing-wx，打开微信粘贴搜索", toast());
    }

    /**
     * Returns the index of the first row whose supplier has this name, or -1 if none does. Rows
     * without a supplier are skipped.
     */
    private static int row(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            MainActivity.Row r = (MainActivity.Row) lv.getAdapter().getItem(i);
            if (r.supplier != null && r.supplier.name.equals(name)) return i;
        }
        return -1;
    }

    @Test public void p1_picturesShrunkShownUploadedInOrder() throws Exception {
        String t = signUp("13700000002", "123456");
        ProfileActivity p = open(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("first", true));
        // Scaling 1200x800 so its longer side is 900 gives a factor of 0.75, hence 900x600.
        pick(p, R.id.btnPickQr, file("qr.png", img(1200, 800, "png")));
        assertEquals("900x600", sz(p.findViewById(R.id.ivQr)));   // fitted into 900 px
        click(p.findViewById(R.id.btnNext));
        ((EditText) p.findViewById(R.id.etName)).setText("丙厂");
        grantLocation();   // a location-only save keeps the picked QR
        click(p.findViewById(R.id.btnLocate));
        gps().simulateLocation(fix(31.0, 121.0, 8));
        waitDialog("确认当前位置", null);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast().startsWith("已刷新定位，附近的采购方"));
        // b.jpg is 600x1000, the one that must come back from the server cropped to a square.
        pick(p, R.id.btnPickPhotos, file("a.jpg", img(800, 600, "jpg")), file("b.jpg", img(600, 1000, "jpg")));
        LinearLayout strip = p.findViewById(R.id.llPhotos);
        assertEquals(2, strip.getChildCount());
        assertEquals("110x110", sz((ImageView) strip.getChildAt(1)));   // square thumbnail, decoded down to the 62 dp tile
        click(p.findViewById(R.id.btnNext));
        click(p.findViewById(R.id.btnNext));   // 保存并进入主页
        waitFor(p::isFinishing);
        follow(p, MainActivity.class);

        JSONObject c = call("/api/me?token=" + t, null).getJSONObject("company");
        // Both fields are comma-joined lists. Equal lengths plus a thumbUrl match at each index
        // show that order is kept and that each photo got its own thumbnail.
        String[] ph = c.getString("photos").split(","), th = c.getString("photos_thumb").split(",");
        assertEquals(2, ph.length);
        assertEquals(2, th.length);
        for (int i = 0; i < 2; i++) assertEquals(Img.thumbUrl(ph[i]), th[i]);
        assertNotEquals(ph[0], ph[1]);
        // The 600x1000 upload is read back over HTTP. Cropped to 600x600, it has been scaled up to
        // 1080.
        BufferedImage up = ImageIO.read(new URL(ph[1]));
        assertEquals("1080x1080", up.getWidth() + "x" + up.getHeight());   // cropped square, scaled to 1080
        assertTrue(c.getString("qr_image").startsWith(server.base() + "/files/"));
        // Opened with no extras, the profile shows the saved read-only card, whose QR is loaded
        // from the server.
        ProfileActivity v = open(ProfileActivity.class, null);
        waitFor(() -> v.findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        List<ImageView> ivs = new ArrayList<>(); StringBuilder text = new StringBuilder();
        collect(v.findViewById(R.id.llViewBody), ivs, text);
        assertTrue(text.toString().contains("已上传，采购方可扫码加你"));
        waitFor(() -> sz(ivs.get(0)).equals("900x600"));   // the card shows the uploaded QR
    }

    @Test public void p3_longPressDeletesPhotoAndSavesOnce() throws Exception {
        String t = signUp("13700000003", "123456");
        JSONObject p1 = up(t, img(400, 300, "jpg"), "jpg"), p2 = up(t, img(500, 300, "jpg"), "jpg");
        call("/api/profile", new JSONObject().put("token", t).put("name", "丁厂")
                .put("photos", new JSONArray().put(p1.getString("url")).put(p2.getString("url"))).put("photos_thumb", new JSONArray().put(p1.getString("thumb")).put(p2.getString("thumb"))));
        ProfileActivity p = open(ProfileActivity.class, null);
        waitFor(() -> p.findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        click(p.findViewById(R.id.btnReEdit));
        click(p.findViewById(R.id.btnNext));
        LinearLayout strip = p.findViewById(R.id.llPhotos);
        assertEquals(2, strip.getChildCount());
        // Long-pressing the first tile, p1, asks for confirmation before it is removed.
        strip.getChildAt(0).performLongClick();
        assertEquals("删除这张图片？", shadowOf(dialog()).getTitle().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, strip.getChildCount());
        // The new picture is appended after p2, which is why p2's URL is expected first once
        // saved.
        pick(p, R.id.btnPickPhotos, file("c.jpg", img(800, 600, "jpg")));
        click(p.findViewById(R.id.btnNext));
        click(p.findViewById(R.id.btnNext));   // 保存修改
        // Waiting for both the card view and the profile_done flag makes sure the save has
        // finished before the server is read.
        waitFor(() -> p.findViewById(R.id.llView).getVisibility() == View.VISIBLE && prefs().getBoolean("profile_done", false));
        JSONObject c = call("/api/me?token=" + t, null).getJSONObject("company");
        String[] ph = c.getString("photos").split(",");
        assertEquals(2, ph.length);
        assertEquals(p2.getString("url"), ph[0]);

        click(p.findViewById(R.id.btnReEdit));   // a second save uploads nothing again
        click(p.findViewById(R.id.btnNext));
        assertEquals(2, strip.getChildCount());
        click(p.findViewById(R.id.btnNext));
        click(p.findViewById(R.id.btnNext));
        waitFor(() -> p.findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        // An identical photos string after the second save shows that the URLs already uploaded
        // were kept, not uploaded again.
        assertEquals(c.getString("photos"), call("/api/me?token=" + t, null).getJSONObject("company").getString("photos"));
    }
}
