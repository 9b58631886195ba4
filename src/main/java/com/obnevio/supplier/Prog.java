/*
 * Shows a non-cancelable dialog holding a text line and a horizontal progress bar from 0 to 100,
 * and lets any thread update it. show builds the dialog on the UI thread. set changes the bar and
 * text there, and stage and animateTo schedule set calls on a main-looper Handler. done raises the
 * closed flag, removes all pending scheduled updates and dismisses the dialog; updates already
 * queued check closed and do nothing.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 进度条弹窗：支持 自动分阶段(stage)、实时进度(set)、平滑动画(animateTo)。 */
public class Prog {
    private final Activity activity;
    private AlertDialog dlg; private ProgressBar bar; private TextView tv;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * cur holds the last non-negative percent given to set, and animateTo starts from it. closed
     * is volatile because caller threads write it and the UI thread reads it.
     */
    private int cur = 0; private volatile boolean closed = false;

    public Prog(Activity a) { this.activity = a; }

    public void show(final String title, final String msg, final boolean indeterminate) {
        // Resets the flag so an instance reused after done accepts updates again.
        closed = false;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                float d = activity.getResources().getDisplayMetrics().density;
                LinearLayout wrap = new LinearLayout(activity); wrap.setOrientation(LinearLayout.VERTICAL);
                wrap.setPadding((int)(18*d), (int)(14*d), (int)(18*d), (int)(4*d));
                tv = new TextView(activity); tv.setText(msg); tv.setTextSize(14);
                bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100); bar.setProgress(0); bar.setIndeterminate(indeterminate);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int)(14*d);
                wrap.addView(tv); wrap.addView(bar, lp);
                dlg = new AlertDialog.Builder(activity).setTitle(title).setView(wrap).setCancelable(false).create();
                dlg.show();
            } catch (Exception ignored) {}
        }});
    }

    public void set(final int pct, final String msg) {
        if (pct >= 0) cur = pct;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            if (closed) return;
            // A negative percent switches the bar to indeterminate and leaves cur unchanged; a
            // null msg keeps the current text.
            try { if (bar != null) { if (pct < 0) bar.setIndeterminate(true); else { if (bar.isIndeterminate()) bar.setIndeterminate(false); bar.setProgress(pct); } }
                  if (tv != null && msg != null) tv.setText(msg); } catch (Exception ignored) {}
        }});
    }

    /** 到第 delayMs 时切到「百分比+文字」 */
    public void stage(final int pct, long delayMs, final String msg) {
        // The delay counts from this call.
        handler.postDelayed(new Runnable() { @Override public void run() { if (!closed) set(pct, msg); } }, delayMs);
    }

    /** 从当前值平滑动画到 pct，durationMs 内走完 */
    public void animateTo(final int pct, long durationMs, final String msg) {
        // One step per 40 ms, with at least one step. For example, with cur 20, pct 80 and 400 ms
        // there are 10 steps, setting 26, 32, … 80 at 40, 80, … 400 ms. The start value is taken
        // when the call is made.
        final int from = cur; final int steps = Math.max(1, (int)(durationMs / 40));
        for (int i = 1; i <= steps; i++) {
            // The long cast keeps (pct - from) * i from overflowing.
            final int v = from + (int)((long)(pct - from) * i / steps);
            handler.postDelayed(new Runnable() { @Override public void run() { if (!closed) set(v, msg); } }, (long)i * durationMs / steps);
        }
    }

    public void done() {
        // Removing every callback drops all pending stage and animateTo updates.
        closed = true; handler.removeCallbacksAndMessages(null);
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            try { if (dlg != null) dlg.dismiss(); } catch (Exception ignored) {}
            // With the fields null, later set calls skip the bar and text.
            dlg = null; bar = null; tv = null;
        }});
    }
}
