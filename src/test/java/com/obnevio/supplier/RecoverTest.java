/*
 * Tests password recovery and security-question setup, both started from the login screen opened
 * with the fromLogout extra. The first test registers an account with a question, is refused one
 * wrong answer, resets the password and logs in with it. The second sets a question on a signed-up
 * account after a wrong password is refused, then finds that question on the recovery screen.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class RecoverTest extends AppTest {
    private static final String PHONE = "13800000004";

    /**
     * Opens LoginActivity with fromLogout set, the starting screen of both tests.
     */
    private LoginActivity loggedOut() {
        Intent it = new Intent(app, LoginActivity.class).putExtra("fromLogout", true);
        return open(LoginActivity.class, it);
    }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** L4: 忘记密码 -> question -> wrong answer refused -> right answer resets -> login with the new password. */
    @Test public void forgotPasswordResetsIt() throws Exception {
        // The stub stores the trimmed sec_question and sec_answer at registration; a "ref" that
        // matches no invite code just leaves the referrer empty.
        call("/api/register", new JSONObject().put("phone", PHONE).put("password", "oldpwd1").put("ref", "ANY")
                .put("sec_question", "我的小学名字").put("sec_answer", "红星"));
        // The phone and old password sit in prefs, so the login screen already holds the phone;
        // only the password is typed later.
        prefs().edit().putString("phone", PHONE).putString("pwd", "oldpwd1").commit();
        LoginActivity login = loggedOut();
        click(login.findViewById(R.id.tvForgot));
        RecoverActivity rec = follow(login, RecoverActivity.class);
        waitFor(() -> text(rec, R.id.tvQuestion).contains("我的小学名字"));
        // A wrong answer first; the stub compares answers trimmed and ignoring case, and refuses
        // with "密保答案不对".
        type(rec, R.id.etAnswer, "蓝天");
        type(rec, R.id.etNewPwd, "newpwd1");
        type(rec, R.id.etNewPwd2, "newpwd1");
        click(rec.findViewById(R.id.btnMain));
        waitFor(() -> text(rec, R.id.tvMsg).contains("密保答案不对"));
        type(rec, R.id.etAnswer, "红星");
        click(rec.findViewById(R.id.btnMain));
        waitFor(rec::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        // The recovery screen's RESULT_OK is handed to the login screen by hand, which then shows
        // a message starting with "密码已重置".
        shadowOf(login).receiveResult(rec.getIntent(), Activity.RESULT_OK, null);
        assertTrue(text(login, R.id.tvMsg).startsWith("密码已重置"));
        type(login, R.id.etPwd, "newpwd1");
        click(login.findViewById(R.id.btnMain));
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** L5: 设置密保 refuses a wrong password, stores the question with the right one; 忘记密码 then shows it. */
    @Test public void setSecurityQuestion() throws Exception {
        signUp(PHONE, "mypwd12");
        LoginActivity login = loggedOut();
        click(login.findViewById(R.id.tvSecurity));
        SecuritySetupActivity sec = follow(login, SecuritySetupActivity.class);
        // The phone field is filled in before anything is typed.
        assertEquals(PHONE, text(sec, R.id.etPhone));
        // The stub checks the password before the question and answer, so this wrong one is
        // refused even though both are valid.
        type(sec, R.id.etPwd, "wrongpw");
        type(sec, R.id.etQ, "最喜欢的颜色");
        // "绿色" is two characters, exactly the stub's minimum answer length; the six-character
        // question clears its minimum of 4.
        type(sec, R.id.etA, "绿色");
        click(sec.findViewById(R.id.btnSave));
        waitFor(() -> text(sec, R.id.tvMsg).contains("密码不对"));
        type(sec, R.id.etPwd, "mypwd12");
        click(sec.findViewById(R.id.btnSave));
        waitFor(sec::isFinishing);
        assertEquals("密保已设置", toast());
        // The login screen stays open behind the setup screen, so 忘记密码 can be pressed again here.
        click(login.findViewById(R.id.tvForgot));
        RecoverActivity rec = follow(login, RecoverActivity.class);
        waitFor(() -> text(rec, R.id.tvQuestion).contains("最喜欢的颜色"));
    }
}
