/*
 * Tests the login screen end to end against the stub server. It covers registration rules, login
 * and the unregistered-phone prompt, the remembered account, the admin server list, the ad bar and
 * the server-down notice. Each scenario launches a LoginActivity. The helpers fill fields by
 * position, press the main button, wait for it to settle and read the message line. L6 and L8
 * change shared state (the server list and base, the stopped server, a static timestamp), so L6
 * restores the base and list in a finally block.
 */
package com.obnevio.supplier;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/** The login screen's jobs, from the launcher against the stub server. */
public class LoginJobsTest extends AppTest {
    /**
     * The password the settings dialog accepts in L6; any other entry, such as "guess", only gets
     * a toast.
     */
    private static final String ADMIN = "ADMIN_PASSWORD_PLACEHOLDER";
    private LoginActivity a;

    /**
     * With fromLogout true the form shows the saved account; with false a stored login goes
     * straight to the main screen, as L3 checks.
     */
    private void launch(boolean fromLogout) { a = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("fromLogout", fromLogout)); }
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private String started() { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }
    private void button(int which) { dialog().getButton(which).performClick(); waitFor(() -> true); }

    /** Types phone, password, referral code, question, answer (null = as it is), taps the main button and waits. */
    private String submit(String... f) {
        // The field order matches submit's arguments; fields beyond the arguments given are left
        // untouched.
        int[] ids = {R.id.etPhone, R.id.etPwd, R.id.etRef, R.id.etSecQ, R.id.etSecA};
        for (int i = 0; i < f.length; i++) if (f[i] != null) ((TextView) a.findViewById(ids[i])).setText(f[i]);
        click(a.findViewById(R.id.btnMain));
        // The wait ends once the main button is enabled again or the activity is finishing, which
        // happens after a successful register or login.
        waitFor(() -> a.findViewById(R.id.btnMain).isEnabled() || a.isFinishing());
        return text(R.id.tvMsg);
    }

    @Test public void L1_register() throws Exception {
        call("/api/register", new JSONObject().put("phone", "13900000001").put("password", "secret1"));
        launch(false);
        // Each submit breaks exactly one rule, walking through phone format, password length,
        // referral code, question and answer in turn.
        assertTrue(submit("12345", "secret1", "", "", "").startsWith("手机号格式不对"));
        assertEquals("密码至少 6 位", submit("13800138000", "12345"));
        assertTrue(submit(null, "secret1").startsWith("请填写推荐人代码"));
        assertEquals("密保问题至少 4 个字", submit(null, null, "abc", "问题"));
        assertEquals("密保答案至少 2 个字", submit(null, null, null, "我的小学", "甲"));
        assertEquals("失败：该手机号已注册，请直接登录", submit("13900000001", null, null, "", ""));
        // The phone has a +86 prefix, spaces and full-width digits; the prefs check below shows it
        // is stored as 13800138000.
        submit("+86 １３８ ００１３ ８０００", null, null, "我的小学", "城南");
        assertEquals("注册成功，请填写工厂资料", toast());
        Intent it = shadowOf(a).getNextStartedActivity();
        assertTrue(it.getComponent().getClassName().endsWith("ProfileActivity") && it.getBooleanExtra("first", false));
        // Phone and password are remembered, and a six-character invite code is stored with them.
        assertEquals("13800138000 secret1 6", prefs().getString("phone", "") + " " + prefs().getString("pwd", "") + " " + prefs().getString("invite", "").length());
        assertTrue(call("/api/me?token=" + prefs().getString("token", ""), null).getBoolean("ok"));
    }

    @Test public void L2_logIn() throws Exception {
        call("/api/register", new JSONObject().put("phone", "13900000002").put("password", "secret2"));
        launch(false);
        click(a.findViewById(R.id.tvSwap));
        submit("13900000003", "secret2");
        assertEquals("还没注册", shadowOf(dialog()).getTitle());
        // Confirming the 还没注册 dialog switches the screen to register mode, as the button text
        // shows.
        button(BUTTON_POSITIVE);
        assertEquals("注册", text(R.id.btnMain));
        click(a.findViewById(R.id.tvSwap));
        assertEquals("失败：密码错误", submit("13900000002", "wrong99"));
        submit(null, "secret2");
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test public void L3_rememberedAccount() throws Exception {
        signUp("13900000004", "secret4");
        launch(true);
        assertEquals("13900000004 secret4 登录", text(R.id.etPhone) + " " + text(R.id.etPwd) + " " + text(R.id.btnMain));
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);   // the saved password stays out of backups
        launch(false);
        assertEquals(MainActivity.class.getName(), started());
    }

    /** Long-press on the title, the admin password, then item `item` of the server list (-1: none). */
    private void admin(String pwd, int item) {
        a.findViewById(R.id.tvTitle).performLongClick();
        ((EditText) shadowOf(dialog()).getView()).setText(pwd);
        button(BUTTON_POSITIVE);
        if (item >= 0) { shadowOf(dialog()).clickOnItem(item); waitFor(() -> true); }
    }

    @Test public void L6_serverSettings() throws Exception {
        StubServer two = StubServer.start(0);
        try {
            launch(false);
            admin("guess", -1);
            assertEquals("密码不对", toast());
            admin(ADMIN, 1);                                   // [stub, 添加, 重命名, 删除, 测试]
            ViewGroup col = (ViewGroup) shadowOf(dialog()).getView();
            ((EditText) col.getChildAt(0)).setText("二号");
            ((EditText) col.getChildAt(1)).setText(two.base().substring(7) + "/");
            button(BUTTON_POSITIVE);
            admin(ADMIN, 1);                                   // [stub, 二号, 添加, 重命名, 删除, 测试]
            button(BUTTON_POSITIVE);
            assertEquals(two.base(), Api.base());
            // Item 3 is 重命名, which renames the current server, 二号, to 备用.
            admin(ADMIN, 3);
            ((EditText) shadowOf(dialog()).getView()).setText("备用");
            button(BUTTON_POSITIVE);
            assertEquals(two.base() + "|备用", prefs().getString("server_list", "").split("\n")[1]);
            // Item 5 is 测试, whose result dialog ends with the reply body.
            admin(ADMIN, 5);
            waitFor(() -> dialogText().startsWith("测试结果"));
            assertTrue(dialogText(), dialogText().endsWith("正常：{\"ok\":true}"));
            admin(ADMIN, 4);                                   // no request may follow this
            button(BUTTON_POSITIVE);
            // After the delete, the base falls back to Api.DEFAULT_BASE and the list keeps only
            // the stub entry named 本机.
            assertEquals(Api.DEFAULT_BASE + " " + server.base() + "|本机", Api.base() + " " + prefs().getString("server_list", ""));
        } finally {
            // Runs even when an assertion fails, so the stub server is again the base in use and
            // the only list entry.
            Api.setBase(app, server.base());
            prefs().edit().putString("server_list", server.base() + "|本机").commit();
            two.stop();
        }
    }

    @Test public void L7_adBar() {
        launch(false);
        waitFor(() -> text(R.id.tvAd).equals("广告加盟 13900000000"));
        click(a.findViewById(R.id.adBar));
        // In the ad dialog the positive button opens the dialer with the number, and the neutral
        // one below copies it.
        button(BUTTON_POSITIVE);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:13900000000", dial.getAction() + " " + dial.getData());
        click(a.findViewById(R.id.adBar));
        button(BUTTON_NEUTRAL);
        assertEquals("13900000000", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void L8_serverDown() throws Exception {
        java.lang.reflect.Field f = Api.class.getDeclaredField("lastDownShownAt");
        f.setAccessible(true);
        f.setLong(null, 0L);                                   // another class's test may have shown it < 5 s ago
        launch(false);
        // The server is stopped before the login, so the request cannot reach it.
        server.stop();
        click(a.findViewById(R.id.tvSwap));
        submit("13900000005", "secret5");
        waitFor(() -> dialog() != null);
        assertEquals("服务器维护中…", shadowOf(dialog()).getTitle());
        // Exactly one dialog is shown, so the failure brings up the maintenance notice only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
