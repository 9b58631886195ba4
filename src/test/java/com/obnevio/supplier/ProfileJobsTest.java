/*
 * Drives the profile editor, ProfileActivity, under Robolectric against the stub server, using the
 * AppTest helpers (open, start, click, waitFor, call, signUp, follow, dialog, toast, prefs). Each
 * test signs up or plants a token in prefs, then opens the editor with the "first" extra and an
 * optional "section" extra. It then types into the step fields or the machine rows and presses the
 * step buttons. Finally it checks either what the screen shows (step label, messages, cards,
 * dialogs, toasts) or what the server stored, read back through /api/me.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

/** Profile editor jobs P1, P2, P4, P7, P8 against the stub server. */
public class ProfileJobsTest extends AppTest {

    /**
     * "section" is put only when non-null, so a null section opens the editor with no section
     * extra at all.
     */
    private ProfileActivity editor(String section, boolean first) {
        Intent it = new Intent(app, ProfileActivity.class).putExtra("first", first);
        if (section != null) it.putExtra("section", section);
        return open(ProfileActivity.class, it);
    }

    /**
     * Searches under any view rather than the activity, because every machine row reuses the same
     * child ids (etCraft, etQty, btnDel), so a field must be looked up inside its own row.
     */
    private static void type(View root, int id, String s) { ((EditText) root.findViewById(id)).setText(s); }

    private static void type(ProfileActivity p, int id, String s) { ((EditText) p.findViewById(id)).setText(s); }

    /**
     * Collects the text of a view tree depth first, one line per TextView, without looking inside
     * TextViews; other views that are not groups add nothing. The card checks then only need
     * contains.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** 保存并进入主页: a first fill-in saves and closes on the main screen. */
    private void saveFromStep3(ProfileActivity p) {
        click(p.findViewById(R.id.btnNext));
        waitFor(p::isFinishing);
    }

    @Test public void p1_threeStepsSaveThenCards() throws Exception {
        String t = signUp("13900000001", "123456");
        ProfileActivity p = editor(null, true);
        type(p, R.id.etContact, "张三"); type(p, R.id.etNickname, "老张");
        // The first btnNext moves from step 1 (contact) to step 2 (company), as the step label
        // below shows.
        click(p.findViewById(R.id.btnNext));
        assertEquals("第 2 步 / 共 3 步 · 公司资料", ((TextView) p.findViewById(R.id.tvStep)).getText().toString());
        // With the company name still empty, btnNext stays on step 2 and shows the message instead
        // of moving on.
        click(p.findViewById(R.id.btnNext));
        assertEquals("请填公司名称", ((TextView) p.findViewById(R.id.tvMsg)).getText().toString());
        type(p, R.id.etName, "甲厂"); type(p, R.id.etCrafts, "冲压"); type(p, R.id.etAddr, "昆山");
        click(p.findViewById(R.id.btnNext));
        // Step 3 already holds one machine row at index 0 before anything is added.
        View row = ((LinearLayout) p.findViewById(R.id.llMachines)).getChildAt(0);
        type(row, R.id.etCraft, "冲床"); type(row, R.id.etModel, "扬力"); type(row, R.id.etSpec, "200吨"); type(row, R.id.etQty, "2");
        saveFromStep3(p);

        JSONObject me = call("/api/me?token=" + t, null), c = me.getJSONObject("company");
        assertEquals("甲厂|张三|老张|冲压|昆山", c.getString("name") + "|" + c.getString("contact") + "|" + c.getString("nickname") + "|" + c.getString("crafts") + "|" + c.getString("addr"));
        JSONObject m = me.getJSONArray("machines").getJSONObject(0);
        // The text typed into etModel is expected under the server key "brand", and etQty "2" as
        // the integer qty 2.
        assertEquals("冲床|扬力|200吨|2", m.getString("craft") + "|" + m.getString("brand") + "|" + m.getString("spec") + "|" + m.getInt("qty"));
        follow(p, MainActivity.class);
    }

