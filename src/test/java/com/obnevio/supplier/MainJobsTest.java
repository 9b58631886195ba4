/*
 * Tests the main supplier list in several modes: a CSV file when no server answers, keyword search
 * with its stored history, the options menu, the long-press reload and the marking of the user's
 * own company. here() saves a fixed position of 30,120 in prefs, and test companies sit north of
 * it by a latitude offset. Each distance is therefore that offset times about 111.2 km, e.g. 0.01°
 * gives 1.11 km. rows() turns the adapter into strings so that whole lists can be compared.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** Main screen jobs M1, M3, M6, M7, M9 against the stub server; the fix comes from the saved my_lat/my_lng. */
public class MainJobsTest extends AppTest {

    private void here() { prefs().edit().putString("my_lat", "30.0").putString("my_lng", "120.0").commit(); }

    /** A company on the server, north of (30, 120) by dLat degrees; returns the token. */
    private String company(String phone, String name, String crafts, String addr, double dLat) throws Exception {
        return company(phone, new JSONObject().put("name", name).put("crafts", crafts).put("addr", addr).put("lat", 30.0 + dLat).put("lng", 120.0));
    }

    /**
     * Plain TextView rows (section headers and messages) give their text; supplier rows give
     * name|distance|tag.
     */
    static List<String> rows(MainActivity a) {
        ListView lv = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            out.add(v instanceof TextView ? ((TextView) v).getText().toString()
                    : text(v, R.id.tvName) + "|" + text(v, R.id.tvDist) + "|" + text(v, R.id.tvTag));
        }
        return out;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private void search(MainActivity a, String kw) {
        ((EditText) a.findViewById(R.id.etSearch)).setText(kw);
        click(a.findViewById(R.id.btnSearch));
    }

