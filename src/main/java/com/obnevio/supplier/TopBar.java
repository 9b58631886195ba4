/*
 * Puts a screen's title into its action bar as a custom view (a TextView), so the bar has a view
 * that callers can hang more behaviour on: MainActivity reads getActionBar().getCustomView() and
 * installs the long-press admin entry there. Screens call apply again on every step, so an
 * existing custom view is reused and only its text changes. Without an action bar nothing happens.
 */
package com.obnevio.supplier;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** 顶栏标题：用自定义视图显示，供长按等入口挂接。 */
public class TopBar {
    public static void apply(Activity a, String title) {
        ActionBar ab = a.getActionBar();
        if (ab == null) return;
        View cur = ab.getCustomView();
        TextView tv;
        if (cur instanceof TextView) tv = (TextView) cur; // 同一页多次调用：只换文字，不换视图（长按入口还在）
        else {
            tv = new TextView(ab.getThemedContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setTextColor(Color.WHITE);
            tv.setSingleLine(true);
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            ab.setCustomView(tv, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.START));
        }
        tv.setText(title == null ? "" : title);
        // 显示自定义视图，隐藏系统标题（否则标题出现两次）
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
    }
}
