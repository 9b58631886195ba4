/*
 * Sets an account's security question. save checks four fields locally, then posts them as JSON to
 * the server on a single-thread executor and returns to the main thread through the handler.
 * Success shows a toast and closes the screen. Failure re-enables the button and shows the error,
 * or the server-down dialog. The phone can arrive prefilled in the "phone" extra.
 */
package com.obnevio.supplier;

import android.app.Activity;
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
 *   设置密保（接口 /api/set_security）：手机号 + 登录密码 + 新的密保问题/答案。
 */

public class SecuritySetupActivity extends Activity {

    private EditText etPhone, etPwd, etQ, etA;
    private Button btnSave;
    private TextView tvMsg;

    /**
     * Single thread, so saves run in order; onDestroy shuts it down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_security);
        TopBar.apply(this, "设置密保");
        etPhone = findViewById(R.id.etPhone);
        etPwd = findViewById(R.id.etPwd);
        etQ = findViewById(R.id.etQ);
        etA = findViewById(R.id.etA);
        btnSave = findViewById(R.id.btnSave);
        tvMsg = findViewById(R.id.tvMsg);
        String p = getIntent().getStringExtra("phone");
        if (p != null) etPhone.setText(p);
        btnSave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { save(); } });
    }

    private void msg(String s) { tvMsg.setText(s); }

    private void save() {
        final String phone = etPhone.getText().toString().trim();
        final String pwd = etPwd.getText().toString();
        final String q = etQ.getText().toString().trim();
        final String a = etA.getText().toString().trim();
        // Phone must be 1 plus ten ASCII digits; the checks run in this order and stop at the
        // first failure.
        if (!phone.matches("^1\\d{10}$")) { msg("手机号格式不对（请用 11 位半角数字）"); return; }
        // Password length counts untrimmed characters, while question and answer are trimmed
        // first: " ab " counts as 2.
        if (pwd.length() < 6) { msg("密码至少 6 位"); return; }
        if (q.length() < 4) { msg("密保问题至少 4 个字"); return; }
        if (a.length() < 2) { msg("密保答案至少 2 个字"); return; }
        // Not re-enabled on success, because the screen finishes.
        btnSave.setEnabled(false);
        msg("保存中…");
        pool.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject o = new JSONObject();
                o.put("phone", phone); o.put("password", pwd); o.put("question", q); o.put("answer", a);
                JSONObject r = new JSONObject(Api.post("/api/set_security", o.toString()));
                // A reply with ok false becomes an exception with the server's msg (or "失败"),
                // landing in the same handler as network errors.
                if (!r.optBoolean("ok")) throw new Exception(r.optString("msg", "失败"));
                ui.post(new Runnable() { @Override public void run() {
                    Toast.makeText(SecuritySetupActivity.this, "密保已设置", Toast.LENGTH_SHORT).show();
                    finish();
                }});
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    btnSave.setEnabled(true);
                    if (Api.isServerDown(e)) Api.showServerDown(SecuritySetupActivity.this);
                    else msg(Api.friendlyError(e));
                }});
            }
        }});
    }

    /**
     * Stops the executor so a queued save no longer runs after the screen closes.
     */
    @Override protected void onDestroy() { super.onDestroy(); try { pool.shutdownNow(); } catch (Exception ignored) {} }
}
