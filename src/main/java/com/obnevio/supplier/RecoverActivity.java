/*
 * Runs two-step password recovery on one button. A press for a phone other than qPhone fetches
 * that phone's security question. Once the fetch succeeds, qPhone holds the number and the next
 * press posts the answer and new password. Editing the phone field makes the next press fetch
 * again. Requests run on a single-thread executor, and results come back through the main handler,
 * which re-enables the button. A successful reset finishes with RESULT_OK.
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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 *   找回密码（接口 /api/sec_question /api/reset_password）。
 *   先取手机号的密保问题，答对后设新密码；成功 → RESULT_OK 回登录页。
 */

public class RecoverActivity extends Activity {

    private EditText etPhone, etAnswer, etNewPwd, etNewPwd2;
    private TextView tvQuestion, tvMsg;
    private Button btnMain;
    /**
     * Each submit compares this with the field to choose between asking and resetting. A failed
     * ask clears it.
     */
    private String qPhone = "";   // 已取到密保问题的手机号

    /**
     * One thread, so requests run one at a time in submit order; onDestroy stops it.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_recover);
        TopBar.apply(this, "找回密码");
        etPhone = findViewById(R.id.etPhone);
        tvQuestion = findViewById(R.id.tvQuestion);
        etAnswer = findViewById(R.id.etAnswer);
        etNewPwd = findViewById(R.id.etNewPwd);
        etNewPwd2 = findViewById(R.id.etNewPwd2);
        btnMain = findViewById(R.id.btnMain);
        tvMsg = findViewById(R.id.tvMsg);
        String p = getIntent().getStringExtra("phone");
        if (p != null) etPhone.setText(p);
        btnMain.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit(); } });
        // 带着手机号进来 → 直接取密保问题
        if (etPhone.getText().toString().trim().length() > 0) submit();
    }

    private void msg(String s) { tvMsg.setText(s); }

    private void submit() {
        final String phone = etPhone.getText().toString().trim();
        // Must be 1 followed by ten ASCII digits, e.g. 13800000000, before either step.
        if (!phone.matches("^1\\d{10}$")) { msg("手机号格式不对（请用 11 位半角数字）"); return; }
        final boolean ask = !phone.equals(qPhone);   // 还没有这个号的问题 → 先取问题
        final String ans = etAnswer.getText().toString().trim();
        final String pwd = etNewPwd.getText().toString();
        // Answer and password are checked only on the reset step; the ask step ignores them.
        if (!ask) {
            if (ans.length() == 0) { msg("请填写密保答案"); return; }
            if (pwd.length() < 6) { msg("密码至少 6 位"); return; }
            if (!pwd.equals(etNewPwd2.getText().toString())) { msg("两次输入的新密码不一样"); return; }
        }
        // Stays disabled until the posted result, so a second request cannot start while one is in
        // flight.
        btnMain.setEnabled(false);
        msg(ask ? "查询密保问题…" : "重置中…");
        pool.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject r;
                // After the check above, the phone holds only digits and goes into the query as
                // is.
                if (ask) r = new JSONObject(Api.get("/api/sec_question?phone=" + phone));
                else {
                    JSONObject o = new JSONObject();
                    o.put("phone", phone); o.put("answer", ans); o.put("new_password", pwd);
                    r = new JSONObject(Api.post("/api/reset_password", o.toString()));
                }
                // A reply with ok false takes the same failure path as a network error, carrying
                // the server's msg or "失败".
                if (!r.optBoolean("ok")) throw new Exception(r.optString("msg", "失败"));
                final String q = r.optString("question", "");
                ui.post(new Runnable() { @Override public void run() {
                    btnMain.setEnabled(true);
                    if (ask) {
                        qPhone = phone;
                        tvQuestion.setText("密保问题：" + q);
                        btnMain.setText("重置密码");
                        msg("");
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }});
            } catch (final Exception e) {
                ui.post(new Runnable() { @Override public void run() {
                    btnMain.setEnabled(true);
                    // A failed ask drops back to the first step, so no stale question stays shown.
                    if (ask) { qPhone = ""; tvQuestion.setText(""); btnMain.setText("获取密保问题"); }
                    // Connection failures get the shared server-down dialog; others become the
                    // message line.
                    if (Api.isServerDown(e)) Api.showServerDown(RecoverActivity.this);
                    else msg(Api.friendlyError(e));
                }});
            }
        }});
    }

    /**
     * Stops the executor so queued requests no longer run once the screen is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); try { pool.shutdownNow(); } catch (Exception ignored) {} }
}