    @Test public void m1_csvListInSectionsAndRadius() throws Exception {
        here();
        server.stop();   // the CSV list stands while no server answers
        assertEquals(List.of("附近没有供应商，换个范围或补充数据"), rows(open(MainActivity.class, null)));   // bundled asset: the header alone

        StringBuilder csv = new StringBuilder("No,name,craft,phone,lat,lng,addr\n");
        // Factory i is 0.002·i degrees north, about 222 m per step: 厂1 at 222 m, 厂4 at 890 m, 厂21
        // at 4.67 km.
        for (int i = 1; i <= 22; i++) csv.append(i).append(",厂").append(i).append(",冲压,1380000,").append(30.0 + i * 0.002).append(",120.0,昆山\n");
        // Three odd lines follow: a 0,0 position, a row with too few fields and a row with no
        // position. The total of 24 shows the short row is dropped, while the other two appear as
        // 待定位.
        csv.append("x,零点厂,,,0,0,\n").append("7,短行,冲压\n").append("30,待定厂,,,,,\n");
        Files.write(new File(app.getExternalFilesDir(null), "suppliers.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity a = open(MainActivity.class, null);
        List<String> r = rows(a);
        // The 22 located rows split into 10, 10 and a last section of 2 plus the 2 unlocated, so
        // headers sit at indexes 0, 11 and 22.
        assertEquals("前十名 · 最近 10 家", r.get(0));
        assertEquals("厂1|222 m|已定位", r.get(1));
        assertEquals("第 11–20 名 · 10 家", r.get(11));
        assertEquals("余下 4 家", r.get(22));
        assertEquals(List.of("厂21|4.67 km|已定位", "厂22|4.89 km|已定位", "零点厂|--|待定位", "待定厂|--|待定位"), r.subList(23, 27));
        assertTrue(((TextView) a.findViewById(R.id.tvSummary)).getText().toString().endsWith("范围内 24 家 / 共 24 家"));

        ((Spinner) a.findViewById(R.id.spRadius)).setSelection(0);   // 1 km
        // Within 1 km only 厂1 to 厂4 remain (厂5 is 1.11 km away), plus the two unlocated rows,
        // giving 6.
        waitFor(() -> rows(a).get(0).equals("前十名 · 最近 6 家"));
        assertEquals("厂4|890 m|已定位", rows(a).get(4));
        assertEquals("零点厂|--|待定位", rows(a).get(5));
    }

    @Test public void m3_searchAndHistory() throws Exception {
        company("13800000001", "甲冲压厂", "冲压 焊接", "昆山", 0.01);
        company("13800000002", "乙模具厂", "模具", "苏州", 0.2);
        here();
        MainActivity a = open(MainActivity.class, null);
        search(a, "冲压 昆山");
        // 0.01° is 1.11 km. Every word of the query must match, so 冲压 苏州 finds nothing, though 苏州
        // alone would match the other company.
        waitFor(() -> rows(a).equals(List.of("匹配结果 · 1 家", "甲冲压厂|1.11 km|已定位")));
        search(a, "冲压 苏州");
        waitFor(() -> rows(a).equals(List.of("没有匹配「冲压 苏州」的供应商", "换个关键词，或在数据文件里补充工艺标签")));
        ((Spinner) a.findViewById(R.id.spRadius)).setSelection(2);   // 5 km
        search(a, "模具");
        // 乙模具厂 at 0.2° is 22.24 km away, outside the 5 km radius, so the message names that
        // distance instead.
        waitFor(() -> rows(a).equals(List.of("范围内没有匹配「模具」的供应商", "最近的一家在 22.24 km，把范围调大试试")));

        // history: a longer term eats its prefixes, a shorter one is not kept, 5 at most, newest first
        for (String kw : new String[] {"焊", "焊接", "焊", "a", "b", "c"}) search(a, kw);
        // Before this loop the history is 模具, 冲压 苏州, 冲压 昆山, newest first. 焊接 replaces 焊, the later
        // 焊 is skipped as its prefix, and a, b, c push the two oldest out of the five slots.
        assertEquals("c\nb\na\n焊接\n模具", prefs().getString("search_hist", ""));

        click(a.findViewById(R.id.btnHist));
        assertEquals("搜索历史（最近 5/5 条）", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(4);   // item 0 is "清空搜索框"
        waitFor(() -> rows(a).get(0).equals("匹配结果 · 1 家"));
        assertEquals("焊接", ((EditText) a.findViewById(R.id.etSearch)).getText().toString());
        click(a.findViewById(R.id.btnHist));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("", ((EditText) a.findViewById(R.id.etSearch)).getText().toString());
        click(a.findViewById(R.id.btnHist));
        // The neutral button clears the whole stored history.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", prefs().getString("search_hist", ""));
    }

    @Test public void m6_menu() throws Exception {
        signUp("13800000003", "123456");
        MainActivity a = open(MainActivity.class, null);
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Menu ids: 5 shows the version, 3 and 1 open the profile at the contact and factory
        // sections, 6 opens the web page carrying the invite code, and 2 logs out after a
        // confirmation.
        assertEquals("版本 1.0（build 1）", menu.findItem(5).getTitle().toString());
        shadowOf(a).clickMenuItem(3);
        assertEquals("contact", shadowOf(a).getNextStartedActivity().getStringExtra("section"));
        shadowOf(a).clickMenuItem(1);
        assertEquals("factory", shadowOf(a).getNextStartedActivity().getStringExtra("section"));
        shadowOf(a).clickMenuItem(6);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("?ref=" + prefs().getString("invite", "")));
        shadowOf(a).clickMenuItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(follow(a, LoginActivity.class) != null && a.isFinishing());
        // Logging out empties the saved token.
        assertEquals("", prefs().getString("token", "x"));
    }

    @Test public void m7_longPressSummaryReloads() throws Exception {
        prefs().edit().putString("token", company("13800000005", "我的厂", "焊接", "昆山", 0.02)).commit();
        here();
        MainActivity a = open(MainActivity.class, null);
        waitFor(() -> rows(a).equals(List.of("前十名 · 最近 1 家", "我的厂（我）|2.22 km|已定位")));
        // A company added after the first load shows up only after the long-press reload.
        company("13800000004", "丙厂", "冲压", "昆山", 0.01);
        a.findViewById(R.id.tvSummary).performLongClick();
        assertEquals("已重新加载数据", toast());
        waitFor(() -> rows(a).equals(List.of("前十名 · 最近 2 家", "丙厂|1.11 km|已定位", "我的厂（我）|2.22 km|已定位")));
    }

    @Test public void m9_ownCompanyMarkedOnFirstOpen() throws Exception {
        prefs().edit().putString("token", company("13800000006", "我的厂", "焊接", "昆山", 0.01)).commit();
        here();
        MainActivity a = open(MainActivity.class, null);
        // The user's own company carries （我） on the first open, without a reload.
        waitFor(() -> rows(a).contains("我的厂（我）|1.11 km|已定位"));
    }
}
