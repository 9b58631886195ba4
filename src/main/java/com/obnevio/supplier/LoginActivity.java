/*
 * Lets a user register or log in with a phone number and password, and remembers the account on
 * the device. onCreate goes straight to MainActivity when a token is stored, unless the intent
 * carries fromLogout; otherwise it fills the inputs from the stored phone and password and picks
 * the starting mode through setMode. submit cleans and checks the input on the UI thread, then
 * posts to /api/register or /api/login on a single-thread pool and hands every result back through
 * the main-thread Handler. On success it stores the token, phone, password and invite code in the
 * "supplier_app" preferences and opens the next screen; a no_user reply during login offers to
 * switch to register mode.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 *   注册或登录（接口 /api/register /api/login）。
 *   本机记住账号（手机+密码存本机，免反复输）。
 */

public class LoginActivity extends Activity {

    private EditText etPhone, etPwd, etRef, etSecQ, etSecA;
    private TextView tvSecurity;
    private Button btnMain;
    private TextView tvMsg, tvSwap, tvTitle, tvSub, tvAd, tvForgot;
    /**
     * Current mode. submit reads it to choose the endpoint and the checks, and it changes only
     * through setMode, so the labels and visible fields always match it.
     */
    private boolean registerMode = true;
    /**
     * Chooses the default mode in onCreate and which login subtitle setMode shows.
     */
    private boolean hasSavedAccount = false; // 本机是否已记住账号
    private String adTitle = "广告加盟 13900000000", adPhone = "13900000000";