    @Test public void p2_savedProfileShowsCardsPerSection() throws Exception {
        String t = signUp("13900000002", "123456");
        // The profile is saved before the machines because the stub refuses /api/machines with
        // "请先保存公司资料" while the user has no company yet.
        call("/api/profile", new JSONObject().put("token", t).put("name", "乙厂").put("contact", "李四"));
        call("/api/machines", new JSONObject().put("token", t).put("list", new JSONArray().put(new JSONObject().put("craft", "焊接").put("qty", 3))));

        // The "contact" section shows only the contact card: the contact name, but neither the
        // company name nor the machine list.
        ProfileActivity p = editor("contact", false);
        waitFor(() -> p.findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        String cards = text(p.findViewById(R.id.llViewBody));
        assertTrue(cards, cards.contains("李四") && !cards.contains("乙厂") && !cards.contains("设备列表"));

        // Started through a controller, so the test can later pause, stop and destroy this
        // activity while its save is held.
        ActivityController<ProfileActivity> fc = start(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("section", "factory"));
        ProfileActivity f = fc.get();
        waitFor(() -> f.findViewById(R.id.llView).getVisibility() == View.VISIBLE);
        cards = text(f.findViewById(R.id.llViewBody));
        assertTrue(cards, cards.contains("公司信息") && cards.contains("乙厂") && !cards.contains("基本信息") && !cards.contains("李四"));
        assertTrue(cards, cards.contains("设备列表 · 共 1 台") && cards.contains("焊接 · 3 台"));
        // btnReEdit hides the cards and reopens the form on page2, prefilled with the saved
        // company name.
        click(f.findViewById(R.id.btnReEdit));
        assertEquals(View.GONE, f.findViewById(R.id.llView).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.page2).getVisibility());
        assertEquals("乙厂", ((EditText) f.findViewById(R.id.etName)).getText().toString());

        type(f, R.id.etName, "乙厂二");
        click(f.findViewById(R.id.btnNext));
        // Holding the stub's private lock blocks every /api request, since StubServer.handle runs
        // each route inside synchronized (lock); the save's requests wait until the block ends.
        Field lock = StubServer.class.getDeclaredField("lock"); lock.setAccessible(true);
        synchronized (lock.get(server)) {   // the server holds the save's /api/profile call meanwhile
            click(f.findViewById(R.id.btnNext));   // 保存修改
            waitFor(() -> text(shadowOf(dialog()).getView()).contains("联系人二维码已上传"));
            fc.pause().stop().destroy();   // e.g. rotated while saving: the save still ends without a crash
        }
        // Once the lock is released, the held save completes after the activity was destroyed and
        // still shows its toast.
        waitFor(() -> toast().startsWith("已保存，已上线"));
        assertEquals("乙厂二", call("/api/me?token=" + t, null).getJSONObject("company").getString("name"));
    }

    @Test public void p4_machineRows() throws Exception {
        String t = signUp("13900000003", "123456");
        ProfileActivity p = editor(null, true);
        LinearLayout rows = p.findViewById(R.id.llMachines);
        // One default row plus the added one gives 2.
        click(p.findViewById(R.id.btnAddMachine));
        assertEquals(2, rows.getChildCount());
        type(rows.getChildAt(0), R.id.etCraft, "旧的");
        click(rows.getChildAt(0).findViewById(R.id.btnDel));
        // The first delete removes row 0 (the one typed "旧的"); the second hits the only row left,
        // and the count stays 1, so the last row is never removed.
        click(rows.getChildAt(0).findViewById(R.id.btnDel));
        assertEquals(1, rows.getChildCount());
        assertEquals("", ((EditText) rows.getChildAt(0).findViewById(R.id.etCraft)).getText().toString());

        type(rows.getChildAt(0), R.id.etCraft, "折弯"); type(rows.getChildAt(0), R.id.etQty, "两台");
        // Company name is required on step 2 (see p1), so it is typed before the second btnNext.
        click(p.findViewById(R.id.btnNext)); type(p, R.id.etName, "丙厂"); click(p.findViewById(R.id.btnNext));
        saveFromStep3(p);
        JSONArray ms = call("/api/me?token=" + t, null).getJSONArray("machines");
        assertEquals(1, ms.length());
        assertEquals("折弯", ms.getJSONObject(0).getString("craft"));
        assertEquals(1, ms.getJSONObject(0).getInt("qty"));
    }

    @Test public void p7_backDuringFirstFillInGoesToList() throws Exception {
        signUp("13900000004", "123456");
        ProfileActivity p = editor(null, true);
        // Back on a first fill-in asks first instead of closing; the positive button leads to the
        // main screen and finishes the editor.
        p.onBackPressed();
        assertEquals("还没填资料", org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        follow(p, MainActivity.class);
        assertTrue(p.isFinishing());
    }

    @Test public void p8_expiredTokenBackToLogin() throws Exception {
        // The stub knows no token "expired", so its calls answer 401 with "登录已失效，请重新登录", the toast
        // checked below.
        prefs().edit().putString("token", "expired").commit();
        ProfileActivity p = editor(null, false);
        waitFor(p::isFinishing);
        assertEquals("登录已失效，请重新登录", toast());
        assertTrue(follow(p, LoginActivity.class).findViewById(R.id.btnMain).isShown());
        // The bad token is removed, not just ignored.
        assertFalse(prefs().contains("token"));
    }
}
