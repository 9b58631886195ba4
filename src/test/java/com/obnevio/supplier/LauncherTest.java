/*
 * Starts the activity the manifest names as launcher and dumps the visible top bar and content as
 * labelled text lines. It prints the dump and checks that the screen shown is registration.
 */
package com.obnevio.supplier;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: opens the manifest's launcher against the stub server and prints what the screen shows. */
public class LauncherTest extends AppTest {
    @Test public void launcherShowsTheRegisterScreen() throws Exception {
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken by name from the launch intent, so the test follows the
        // manifest instead of a fixed screen.
        Activity a = Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
        StringBuilder sb = new StringBuilder("[标题栏] ");
        show(a.getActionBar().getCustomView(), sb);
        show(a.findViewById(android.R.id.content), sb);
        System.out.println(sb);
        String s = sb.toString();
        assertTrue(s, s.startsWith("[标题栏] 三五里") && s.contains("注册 · 三五里") && s.contains("[输入框] 手机号") && s.contains("[按钮] 注册"));
    }

    /**
     * EditText and Button are checked before plain TextView because both extend it. Null or
     * non-visible views, with their whole subtree, and empty plain text add nothing.
     */
    private static void show(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) { for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), sb); }
        else if (v instanceof EditText) sb.append("[输入框] ").append(((EditText) v).getHint()).append('\n');
        else if (v instanceof Button) sb.append("[按钮] ").append(((Button) v).getText()).append('\n');
        else if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(((TextView) v).getText()).append('\n');
    }
}