    /**
     * A single worker runs submissions one at a time, in order.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Network results are posted here because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        // 后台选服务器（不阻塞启动）
        new Thread(new Runnable() { @Override public void run() {
            // Any failure while picking a server is swallowed, so it cannot stop the screen from
            // starting.
            try { Api.autoPick(getApplicationContext()); } catch (Exception ignored) {}
        }}).start();
        SharedPreferences mem = getSharedPreferences("supplier_app", MODE_PRIVATE);
        // 已登录（有 token）→ 直接进首页；从"退出登录"(fromLogout)过来才留在登录页
        if (mem.getString("token", "").length() > 0 && !getIntent().getBooleanExtra("fromLogout", false)) {
            startActivity(new Intent(this, MainActivity.class));
            // finish() drops this screen from the back stack, and return skips setContentView, so
            // no views are bound on this path.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        TopBar.apply(this, "三五里");
        etPhone = findViewById(R.id.etPhone);
        etPwd = findViewById(R.id.etPwd);
        etRef = findViewById(R.id.etRef);
        etSecQ = findViewById(R.id.etSecQ);
        etSecA = findViewById(R.id.etSecA);
        btnMain = findViewById(R.id.btnMain);
        tvMsg = findViewById(R.id.tvMsg);
        tvSwap = findViewById(R.id.tvSwap);
        tvTitle = findViewById(R.id.tvTitle);
        tvSub = findViewById(R.id.tvSub);
        tvAd = findViewById(R.id.tvAd);
        tvForgot = findViewById(R.id.tvForgot);
        tvSecurity = findViewById(R.id.tvSecurity);

        // 记住的手机号/密码：自动填到输入框，点"登录"/"注册"即用，不用自己填
        SharedPreferences saved = getSharedPreferences("supplier_app", MODE_PRIVATE);
        String savedPhone = saved.getString("phone", "");
        String savedPwd = saved.getString("pwd", "");
        // Empty saved values leave the fields untouched.
        if (savedPhone.length() > 0) etPhone.setText(savedPhone);
        if (savedPwd.length() > 0) etPwd.setText(savedPwd);
        // True only when both the phone and the password were saved.
        hasSavedAccount = savedPhone.length() > 0 && savedPwd.length() > 0;

        btnMain.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit(); } });
        tvSwap.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setMode(!registerMode); }
        });
        // 找回密码：带上手机号打开找回页
        tvForgot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent it = new Intent(LoginActivity.this, RecoverActivity.class);
                it.putExtra("phone", etPhone.getText().toString().trim());
                // Request code 99 is the one onActivityResult checks for.
                startActivityForResult(it, 99);
            }
        });
        // 登录页 → 设置密保
        tvSecurity.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent it = new Intent(LoginActivity.this, SecuritySetupActivity.class);
                it.putExtra("phone", etPhone.getText().toString().trim());
                startActivity(it);
            }
        });
        // 长按标题或副标题 → 管理员入口
        View.OnLongClickListener openAdmin = new View.OnLongClickListener() {
            // Returning true marks the long press as handled.
            @Override public boolean onLongClick(View v) { Api.askAdmin(LoginActivity.this, null); return true; }
        };
        tvTitle.setOnLongClickListener(openAdmin); tvSub.setOnLongClickListener(openAdmin);
        AdBar.attach(this);
        // 本机没记住账号 → 默认"注册"界面；已记住 → 默认"登录"界面
        setMode(!hasSavedAccount);
    }

    /** 找回密码页的结果：密码已重置 → 切到登录界面，等输入新密码 */
    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        // Only a successful return from the recover screen changes anything; other results leave
        // the form as it was.
        if (req == 99 && res == RESULT_OK) {
            setMode(false); etPwd.setText("");
            hasSavedAccount = false;   // 改密后旧记忆作废，停留在登录界面
            // Needed because setMode ran while hasSavedAccount was still true and may have shown
            // the remembered-account subtitle.
            tvSub.setText("欢迎回来，登录后按距离找供应商");
            msg("密码已重置，请输入新密码登录");
        }
    }

    /**
     * Applies one mode to every mode-dependent view, and clears tvMsg so a message from the other
     * mode does not linger.
     */
    private void setMode(boolean register) {
        registerMode = register;
        btnMain.setText(register ? "注册" : "登录");
        tvSwap.setText(register ? "已有账号？去登录" : "没有账号？注册一个工厂");
        tvTitle.setText(register ? "注册 · 三五里" : "登录 · 三五里");
        tvSub.setText(register ? "手机号 + 密码即可注册"
            : (hasSavedAccount ? "本机已记住账号，直接点「登录」即可" : "欢迎回来，登录后按距离找供应商"));
        tvMsg.setText("");
        // 注册才要推荐人/密保；登录时收起，只留手机号+密码
        etRef.setVisibility(register ? View.VISIBLE : View.GONE);
        etSecQ.setVisibility(register ? View.VISIBLE : View.GONE);
        etSecA.setVisibility(register ? View.VISIBLE : View.GONE);
        // The forgot-password and security links appear only in login mode.
        tvForgot.setVisibility(register ? View.GONE : View.VISIBLE);
        tvSecurity.setVisibility(register ? View.GONE : View.VISIBLE);
    }

    private void msg(String s) { tvMsg.setText(s); }

    /** 全角（１２３４５６７８９０）、86 前缀、各种乱字符 → 半角纯数字 */
    private static String normPhone(String raw) {
        // Null or digit-free input gives "". Full-width digits U+FF10–U+FF19 minus 0xFEE0 become
        // '0'–'9', and every other character is dropped. For example, "+86 123 4567 8901" gives
        // "8612345678901", which has 13 digits and starts with 86, so it returns "12345678901". An
        // 11-digit number that starts with 86 keeps those digits.
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) { char c = raw.charAt(i);
            if (c >= 0xFF10 && c <= 0xFF19) c = (char) (c - 0xFEE0);  // 全角数字 → 半角
            if (c >= '0' && c <= '9') sb.append(c);                    // 只留 0-9（含 0）
        }
        String d = sb.toString();
        if (d.length() == 13 && d.startsWith("86")) d = d.substring(2); // ＋86 前缀去掉
        return d;
    }

    private void submit() {
        // The cleaned number is used for the format check, the request and the stored value.
        final String phone = normPhone(etPhone.getText().toString());
        final String pwd = etPwd.getText().toString();
        // Compared with the trimmed raw text, so the box is rewritten only when cleaning actually
        // changed the number.
        if (!phone.equals(etPhone.getText().toString().trim())) etPhone.setText(phone);  // 框里也换成清理后的号码
        // Requires exactly 11 digits, the first of which is 1.
        if (!phone.matches("^1\\d{10}$")) { msg("手机号格式不对（请用 11 位半角数字）"); return; }
        if (pwd.length() < 6) { msg("密码至少 6 位"); return; }
        // A referral code is required only when registering.
        if (registerMode && etRef.getText().toString().trim().length() == 0) { msg("请填写推荐人代码（必填，向推荐人要）"); return; }
        // 注册时密保可选：都留空就跳过；填了则问题至少 4 字、答案至少 2 字
        final String sq = etSecQ.getText().toString().trim();
        final String sa = etSecA.getText().toString().trim();
        // If both security fields are blank the checks are skipped. If only the question is filled
        // with at least 4 characters and the answer is blank, the answer message is shown.
        if (registerMode && (sq.length() > 0 || sa.length() > 0)) {
            if (sq.length() < 4) { msg("密保问题至少 4 个字"); return; }
            if (sa.length() < 2) { msg("密保答案至少 2 个字"); return; }
        }
        // The button stays disabled during the request. The no_user path and the error path
        // re-enable it, and success finishes the activity, so one tap sends one request.
        btnMain.setEnabled(false);
        msg(registerMode ? "注册中…" : "登录中…");
        // The mode is captured now, so switching modes mid-request changes neither the endpoint
        // nor the screen opened afterwards.
        final boolean reg = registerMode;
        // 在线程池里联网
        pool.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject o = new JSONObject();
                o.put("phone", phone); o.put("password", pwd);
                if (reg) {
                    // The referral code is upper-cased before sending, and an empty one is
                    // omitted.
                    String ref = etRef.getText().toString().trim().toUpperCase();
                    if (ref.length() > 0) o.put("ref", ref);
                    // Uses the same thresholds as the checks above, so the pair is sent only when
                    // both parts pass.
                    if (sq.length() >= 4 && sa.length() >= 2) { o.put("sec_question", sq); o.put("sec_answer", sa); }
                }
                String url = reg ? "/api/register" : "/api/login";
                // A reply that is not valid JSON throws and ends in the catch block below.
                JSONObject r = new JSONObject(Api.post(url, o.toString()));
                // optBoolean returns false when "ok" is missing, so such a reply counts as a
                // failure.
                if (!r.optBoolean("ok")) {
                    // 登录时手机号没注册 → 询问要不要去注册
                    if ("no_user".equals(r.optString("code")) && !reg) {
                        ui.post(new Runnable() { @Override public void run() {
                            btnMain.setEnabled(true);
                            msg("这个手机号还没注册");
                            new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("还没注册")
                                .setMessage("手机号 " + phone + " 还没注册，现在去注册？\n\n手机号和密码会保留，点「注册」即可。")
                                .setPositiveButton("去注册", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dd, int w) {
                                        // The phone and password fields are kept, so the user can
                                        // press 注册 right away.
                                        setMode(true); msg("请点下方「注册」完成注册");
                                    } })
                                .setNegativeButton("取消", null).show();
                        }});
                        return;
                    }
                    // Turns the server's msg, or "失败" when it has none, into an exception, which
                    // the catch block shows.
                    throw new Exception(r.optString("msg", "失败"));
                }
                // getString throws if the token is missing, sending control to the catch block
                // before anything is stored.
                final String token = r.getString("token");
                final String code = r.optString("invite_code", "");
                ui.post(new Runnable() { @Override public void run() {
                    // 记住 token、手机号、密码、邀请码(invite)、已有账号标记
                    getSharedPreferences("supplier_app", MODE_PRIVATE).edit()
                        .putString("token", token)
                        .putString("phone", phone).putString("pwd", pwd)
                        .putString("invite", code)
                        .putBoolean("has_account", true)
                        .apply();
                    // A new registration opens ProfileActivity with first=true; a login opens
                    // MainActivity.
                    if (reg) {
                        // 新注册：进资料页补全工厂资料
                        Toast.makeText(LoginActivity.this, "注册成功，请填写工厂资料", Toast.LENGTH_SHORT).show();
                        Intent it = new Intent(LoginActivity.this, ProfileActivity.class);
                        it.putExtra("first", true);
                        startActivity(it);
                    } else {
                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                    // Finishing keeps the back button from returning to the login form.
                    finish();
                }});
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    btnMain.setEnabled(true);
                    // Api.isServerDown decides between the server-down dialog and an inline
                    // message.
                    if (Api.isServerDown(e)) Api.showServerDown(LoginActivity.this);
                    else msg(Api.friendlyError(e));
                }});
            }
        }});
    }

    /**
     * Stops the worker so no queued submission starts after the activity is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); try { pool.shutdownNow(); } catch (Exception ignored) {} }
}
