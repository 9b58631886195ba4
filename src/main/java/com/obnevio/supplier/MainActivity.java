/*
 * Shows a distance-sorted list of suppliers around the device's position and lets the user filter
 * it by radius and keywords, open details, and reach a supplier's contact QR image or wechat ID.
 * Supplier data lands in the shared list `all` from a server query around the current fix, or from
 * a CSV in the app's external files directory, or from the bundled asset when no such file exists.
 * Every change of location, data, radius or search text ends in `refresh()`, which recomputes
 * distances, filters, sorts, rebuilds `rows` and notifies the list adapter. Network calls run one
 * at a time on the single-thread `pool` and hand results back through the main-thread handler
 * `ui`, so `all` and `rows` are only touched on the main thread. The file also parses coordinates
 * out of pasted map links or coordinate text, and appends them to the CSV.
 */
package com.obnevio.supplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Name of the preferences file holding token, last coordinates, invite code, referral
     * counters, cached names and search history. `confirmLogout` and `showMyInfo` open the same
     * file by this name rather than through `sp`.
     */
    private static final String PREF = "supplier_app";

    /**
     * Request code sent with the location permission request and matched again in
     * `onRequestPermissionsResult`.
     */
    private static final int REQ_LOC = 1001;

    // 半径档 km；最后一档=全部
    private static final double[] RADII_KM = {1, 3, 5, 10, 20, 50, 100000};
    /**
     * Parallel to `RADII_KM`: the spinner index selects both the label here and the kilometre
     * value there, so the two arrays must stay the same length and order; `refresh()` multiplies
     * the chosen value by 1000 to compare it with distances in metres.
     */
    private static final String[] RADII_TXT = {"1 km", "3 km", "5 km", "10 km", "20 km", "50 km", "全部"};

    private TextView tvStatus, tvSummary;
    private Spinner spRadius;
    private EditText etSearch;
    private ListView listView;

    /**
     * Master supplier list, replaced wholesale by `loadCsv()` or by a successful server fetch; the
     * server fetch swaps it only inside a `ui.post`, so readers on the main thread never see a
     * half-filled list.
     */
    private final List<Supplier> all = new ArrayList<>();
    /**
     * Flattened display list of header rows and supplier rows that the adapter reads directly;
     * only `refresh()` rebuilds it, and it must be followed by `notifyDataSetChanged()`.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Compared with `Supplier.companyId` in `getView`; the comparison also requires a value above
     * 0, so both -1 and 0 never mark a row as the user's own.
     */
    private int myCompanyId = -1; // 当前账号自己的公司（没有则 -1）

    private SharedPreferences sp;
    private String adTitle = "广告加盟 13800000000";
    private String adPhone = "13800000000";
    /**
     * NaN means no fix yet; `fetchFromServer` skips the network while either value is NaN, and
     * `refresh()` leaves all distances at -1 while `myLat` is NaN.
     */
    private double myLat = Double.NaN, myLng = Double.NaN;
    /**
     * Accuracy radius in metres of the last fix, or -1 when the fix carried none; the status line
     * shows "±N 米" only when it is above 0.
     */
    private float myAcc = -1;
    /**
     * True while a one-shot listener is registered, so repeated `startLocate` calls still apply
     * the quick last-known fix but do not register a second listener.
     */
    private boolean locating = false;
    /** That one-shot listener; `onDestroy` removes it when the screen goes before a live fix. */
    private LocationListener locListener;

    /**
     * `onCreate` already triggers the initial loads, so the first `onResume` only clears this
     * flag; later resumes reload account data and the server list.
     */
    private boolean firstResume = true;

    /**
     * One worker thread, so server calls run strictly one after another and their `ui.post`
     * results arrive in the order the calls were queued.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Label of whatever last filled `all` (external file, bundled data, server base, or a local
     * fallback reason); each load path overwrites it.
     */
    private String dataSource = "";
    /**
     * Set by `startLocate(saveOnFix)` and consumed by the first fix the listener receives; it is
     * passed back in after a permission prompt so the user's intent to save survives that round
     * trip.
     */
    private boolean saveLocOnFix = false;
    /**
     * Only ever set to true, in `saveMyLocation`; `refresh()` uses it to choose the wording of the
     * status line.
     */
    private boolean locJustSaved = false; // 状态行显示「已刷新定位」还是「已定位」

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called again in every `onResume`, before any server request that screen may start.
        Api.init(this);
        // 自动选服务器，选到后拉数据
        new Thread(new Runnable() { public void run() {
            // Runs off the main thread; `runOnUiThread` from a worker thread queues the runnable,
            // so the loads start only after `onCreate` has returned and the views below have been
            // found. The loads run whatever `autoPick` returns, unless the screen has been
            // destroyed meanwhile and its worker thread shut down.
            Api.autoPick(MainActivity.this); runOnUiThread(new Runnable() { public void run() { if (!isDestroyed()) { loadMyCompany(); fetchFromServer(); } } });
        }}).start();
        setContentView(R.layout.activity_main);

        TopBar.apply(this, "三五里");
        // 顶栏长按：管理员入口
        View bar = getActionBar() == null ? null : getActionBar().getCustomView();
        // The custom action bar view can be absent, in which case the long-press entry is simply
        // not installed; after the `askAdmin` callback the account data and server list are
        // reloaded.
        if (bar!=null){ bar.setLongClickable(true); bar.setOnLongClickListener(new View.OnLongClickListener(){ public boolean onLongClick(View v){ Api.askAdmin(MainActivity.this, new Runnable(){ public void run(){ loadMyCompany(); fetchFromServer(); } }); return true; }}); }
        tvStatus = findViewById(R.id.tvStatus);
        tvSummary = findViewById(R.id.tvSummary);
        spRadius = findViewById(R.id.spRadius);
        listView = findViewById(R.id.list);
        etSearch = findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action, not only "search", runs the search, and returning true consumes
            // the key so the IME does not add its own default handling.
            public boolean onEditorAction(TextView v, int a, KeyEvent e) { doSearch(); return true; }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doSearch(); }
        });
        findViewById(R.id.btnHist).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showHistory(); }
        });

        sp = getSharedPreferences(PREF, MODE_PRIVATE);
        try { // 启动先用上次定位，不用等定位
            // Coordinates are stored as strings; both must be non-empty, and a parse failure in
            // either leaves the field or fields not yet assigned at NaN.
            String la = sp.getString("my_lat",""), lo = sp.getString("my_lng","");
            if (la.length()>0 && lo.length()>0) { myLat = Double.parseDouble(la); myLng = Double.parseDouble(lo); }
        } catch (Exception ig) {}
        AdBar.attach(this);

        ArrayAdapter<String> ra = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RADII_TXT);
        ra.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRadius.setAdapter(ra);
        // Index 5 is "50 km"; the listener installed just below calls `refresh()` whenever the
        // spinner reports a selection.
        spRadius.setSelection(5); // 默认50km
        spRadius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { refresh(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });

        listView.setAdapter(new Adapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Header rows are disabled by the adapter's `isEnabled`, so clicks arrive only for
                // supplier rows; `onRowClick` checks for a null supplier as well.
                onRowClick(rows.get(pos));
            }
        });

        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            // The manual refresh passes true so that the next fix is offered for saving to the
            // user's company profile via `confirmSaveLoc`.
            public void onClick(View v) { startLocate(true); }
        });
        // 摘要区长按：重新加载数据
        tvSummary.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // `fetchFromServer` and `loadMyCompany` return at once and finish on the pool;
                // `refresh()` redraws immediately with the current data and is called again when
                // each result arrives.
                fetchFromServer(); loadMyCompany(); refresh();
                Toast.makeText(MainActivity.this, "已重新加载数据", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // The CSV fills `all` synchronously so the list has content before any fix; `startLocate`
        // may then apply a last-known location at once, which starts the first server fetch.
        loadCsv();
        startLocate();
        // 检查更新
        Updater.check(this, false);
    }

    protected void onResume() {
        super.onResume();
        Api.init(this);
        if (firstResume) { firstResume = false; }
        else { loadMyCompany(); fetchFromServer(); refresh(); } // 从资料/搜索回来重拉，删改立刻反映
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // 退出登录/重建时：撤掉还在等实时定位的监听；后台线程做完已排队的请求就结束
        if (locListener != null) try { ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locListener); } catch (Exception ig) {}
        pool.shutdown();
    }

    // ================= 数据读取 =================

    //应用专属外部存储里的 suppliers.csv（App 私有目录，不需要任何存储权限）
    private File extCsv() {
        // `getExternalFilesDir` returns null when shared storage is unavailable; every caller
        // treats a null result as "no external file".
        File d = getExternalFilesDir(null);
        if (d == null) return null;
        if (!d.exists()) d.mkdirs();
        return new File(d, "suppliers.csv");
    }

    //读本地 suppliers.csv：外部文件优先，没有就用内置数据
    private void loadCsv() {
        // Rows are collected in a local list and swapped into `all` at the end; if reading throws
        // midway, `all` is still replaced by the rows parsed before the failure, possibly none.
        List<Supplier> list = new ArrayList<Supplier>();
        InputStream in = null;
        try {
            File f = extCsv();
            // The external file wins only when it exists and is non-empty; an empty file falls
            // back to the bundled asset.
            if (f != null && f.exists() && f.length() > 0) {
                in = new FileInputStream(f);
                dataSource = "外部文件";
            } else {
                in = getAssets().open("suppliers.csv");
                dataSource = "内置数据";
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            boolean first = true;
            int fallbackNo = 0;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (first) {
                    first = false;
                    // Only the first non-empty line is tested; if it starts with "no" in any case
                    // it is dropped as a header, otherwise it is parsed as data.
                    if (line.toLowerCase(Locale.CHINA).startsWith("no")) continue; // 跳过表头
                }
                // Limit -1 keeps trailing empty fields, so "5,Name,,,,," still yields 7 columns.
                // Column order is no,name,craft,phone,lat,lng,addr; anything after the seventh
                // field, including text after an extra comma in the address, is ignored.
                String[] cols = line.split(",", -1);
                if (cols.length < 7) continue;
                Supplier s = new Supplier();
                fallbackNo++;
                // `fallbackNo` counts rows that passed the column check, so a third data row with
                // an unreadable number gets 3.
                try { s.no = Integer.parseInt(cols[0].trim()); } catch (Exception no) { s.no = fallbackNo; }
                s.name = cols[1].trim();
                s.craft = cols[2].trim();
                s.phone = cols[3].trim();
                s.addr = cols[6].trim();
                String latS = cols[4].trim(), lngS = cols[5].trim();
                if (latS.length() > 0 && lngS.length() > 0) {
                    try {
                        double la = Double.parseDouble(latS), lo = Double.parseDouble(lngS);
                        // A 0,0 pair counts as no coordinates, so the row stays "待定位" and is never
                        // distance-filtered.
                        if (la != 0 || lo != 0) { s.lat = la; s.lng = lo; s.hasCoord = true; }
                    } catch (Exception ig) {}
                }
                list.add(s);
            }
            br.close();
        } catch (Exception e) {
            Toast.makeText(this, "读取数据失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception ig) {
                }
        }
        all.clear();
        all.addAll(list);
    }

    //================= 服务器取数 =================

    // 拉自己的公司 id（列表里标「（我）」）以及推荐人数、搜索范围
    private void loadMyCompany() {
        // Without a stored token there is no account to query, and `myCompanyId` keeps its current
        // value.
        final String tk = sp.getString("token", "");
        if (tk.length() == 0) return;
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject jo = new JSONObject(Api.get("/api/me?token=" + tk));
                // Caches the referral count and search range (defaults 0 and 50) that `showInvite`
                // reads later; this happens even when the response has no company.
                sp.edit().putInt("ref_count", jo.optInt("ref_count", 0))
                        .putInt("max_km", jo.optInt("max_km", 50)).apply();
                JSONObject c = jo.optJSONObject("company");
                if (c == null) return;
                final int cid = c.optInt("id", -1);
                // The id is handed to the main thread and followed by `refresh()`, so the "（我）"
                // marker appears on the next redraw; a missing company or any error leaves the
                // previous id in place.
                ui.post(new Runnable() { public void run() { myCompanyId = cid; refresh(); } });
            } catch (Exception ig) {}
        }});
    }

    private void fetchFromServer() {
        // With no fix there is nothing to centre the query on, so the list stays on whatever `all`
        // holds and only the source label and display are updated.
        if (Double.isNaN(myLat) || Double.isNaN(myLng)) {
            dataSource = "本地文件（未定位）";
            refresh();
            return;
        }
        // The coordinates are copied before the task is queued, so a fix arriving while the
        // request is pending does not change this request.
        final double la = myLat, ln = myLng;
        // 服务器按大半径粗查；最终在 refresh() 里用本机定位计算距离和排序
        final int radius = 200000;
        pool.execute(new Runnable() {
            public void run() {
                try {
                    // `%f` under this locale writes six decimals with a dot; the keyword parameter
                    // is sent empty because keyword filtering happens locally in `refresh()`.
                    String url = String.format(Locale.CHINA, "/api/nearby?lat=%f&lng=%f&radius=%d&kw=", la, ln, radius);
                    JSONObject jo = new JSONObject(Api.get(url));
                    JSONArray arr = jo.optJSONArray("list");
                    final List<Supplier> fresh = new ArrayList<Supplier>();
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        Supplier s = new Supplier();
                        s.no = o.optInt("id");
                        s.name = o.optString("name", "");
                        s.craft = o.optString("crafts", "");
                        s.craftM = o.optString("craft_m", "");
                        s.addr = o.optString("addr", "");
                        s.phone = o.optString("phone", "");
                        s.nickname = o.optString("nickname", "");
                        s.intro = o.optString("intro", "");
                        s.contact = o.optString("contact", "");
                        s.wechat = o.optString("wechat", "");
                        s.qr = o.optString("qr_image", "");
                        s.photos = o.optString("photos", "");
                        s.photosThumb = o.optString("photos_thumb", "");
                        // Server rows use the same "id" for both `no` and `companyId`, so detail
                        // lookups and the "（我）" check use the server's company id.
                        s.companyId = o.optInt("id", 0);
                        // Coordinates count only when both keys are present and non-null;
                        // otherwise the row shows "待定位" and passes any radius.
                        if (!o.isNull("lat") && !o.isNull("lng")) {
                            s.lat = o.optDouble("lat");
                            s.lng = o.optDouble("lng");
                            s.hasCoord = true;
                        }
                        fresh.add(s);
                    }
                    ui.post(new Runnable() {
                        public void run() {
                            // The swap happens on the main thread, so `refresh()` and the adapter
                            // never observe a list being filled.
                            all.clear();
                            all.addAll(fresh);
                            dataSource = "服务器 " + Api.base();
                            refresh();
                        }
                    });
                } catch (final Exception e) {
                    // 拉不到服务器时降级读本地
                    ui.post(new Runnable() {
                        public void run() {
                            // On failure the CSV is read only when `all` is empty, so a previously
                            // fetched server list stays on screen.
                            if (all.isEmpty()) loadCsv();
                            dataSource = "本地文件（连不上服务器）";
                            refresh();
                            if (Api.isServerDown(e)) Api.showServerDown(MainActivity.this);
                        }
                    });
                }
            }
        });
    }

    // ================= 菜单 =================

    public boolean onCreateOptionsMenu(Menu m) {
        // Item ids (1, 2, 3, 5, 6) are what `onOptionsItemSelected` branches on; the third
        // argument of `add` only sets display order.
        m.add(0, 3, 0, "我的资料");
        m.add(0, 1, 1, "公司资料");
        m.add(0, 6, 2, "邀请朋友");
        String vn = ""; int vc = 0;
        // If package info cannot be read, the entry shows an empty name and build 0.
        try { PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0); vn = pi.versionName; vc = pi.versionCode; } catch (Exception ig) {}
        m.add(0, 5, 3, "版本 "+vn+"（build "+vc+"）").setEnabled(false); // 纯展示
        m.add(0, 2, 4, "退出");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem it) {
        int id = it.getItemId();
        if (id == 1) {
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("section", "factory"); // 直接进"公司资料"编辑
            startActivity(i);
            return true;
        } else if (id == 3) {
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("section", "contact"); // 跳到"联系人"区域
            startActivity(i);
            return true;
        } else if (id == 6) {
            openInvite();
            return true;
        } else if (id == 2) {
            confirmLogout();
            return true;
        }
        return super.onOptionsItemSelected(it);
    }

    private void showServerSetting() {
        // 复用 Api 的内置弹窗
        Api.showServerDialog(this, new Runnable() { public void run() { loadMyCompany(); fetchFromServer(); } });
    }

    private void showSettings() {
        // The click handler maps choices by position, so reordering this array requires reordering
        // the branches below.
        String[] items = {"我的公司资料","编辑我的资料","我的推荐码（邀请朋友）","重新定位","关于","退出登录"};
        new AlertDialog.Builder(this).setTitle("设置").setItems(items,
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    if (w==0) showMyCompany();
                    else if (w==1) startActivity(new Intent(MainActivity.this, ProfileActivity.class)); // 全量编辑
                    else if (w==2) showInvite();
                    else if (w==3) startLocate();
                    else if (w==4) showMyInfo();
                    else if (w==5) confirmLogout();
                }}).setNegativeButton("关闭", null).show();
    }

    private void openInvite() {
        final String tk = sp.getString("token", "");
        String cached = sp.getString("invite", "");
        // A network lookup happens only when no code is cached and a token exists; otherwise the
        // cached value, possibly empty, is used directly.
        if (cached.length() <= 0 && tk.length() != 0) {
            new Thread(new Runnable() { public void run() {
                String code = "";
                try {
                    JSONObject jo = new JSONObject(Api.get("/api/me?token=" + tk));
                    if (jo.optBoolean("ok")) {
                        JSONObject c = jo.optJSONObject("company");
                        if (c != null) code = c.optString("ref_code", "");
                    }
                } catch (Exception ig) {}
                // The code is trimmed and upper-cased; it is cached only when non-empty, so a
                // failed lookup is retried on the next call instead of caching "".
                code = code == null ? "" : code.trim().toUpperCase();
                if (code.length() > 0) sp.edit().putString("invite", code).apply();
                final String finalCode = code;
                runOnUiThread(new Runnable() { public void run() { openInviteUrl(finalCode); } });
            } }).start();
            return;
        }
        openInviteUrl(cached);
    }

    private void openInviteUrl(String code) {
        String base = "https://app.example/invite";
        // An empty code opens the base address with no query, so the invite page still opens
        // without a referral.
        String url = base + (code.length() > 0 ? "?ref=" + code : "");
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browser is launched as a new task; a missing browser surfaces as the toast in
            // the catch block.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "打不开浏览器：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showInvite() {
        String code = sp.getString("invite", "");
        int cnt = sp.getInt("ref_count", 0), km = sp.getInt("max_km", 50);
        // Values come only from preferences, last written by `loadMyCompany` and `showMyCompany`,
        // so they can be stale until one of those runs.
        String body = code.length() == 0 ? "还没有推荐码，请先在「编辑我的资料」里保存一次资料。"
                : "我的推荐码：" + code + "\n" + "已推荐 " + cnt + " 人 · 搜索范围 " + km + " 公里"
                + "\n\n朋友注册时填它，就记在你名下；每推荐 1 人，搜索范围 +1 公里。";
        new AlertDialog.Builder(this).setTitle("我的推荐码").setMessage(body).setPositiveButton("知道了", null).show();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this).setTitle("退出")
                .setMessage("本机记住的账号会保留，点「登录」即可回来。")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // Only the token is blanked; the other stored keys remain, and this screen is
                    // finished so back does not return to it.
                    getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("token", "").apply();
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.putExtra("fromLogout", true);
                    startActivity(i);
                    finish();
                }}).setNegativeButton("取消", null).show();
    }

    // ================= 操作 =================

    private void doSearch() {
        String kwRaw = etSearch.getText().toString().trim();
        // Only non-empty terms go into history; clearing the box and searching just redraws.
        if (kwRaw.length() > 0) histAdd(kwRaw); // 记到搜索历史（最新一条置顶，最多5条）
        try { // 收键盘，别挡住列表
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        } catch (Exception ig) {}
        refresh();
        // The local redraw comes first so filtering feels instant; the server reload then replaces
        // `all` and redraws again.
        fetchFromServer(); // 搜索时顺便拉最新数据（删改/新增立刻反映）
    }

    //搜索历史：本地最近 5 条，最新置顶
    private ArrayList<String> histLoad() {
        ArrayList<String> list = new ArrayList<String>();
        String s = sp.getString("search_hist", "");
        // History is one newline-separated string; blank entries are dropped on read.
        if (s.length() > 0) for (String it : s.split("\n")) { it = it.trim(); if (it.length() > 0) list.add(it); }
        return list;
    }
    private void histSave(ArrayList<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String it : list) { if (sb.length() > 0) sb.append("\n"); sb.append(it); }
        sp.edit().putString("search_hist", sb.toString()).apply();
    }
    private void histAdd(String kw) {
        // Worked example: with history ["截齿1","斗齿"], searching "截齿" returns at the first loop
        // because "截齿1" starts with it. With history ["截","截齿"], searching "截齿1" removes both,
        // giving ["截齿1"]. Searching an exact existing term skips the first loop, the second loop
        // removes it, and it is re-added at the top.
        kw = kw.trim(); if (kw.length() == 0) return;
        ArrayList<String> list = histLoad();
        // 历史里已有以它开头的更长词（如已有"截齿1"，再搜"截齿"）：不动（更残的词不重复记）。
        for (String h : list) { if (!h.equals(kw) && h.startsWith(kw)) return; }
        // 否则现输（更完整的写法）吃掉它继承的老词（同前缀更残的）：不留"截"、"截齿"，只留"截齿1"。
        for (int i = list.size()-1; i >= 0; i--) if (kw.startsWith(list.get(i))) list.remove(i);
        // Newest first, then trimmed to five entries from the end.
        list.add(0, kw);
        while (list.size() > 5) list.remove(list.size()-1);
        histSave(list);
    }
    private void showHistory() {
        final ArrayList<String> list = histLoad();
        String cur = etSearch.getText().toString().trim();
        final ArrayList<String> items = new ArrayList<String>();
        // `kinds` runs parallel to `items`, so the clicked index tells whether it was the clear
        // action or a history term.
        final ArrayList<Integer> kinds = new ArrayList<Integer>(); // 0=清空 1=历史项
        if (cur.length() > 0) { items.add("清空搜索框"); kinds.add(0); }
        for (String s : list) { items.add(s); kinds.add(1); }
        if (items.isEmpty()) { Toast.makeText(this, "还没有搜索记录", Toast.LENGTH_SHORT).show(); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("搜索历史（最近 " + list.size() + "/5 条）")
            .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                // Clearing the box redraws the full list without a server reload; picking a term
                // puts the cursor at its end and runs a full search, which also moves that term to
                // the top of history.
                if (kinds.get(w) == 0) { etSearch.setText(""); refresh(); }
                else { etSearch.setText(items.get(w)); etSearch.setSelection(etSearch.getText().length()); doSearch(); }
            }}).setNegativeButton("关闭", null);
        // The clear-history button appears only when stored history exists; the clear-box item can
        // still show alone when the box has text.
        if (!list.isEmpty()) b.setNeutralButton("清空历史", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { histSave(new ArrayList<String>()); Toast.makeText(MainActivity.this, "已清空搜索历史", Toast.LENGTH_SHORT).show(); } });
        b.show();
    }

    private void showMyCompany() {
        final String tk = sp.getString("token", "");
        // Without a token the server cannot identify the company, so the call stops before any
        // request.
        if (tk.length() == 0) { Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return; }
        Toast.makeText(this, "读取公司资料…", Toast.LENGTH_SHORT).show();
        pool.execute(new Runnable() { public void run() {
            JSONObject c = null, u = null; JSONArray machines = null; boolean down = false;
            try {
                JSONObject jo = new JSONObject(Api.get("/api/me?token=" + tk));
                if (jo.optBoolean("ok")) {
                    c = jo.optJSONObject("company");
                    u = jo.optJSONObject("user");
                    machines = jo.optJSONArray("machines");
                }
            } catch (Exception e) { down = Api.isServerDown(e); }
            final JSONObject fc = c, fu = u; final boolean fdown = down; final JSONArray fm = machines;
            ui.post(new Runnable() { public void run() {
                // A null company covers a response without "ok", a response without a company, and
                // errors not classed as server-down; all of these lead to the prompt to fill in
                // the profile.
                if (fc == null) { if(fdown) Api.showServerDown(MainActivity.this); else
                    new AlertDialog.Builder(MainActivity.this).setTitle("公司资料")
                        .setMessage("你还没有填写公司资料。\n\n点「去填写」，填好公司名称、联系人、设备列表、定位后保存，别人就能搜到你。")
                        .setPositiveButton("去填写", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int ww) {
                            startActivity(new Intent(MainActivity.this, ProfileActivity.class)); }})
                        .setNegativeButton("关闭", null).show();
                    return;
                }
                Supplier s = new Supplier();
                // `no` of -1 keeps this synthetic entry distinct from list rows; `companyId`
                // carries the real id.
                s.no = -1; s.companyId = fc.optInt("id",-1); // 用真实 company_id 标识自己的公司
                s.name = fc.optString("name",""); s.nickname = fc.optString("nickname","");
                s.intro = fc.optString("intro",""); s.contact = fc.optString("contact","");
                s.phone = fc.optString("phone",""); s.addr = fc.optString("addr","");
                s.craft = fc.optString("crafts",""); s.craftM = fc.optString("craft_m","");
                s.wechat = fc.optString("wechat",""); s.qr = fc.optString("qr_image","");
                s.photos = fc.optString("photos",""); s.photosThumb = fc.optString("photos_thumb","");
                s.hasCoord = false; // hasCoord=false → 弹窗不显示距离
                // 写缓存让「我的」等处即时显示公司
                String ic = fc.optString("ref_code",""); SharedPreferences.Editor ed = sp.edit();
                if (ic.length()>0) ed.putString("invite", ic);
                if (s.name.length()>0) ed.putString("shop_name", s.name);
                if (fu != null) { String nn = fu.optString("nickname",""); if (nn.length()>0) ed.putString("nickname", nn); }
                ed.apply();
                // Passing true shows the referral code and puts an edit button in place of the
                // contact button.
                detailDialog(s, fc, fm, true);
            }});
        }});
    }

    private void showMyInfo() {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        String ph = sp.getString("phone", ""), sn = sp.getString("shop_name", ""), ic = sp.getString("invite", "");
        new AlertDialog.Builder(this).setTitle("我的")
                .setMessage("工厂：" + (sn.length() == 0 ? "（未填）" : sn) + "\n手机号：" + ph + (ic.length()!=0 ? "\n我的推荐码："+ic : ""))
                .setPositiveButton("知道了", null).show();
    }

    // ================= 定位 =================

    private void startLocate() { startLocate(false); }

    private void startLocate(boolean saveOnFix) {
        saveLocOnFix = saveOnFix;
        // Only fine location is checked; without it both permissions are requested and this call
        // ends, and `onRequestPermissionsResult` calls back in with `saveLocOnFix`.
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"}, REQ_LOC);
            return;
        }
        final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without a location service the status line says so and no listener is set.
        if (lm == null) { tvStatus.setText("定位服务不可用"); return; }

        // 先用已有的最近位置秒出，再监听实时刷新
        Location best = null;
        try {
            // The newest last-known fix across enabled providers, by `getTime()`, is applied at
            // once so distances show before a live fix; that also starts a server fetch.
            for (String prov : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(prov);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ig) {}
        if (best != null) applyLocation(best);

        // When a listener is already pending, the new `saveLocOnFix` value is still stored above
        // and will be honoured by that pending listener.
        if (locating) return;
        locating = true;
        // The satellite callback only redraws, so the status line picks up fresh `Sat.summary()`
        // text.
        Sat.watch(this, new Runnable() { public void run() { refresh(); } }); // 启动卫星信息采集

        tvStatus.setText("正在定位…（首次可能要十几秒）");
        // One listener is registered on both providers; whichever fixes first is applied, and
        // `removeUpdates(this)` cancels both registrations, so each call yields a single live fix.
        final LocationListener ll = locListener = new LocationListener() {
            public void onLocationChanged(Location l) {
                applyLocation(l);
                try { lm.removeUpdates(this); } catch (Exception ig) {}
                locating = false;
                // The flag is cleared before asking so a second fix cannot reopen the prompt; the
                // user confirms before the profile is overwritten.
                if (saveLocOnFix) { saveLocOnFix = false; confirmSaveLoc(); } // 先问再存，不静默覆盖
            }
            public void onStatusChanged(String p, int s, Bundle b) {}
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
        };
        boolean any = false;
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Zero minimum time and distance ask for the first fix as soon as the provider has
                // one.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
                any = true;
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
                any = true;
            }
        } catch (SecurityException ig) {}
        // With no enabled provider the guard is released, so a later refresh can try again.
        if (!any) { locating = false; tvStatus.setText("手机定位开关未打开，无法计算距离"); }
    }

    private void applyLocation(Location l) {
        myLat = l.getLatitude(); myLng = l.getLongitude();
        myAcc = l.hasAccuracy() ? l.getAccuracy() : -1;
        // Stored as strings under "my_lat"/"my_lng", the same keys `onCreate` reads back on the
        // next start.
        try { sp.edit().putString("my_lat", String.valueOf(myLat)).putString("my_lng", String.valueOf(myLng)).apply(); } catch (Exception ig) {} // 各页启动即用
        refresh();
        // Every applied fix triggers a fetch, so a quick last-known fix followed by a live fix
        // results in two server queries.
        fetchFromServer(); // 定位后按新位置拉一次服务器
    }

    //拿到定位后逆编码出地址 → 弹框确认;若无地址则让输入; 确认/输入后一起保存
    private void confirmSaveLoc() {
        if (Double.isNaN(myLat)) return;
        // The fix is copied so the address lookup and prompt refer to the same position even if
        // `myLat` changes while they run.
        final double la = myLat, ln = myLng; final float acc = myAcc;
        tvStatus.setText("已取到位置，正在识别地名…");
        Geo.reverse(this, la, ln, new Geo.Cb() {
            public void onAddr(String formatted, String provinceCity) {
                // Redraws so the status line replaces the "识别地名" text set above.
                refresh(); // 恢复状态行
                String addr = formatted == null ? "" : formatted.trim();
                String hint = addr.length() == 0
                    ? "没识别出地名；想保留原来的公司地址就点「取消」，也可以在这里自己填。"
                    : "确认后会把定位和这个地址一起存到你公司资料里。";
                // The first Runnable given to `Geo.askConfirm` restarts locating with saving
                // armed; the `Geo.Ok` callback receives an address string that is passed to
                // `saveMyLocation`.
                Geo.askConfirm(MainActivity.this, la, ln, acc, addr, hint, new Runnable() {
                    public void run() { startLocate(true); }
                }, new Geo.Ok() {
                    public void onOk(final String finalAddr) { saveMyLocation(finalAddr); }
                });
            }
        });
    }

    // 把定位（loc_src=locate）和地址存到自己的公司资料
    private void saveMyLocation(String finalAddr) {
        // Coordinates are read again from the fields here, not from the values captured in
        // `confirmSaveLoc`.
        if (Double.isNaN(myLat)) return;
        final String tk = sp.getString("token", "");
        final double la = myLat, ln = myLng; final String addr = finalAddr == null ? "" : finalAddr.trim();
        // Set before the login check, so the status line says "已刷新定位" even when nothing is sent to
        // the server.
        locJustSaved = true; // 状态行改为「已刷新定位」
        refresh(); // 立即讓頂部換成新提示，避免用戶覺得沒反應
        if (tk.length() == 0) {
            Toast.makeText(this, "已刷新定位（未登录，未保存到线上）", Toast.LENGTH_LONG).show();
            return;
        }
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject body = new JSONObject();
                body.put("token", tk); body.put("lat", la); body.put("lng", ln); body.put("loc_src", "locate");
                // The address is included only when non-empty; the marker "loc_src"="locate" is
                // always sent with the coordinates.
                if (addr.length() > 0) body.put("addr", addr);
                JSONObject jo = new JSONObject(Api.post("/api/profile", body.toString()));
                final boolean ok = jo.optBoolean("ok"); final String msg = jo.optString("msg", "");
                ui.post(new Runnable() { public void run() {
                    // A response without "ok" still says the location was refreshed and shows the
                    // server's "msg" as the reason it was not saved.
                    Toast.makeText(MainActivity.this, ok ? "已刷新定位，附近采购方按距离就能搜到你" : ("已刷新定位（未保存："+msg+"）"), Toast.LENGTH_LONG).show();
                }});
            } catch (final Exception e) {
                ui.post(new Runnable() { public void run() {
                    if (Api.isServerDown(e)) Api.showServerDown(MainActivity.this);
                    else Toast.makeText(MainActivity.this, "已刷新定位（保存失败："+e.getMessage()+"）", Toast.LENGTH_LONG).show();
                }});
            }
        }});
    }

    // ================= 列表 =================

    static class Supplier {
        /**
         * Shown as the row number and used as the lookup id when `companyId` is 0, which is the
         * case for CSV rows; for server rows it equals `companyId`.
         */
        int no;            // 服务器 id / CSV 序号
        int companyId;     // 后端公司 id（/api/company?id 用）
        String name = "";
        String craft = ""; // 服务器接单标签(crafts)/CSV工种
        String phone = "";
        double lat, lng;
        boolean hasCoord;
        String addr = "";
        /**
         * Reset to -1 at the start of every `refresh()`; it stays -1 when the row has no
         * coordinates or there is no fix.
         */
        double distM = -1; // 到当前位置的距离（米）
        String craftM = ""; // 服务器 craft_m（备用）
        String nickname = "", intro = "", contact = "";
        String wechat = "", qr = ""; // 微信号 / 二维码图URL
        String photos = "", photosThumb = ""; // 工厂图原图 / 缩略图
        /**
         * Example: `no` 12 gives "no12".
         */
        String key() { return "no" + no; }
    }

    /**
     * `header()` and `item()` each set exactly one field, so `isHeader()` alone decides which
     * layout the adapter inflates.
     */
    static class Row {
        String header;       // 非空=分组标题行
        Supplier supplier;   // 非空=供应商行
        boolean isHeader() { return header != null; }
    }

    /**
     * Great-circle distance in metres on a sphere of mean Earth radius; `min(1, …)` keeps rounding
     * from pushing the `asin` argument above 1. Example: two points 1° of latitude apart give
     * about 6371000 × π/180 ≈ 111195 m.
     */
    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Examples: -1 gives "--", 850.4 gives "850 m", 1234 gives "1.23 km".
     */
    private static String fmtDist(double m) {
        if (m < 0) return "--";
        if (m < 1000) return Math.round(m) + " m";
        return String.format(Locale.CHINA, "%.2f km", m / 1000);
    }

    // ---------- 从地图链接/坐标文本里识别坐标，并区分 GPS/高德/百度 ----------

    static class Parsed {
        /**
         * Holds coordinates as parsed, in the system named by `crs`; conversion happens later in
         * `confirmAdd` via `toWgs84`.
         */
        double lat, lng;
        String name = "";
        String addr = "";
        String src = "";   // 坐标来源说明（用于提示）
        int crs = 1;       // 坐标系：0=WGS84(GPS) 1=GCJ-02(高德/腾讯) 2=BD-09(百度)
        /**
         * When true, the confirm dialog offers an extra button that saves the numbers unconverted.
         */
        boolean rawOnly = false; // 仅识别到一串坐标,需用户确认采用哪种坐标系
    }

    /**
     * Captures longitude first, then latitude.
     */
    private static final String P_AMAP = "position=([0-9.]+),([0-9.]+)";
    /**
     * Captures pointx as longitude and pointy as latitude, allowing any non-digit text between
     * them.
     */
    private static final String P_TENCENT = "pointx=([0-9.]+)[^0-9]+pointy=([0-9.]+)";
    /**
     * Captures latitude first, then longitude, and marks the result as `crs` 2.
     */
    private static final String P_BAIDU = "location=([0-9.]+),([0-9.]+)";
    /**
     * Two decimals of up to 3 integer digits and at least 4 fractional digits, separated by an
     * ASCII or full-width comma; which one is latitude is decided later by range.
     */
    private static final String P_LL = "([0-9]{1,3}\\.[0-9]{4,})\\s*[,，]\\s*([0-9]{1,3}\\.[0-9]{4,})";

    /**
     * The patterns are tried in a fixed order and the first that yields a latitude wins, so a text
     * containing both a `P_AMAP` and a `P_BAIDU` match is read with the `P_AMAP` order and `crs`
     * 1.
     */
    private Parsed parseLocation(String raw) {
        if (raw == null) return null;
        // Newlines become spaces so a link split over lines can still match; `raw` keeps its line
        // breaks for `guessName`.
        String t = raw.replace("\n", " ").trim();
        Parsed r = null;
        double lat = Double.NaN, lng = Double.NaN;
        int crs = 1; String src = ""; boolean rawOnly = false;

        try {
            // 1) 高德 position=lng,lat
            Matcher m = Pattern.compile(P_AMAP).matcher(t);
            if (m.find()) { lng = Double.parseDouble(m.group(1)); lat = Double.parseDouble(m.group(2)); crs = 1; src = "高德分享链接"; }
            // 2) 腾讯/微信 pointx,pointy
            if (Double.isNaN(lat)) {
                m = Pattern.compile(P_TENCENT).matcher(t);
                if (m.find()) { lng = Double.parseDouble(m.group(1)); lat = Double.parseDouble(m.group(2)); crs = 1; src = "腾讯/微信分享链接"; }
            }
            // 3) 百度 location=lat,lng
            if (Double.isNaN(lat)) {
                m = Pattern.compile(P_BAIDU).matcher(t);
                if (m.find()) { lat = Double.parseDouble(m.group(1)); lng = Double.parseDouble(m.group(2)); crs = 2; src = "百度分享链接"; }
            }
            // 4) 任意 "a,b" 小数（纯坐标文本，默认高德/腾讯坐标系）；按中国大陆范围（经度73~136、纬度3~54）判断哪个是经度
            if (Double.isNaN(lat)) {
                m = Pattern.compile(P_LL).matcher(t);
                while (m.find()) {
                    double x = Double.parseDouble(m.group(1));
                    double y = Double.parseDouble(m.group(2));
                    // The two ranges do not overlap, so at most one branch matches. Example:
                    // "120.1234, 30.5678" takes the first branch (lng 120.1234, lat 30.5678);
                    // "30.5678,120.1234" takes the second. A pair fitting neither range is skipped
                    // and the next match is tried.
                    if (x >= 73 && x <= 136 && y >= 3 && y <= 54) { lng = x; lat = y; rawOnly = true; break; }
                    if (y >= 73 && y <= 136 && x >= 3 && x <= 54) { lat = x; lng = y; rawOnly = true; break; }
                }
                if (rawOnly) src = "纯坐标文本";
            }
        } catch (Exception e) {
            // `[0-9.]+` can capture "1.2.3", which fails to parse; the whole parse then returns
            // null even if a later pattern would have matched.
            return null; // 任一步解析出错就算没识别出
        }

        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            r = new Parsed();
            r.lat = lat; r.lng = lng; r.crs = crs; r.src = src;
            r.rawOnly = rawOnly;
            // 顺便捞一点名字/地址(腾讯分享常带)
            try { Matcher mn = Pattern.compile(P_NAME).matcher(t); if (mn.find()) r.name = urlDecode(mn.group(1)); } catch (Exception ig) {}
            try { Matcher ma = Pattern.compile(P_ADDR).matcher(t); if (ma.find()) r.addr = urlDecode(ma.group(1)); } catch (Exception ig) {}
            if (r.name.length() == 0) r.name = guessName(raw);
        }
        return r;
    }

    private static final String P_NAME = "(?:name|title|poiname|label)=([^&\\s]+)";
    private static final String P_ADDR = "(?:address|addr)=([^&\\s]+)";

    /**
     * `+` decodes to a space; a malformed percent sequence falls back to the trimmed input, and
     * null gives "".
     */
    private static String urlDecode(String s) {
        try { return URLDecoder.decode(s, "UTF-8").trim(); } catch (Exception e) { return s == null ? "" : s.trim(); }
    }

    // 把解析出的坐标按 crs 换成 GPS WGS84（存储用 WGS84）
    private static double[] toWgs84(double lat, double lng, int crs) {
        if (crs == 2) return Coord.bd2wgs(lat, lng);
        if (crs == 1) return Coord.gcj2wgs(lat, lng);
        return new double[] { lat, lng };
    }

    // 从一段文本里猜一个名字（取像名称的一行：含汉字、不像地址或号码）
    private static String guessName(String t) {
        if (t == null) return "";
        String[] lines = t.split("[\\r\\n]+");
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i].trim();
            if (s.length() < 2 || s.length() > 30) continue;
            if (s.toLowerCase(Locale.CHINA).startsWith("http")) continue;
            if (!s.matches(".*[\\u4e00-\\u9fa5].*")) continue;       // 要含汉字（排除全数字行）
            if (s.indexOf("省") >= 0 && s.indexOf("市") >= 0) continue; // 过滤纯地址
            if (s.matches(".*[0-9]{3,}.*")) continue;                // 含电话号码/长数字的不要
            return s;
        }
        return "";
    }

    // ---------- 从剪贴板粘贴坐标，加一条供应商 ----------

    //列表里最大 no + 1
    private int nextNo() {
        // Empty list gives 1; zero and negative numbers never raise the maximum.
        int m = 0;
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).no > m)
                m = all.get(i).no;
        m++;
        return m;
    }

    //从剪贴板导入定位，确认后写进应用的 suppliers.csv（外部文件私有目录），下次打开仍在
    private void importFromClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null || cm.getPrimaryClip() == null || cm.getPrimaryClip().getItemCount() == 0) {
            Toast.makeText(this, "剪贴板是空的，先把微信里的定位复制下来", Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first clip item is read, coerced to text so URIs and styled text also work.
        final String raw = cm.getPrimaryClip().getItemAt(0).coerceToText(this).toString();
        final Prog pg = new Prog(this);
        pg.show("导入定位", "正在读取剪贴板…", false);
        pg.set(10, "1/4 正在读取剪贴板…");
        pg.stage(30, 200, "2/4 正在识别坐标…");
        // Parsing runs on the main thread after 300 ms; the later delays only pace the progress
        // dialog and do not wait for any work.
        ui.postDelayed(new Runnable(){ public void run(){
            final Parsed p = parseLocation(raw);
            if (p != null) {
                pg.set(65, "3/4 正在换算坐标（高德/百度 → GPS）…");
                ui.postDelayed(new Runnable(){ public void run(){
                    pg.set(100, "4/4 识别完成"); ui.postDelayed(new Runnable(){ public void run(){ pg.done(); confirmAdd(p, raw); }}, 300);
                }}, 320);
                return;
            }
            // 本地没识别出 -> 把链接交给服务器解析
            String url = findUrl(raw);
            // On a local miss the first link is handed to the server with the same progress
            // dialog; text without a link fails straight away.
            if (url != null) resolveRemote(url, raw, pg);
            else { pg.done(); showImportFail(raw, ""); }
        }}, 300);
    }

    private static String findUrl(String s) {
        if (s == null) return null;
        // Takes the first http or https link, ending at whitespace, a quote or an angle bracket.
        Matcher m = Pattern.compile("https?://[^\\s\"'<>]+").matcher(s);
        return m.find() ? m.group() : null;
    }

    private void showImportFail(String raw, String msg) {
        // Long clipboard text is cut to 400 characters plus an ellipsis so the dialog stays
        // readable.
        String show = raw.length() > 400 ? raw.substring(0, 400) + "…" : raw;
        new AlertDialog.Builder(this).setTitle("没识别出坐标")
            .setMessage((msg.length() > 0 ? msg + "\n\n" : "") + "内容：\n" + show
                + "\n\n支持：高德/腾讯/百度地图的分享链接（含短链）、「纬度,经度」文本。")
            .setPositiveButton("知道了", null).show();
    }

    // 地图链接 -> 服务器跟随跳转取坐标(网络在后台线程做)
    private void resolveRemote(final String url, final String raw) { resolveRemote(url, raw, null); }
    private void resolveRemote(final String url, final String raw, Prog prog) {
        // Reuses the caller's progress dialog when given one, and creates and shows its own only
        // when called without one.
        final Prog pg = prog != null ? prog : new Prog(this);
        if (prog == null) pg.show("导入定位", "正在解析地图链接…", false);
        pg.set(45, "2/4 正在跟随地图链接跳转…");
        pg.stage(60, 800, "2/4 正在跟随地图链接跳转…（短链要跳几次）");
        pg.stage(72, 2000, "3/4 正在提取坐标…");
        pg.stage(80, 3500, "3/4 正在提取坐标…（忙时约 2~5 秒）");
        pool.execute(new Runnable() { public void run() {
            try {
                // The link is percent-encoded as a single query value so its own `?` and `&` stay
                // inside the parameter.
                String resp = Api.get("/api/resolve?u=" + Uri.encode(url));
                JSONObject jo = new JSONObject(resp);
                if (jo.optBoolean("ok") && !jo.isNull("lat")) {
                    final Parsed p = new Parsed();
                    p.lat = jo.optDouble("lat"); p.lng = jo.optDouble("lng");
                    String crs = jo.optString("crs", "gcj");
                    // "bd" maps to 2 and "wgs" to 0; anything else, including a missing field, is
                    // treated as `crs` 1.
                    p.crs = "bd".equals(crs) ? 2 : ("wgs".equals(crs) ? 0 : 1);
                    p.src = jo.optString("src", "地图链接");
                    p.name = jo.optString("title", ""); p.addr = jo.optString("addr", "");
                    // A title from the server wins; otherwise a name is guessed from the original
                    // clipboard text.
                    if (p.name.length() == 0) p.name = MainActivity.guessName(raw);
                    runOnUiThread(new Runnable(){ public void run(){
                        pg.set(90, "3/4 已取到坐标，正在换算坐标系…");
                        ui.postDelayed(new Runnable(){ public void run(){
                            pg.set(100, "4/4 解析完成"); ui.postDelayed(new Runnable(){ public void run(){ pg.done(); confirmAdd(p, raw); }}, 300);
                        }}, 300);
                    }});
                } else {
                    // Without a server message the failure dialog says the link had no
                    // coordinates.
                    final String msg = jo.optString("msg", "链接里没有坐标");
                    runOnUiThread(new Runnable(){ public void run(){ pg.done(); showImportFail(raw, msg); }});
                }
            } catch (final Exception e) {
                runOnUiThread(new Runnable(){ public void run(){ pg.done(); showImportFail(raw, "解析失败："+e.getMessage()); }});
            }
        }});
    }

    private void confirmAdd(final Parsed p, final String raw) {
        // Conversion is done before the dialog so it can show the converted values, while the
        // title shows the numbers as parsed.
        final double[] w = toWgs84(p.lat, p.lng, p.crs);
        final EditText et = new EditText(this);
        et.setHint("供应商名称（备注名）");
        // Without a parsed name the field is pre-filled with "供应商" plus the next free number.
        et.setText(p.name.length() > 0 ? p.name : ("供应商" + nextNo()));
        StringBuilder msg = new StringBuilder();
        if (p.crs == 1 || p.crs == 2) {
            msg.append("来源：").append(p.src.length() > 0 ? p.src : "地图坐标")
               .append(p.crs == 2 ? "（百度坐标）" : "（高德/腾讯火星坐标）")
               .append("\n已换算成 GPS 坐标：")
               .append(String.format(Locale.CHINA, "%.6f, %.6f", w[0], w[1]));
        } else {
            msg.append("来源：").append(p.src.length() > 0 ? p.src : "坐标").append("（按 GPS 直接使用）");
        }
        if (p.rawOnly) msg.append("\n提示：这只是一串坐标，默认按「高德/腾讯坐标」换算；如果是手机 GPS 原始坐标，请点「按GPS保存」。");
        AlertDialog.Builder ab = new AlertDialog.Builder(this)
            .setTitle(String.format(Locale.CHINA, "已识别 %.5f, %.5f", p.lat, p.lng))
            .setMessage(msg.toString()).setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w0) {
                // The default save always uses the converted pair, including for bare coordinate
                // text, which is treated as `crs` 1.
                saveParsed(p, w[0], w[1], et.getText().toString().trim(), true); } })
            .setNegativeButton("取消", null);
        if (p.rawOnly) {
            ab.setNeutralButton("按GPS保存", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w0) {
                // Saves the numbers as parsed, with no conversion, for bare coordinates that
                // already came from a device GPS.
                saveParsed(p, p.lat, p.lng, et.getText().toString().trim(), false); } });
        }
        ab.show();
    }

    /**
     * New rows get the next free number and no craft or phone; an empty name falls back to "供应商"
     * plus that number.
     */
    private void saveParsed(Parsed p, double lat, double lng, String name, boolean converted) {
        Supplier s = new Supplier();
        s.no = nextNo();
        s.name = name.length() > 0 ? name : ("供应商" + s.no);
        s.lat = lat; s.lng = lng; s.hasCoord = true;
        s.addr = p.addr;
        if (appendSupplier(s)) {
            Toast.makeText(this, (converted ? "已添加（坐标已换算）：" : "已添加：") + s.name, Toast.LENGTH_SHORT).show();
        }
    }

    //把全部供应商写回 suppliers.csv（外部目录），供 append 用
    private boolean saveAll() {
        try {
            File f = extCsv();
            if (f == null) return false;
            StringBuilder sb = new StringBuilder();
            sb.append("no,name,craft,phone,lat,lng,addr\n");
            for (int i = 0; i < all.size(); i++) {
                Supplier s = all.get(i);
                sb.append(s.no).append(",")
                  .append(s.name.replace(",", "，")).append(",")
                  .append(s.craft.replace(",", "，")).append(",")
                  .append(s.phone.replace(",", " ")).append(",")
                  .append(s.hasCoord ? String.valueOf(s.lat) : "").append(",")
                  .append(s.hasCoord ? String.valueOf(s.lng) : "").append(",")
                  .append(s.addr.replace("\n", " ").replace(",", "，")).append("\n");
            }
            // The file is rewritten from scratch each time; an exception is reported by toast and
            // returns false.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    //追加一条并立即持久化(保存失败则不加入、不闪一下再消失)
    private boolean appendSupplier(Supplier s) {
        all.add(s);
        if (saveAll()) { loadCsv(); refresh(); return true; }
        all.remove(s);
        return false;
    }

    /**
     * No selection or an out-of-range index falls back to the last entry, which includes
     * everything.
     */
    private void refresh() {
        int ri = spRadius.getSelectedItemPosition();
        if (ri < 0 || ri >= RADII_KM.length) ri = RADII_KM.length - 1; // 全部
        final double radiusM = RADII_KM[ri] * 1000.0;

        // Keywords are lower-cased once here; `matches` lower-cases the searched fields the same
        // way. Example: "  A  b " trims to "a  b" and splits into ["a","b"], with no empty tokens
        // because of the trim.
        final String kwRaw = etSearch == null ? "" : etSearch.getText().toString().trim();
        final String kw = kwRaw.toLowerCase(Locale.CHINA);
        // 多关键词：按空格拆开，AND 逐个包含（"切齿 斗齿" → 两个都要命中）
        final String[] kws = kw.length() == 0 ? new String[0] : kw.split("\\s+");

        // 选半径内 + 关键词(工种/主营/名称/地址/电话) 命中的
        List<Supplier> hit = new ArrayList<Supplier>();
        int matchAll = 0;      // 关键词命中总数（不限半径）
        double minOutM = -1;   // 关键词命中但半径外的最近一家
        // Rows without coordinates, and all rows while there is no fix, are added whenever the
        // keywords match, regardless of radius. `matchAll` and `minOutM` only count rows with a
        // computed distance.
        for (int i = 0; i < all.size(); i++) {
            Supplier s = all.get(i);
            s.distM = -1;
            if (s.hasCoord && !Double.isNaN(myLat)) {
                s.distM = haversine(myLat, myLng, s.lat, s.lng);
                if (matches(s, kws)) {
                    matchAll++;
                    if (s.distM <= radiusM) hit.add(s);
                    else if (minOutM < 0 || s.distM < minOutM) minOutM = s.distM;
                }
            } else {
                if (matches(s, kws)) hit.add(s);
            }
        }
        // Rows with a distance come first, nearest first; rows without one follow, ordered by
        // `no`.
        Collections.sort(hit, new Comparator<Supplier>() {
            public int compare(Supplier a, Supplier b) {
                boolean ha = a.distM >= 0, hb = b.distM >= 0;
                if (ha && hb) return Double.compare(a.distM, b.distM);
                if (ha) return -1;
                if (hb) return 1;
                return Integer.compare(a.no, b.no);
            }
        });

        // Sections depend on the number of hits: 25 gives "前十名" with 10, "第 11–20 名 · 10 家", then
        // "余下 5 家"; 13 gives 10 followed by a second section of 3.
        rows.clear();
        int nh = hit.size();
        if (nh > 0) {
            int p1 = Math.min(10, nh);
            rows.add(header((kws.length > 0 ? "匹配结果 · " : "前十名 · 最近 ") + p1 + " 家"));
            for (int i = 0; i < p1; i++) rows.add(item(hit.get(i)));
        }
        if (nh > 10) {
            int p2 = Math.min(20, nh);
            rows.add(header("第 11–20 名 · " + (p2 - 10) + " 家"));
            for (int i = 10; i < p2; i++) rows.add(item(hit.get(i)));
        }
        if (nh > 20) {
            rows.add(header("余下 " + (nh - 20) + " 家"));
            for (int i = 20; i < nh; i++) rows.add(item(hit.get(i)));
        }
        if (nh == 0) {
            // `minOutM` above 0 means a keyword match exists outside the radius, so the empty list
            // suggests a larger range and gives that distance.
            if (kws.length > 0 && minOutM > 0) {
                rows.add(header("范围内没有匹配「" + kwRaw + "」的供应商"));
                rows.add(header("最近的一家在 " + fmtDist(minOutM) + "，把范围调大试试"));
            } else if (kws.length > 0) {
                rows.add(header("没有匹配「" + kwRaw + "」的供应商"));
                rows.add(header("换个关键词，或在数据文件里补充工艺标签"));
            } else {
                rows.add(header("附近没有供应商，换个范围或补充数据"));
            }
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

        // First line of the summary shows the current fix; second shows either keyword matches
        // against hits in range or hits in range against the total.
        StringBuilder summary = new StringBuilder();
        if (Double.isNaN(myLat))
            summary.append("当前坐标：未定位");
        else
            summary.append(String.format(Locale.CHINA, "当前坐标：%.5f, %.5f", myLat, myLng));
        summary.append("\n");
        if (kws.length > 0) {
            summary.append("「").append(kwRaw).append("」匹配 ").append(matchAll).append(" 家，范围内 ").append(nh).append(" 家");
        } else {
            summary.append("范围内 ").append(nh).append(" 家").append(" / 共 ").append(all.size()).append(" 家");
        }
        tvSummary.setText(summary.toString());

        // 状态行：定位精度 + 卫星概况
        String satS = Sat.summary();
        // `Sat.summary()` is appended after a separator only when it returns text.
        String satLine = satS.length() > 0 ? " ｜ " + satS : "";
        // Precedence: no fix, then fix with an accuracy above 0, then fix without accuracy.
        if (Double.isNaN(myLat))
            tvStatus.setText("未定位 — 点「刷新定位」并允许定位权限");
        else if (myAcc > 0)
            tvStatus.setText(String.format(Locale.CHINA, (locJustSaved ? "已刷新定位" : "已定位") + "（±%.0f 米）%s — 按距离由近到远", myAcc, satLine));
        else
            tvStatus.setText((locJustSaved ? "已刷新定位" : "已定位") + satLine + " — 按距离由近到远");
    }

    // ================= 列表行 =================

    private Row header(String text) { Row r = new Row(); r.header = text; return r; }
    private Row item(Supplier s) { Row r = new Row(); r.supplier = s; return r; }

    /**
     * Renders `rows` directly; two view types keep the list from handing a header view to a
     * supplier row or the reverse.
     */
    private class Adapter extends BaseAdapter {
        public int getCount() { return rows.size(); }
        public Object getItem(int p) { return rows.get(p); }
        public long getItemId(int p) { return p; }
        public int getViewTypeCount() { return 2; }
        public int getItemViewType(int p) { return rows.get(p).isHeader() ? 0 : 1; }
        /**
         * Headers are not clickable, which is what keeps `onRowClick` from receiving them.
         */
        public boolean isEnabled(int p) { return !rows.get(p).isHeader(); }

        /**
         * A recycled `cv` keeps the old text and colours, so every field below is set on each
         * call, including the tag text and colour in both branches.
         */
        public View getView(int pos, View cv, ViewGroup parent) {
            Row row = rows.get(pos);
            LayoutInflater inf = LayoutInflater.from(MainActivity.this);
            if (row.isHeader()) {
                if (cv == null) cv = inf.inflate(R.layout.item_header, parent, false);
                ((TextView) cv.findViewById(R.id.tvHeader)).setText(row.header);
                return cv;
            }
            if (cv == null) cv = inf.inflate(R.layout.item_supplier, parent, false);
            Supplier s = row.supplier;
            ((TextView) cv.findViewById(R.id.tvNo)).setText(String.valueOf(s.no));
            // 我自己登记的行，名称后标「（我）」，一眼分清谁是我
            boolean isMe = (myCompanyId > 0 && s.companyId == myCompanyId);
            ((TextView) cv.findViewById(R.id.tvName)).setText(isMe ? s.name + "（我）" : s.name);

            // 子标题：昵称 · 接单标签 · 所在地 ；都缺则用坐标状态兜底
            StringBuilder sub = new StringBuilder();
            if (s.nickname.length() > 0) sub.append(s.nickname);
            // `craft` wins; `craftM` is used only when `craft` is empty.
            String tag = s.craft.length() > 0 ? s.craft : s.craftM;
            if (tag.length() > 0) { if (sub.length() > 0) sub.append(" · "); sub.append(tag); }
            if (s.addr.length() > 0) { if (sub.length() > 0) sub.append(" · "); sub.append(s.addr); }
            // With no nickname, tag or address, the subtitle falls back to whether coordinates
            // exist.
            if (sub.length() == 0) sub.append(s.hasCoord ? "已录入坐标" : "待录入坐标");
            ((TextView) cv.findViewById(R.id.tvSub)).setText(sub.toString());

            ((TextView) cv.findViewById(R.id.tvDist)).setText(s.hasCoord ? fmtDist(s.distM) : "--");
            TextView tv = cv.findViewById(R.id.tvTag);
            if (!s.hasCoord) {
                tv.setText("待定位");
                tv.setTextColor(Color.parseColor("#EF6C00"));
            } else {
                tv.setText("已定位");
                tv.setTextColor(Color.parseColor("#9E9E9E"));
            }
            return cv;
        }
    }

    /**
     * Any exception from `startActivity`, such as no matching activity, is turned into false.
     */
    private boolean tryStart(Intent i) {
        try {
            startActivity(i);
            return true;
        } catch (Exception e) {return false;}
    }

    // ---------- 关键词匹配（工种/主营/名称/地址/电话） ----------

    private static boolean matches(Supplier s, String[] kws) {
        // No keywords matches everything. Fields are joined with spaces and keywords never contain
        // whitespace, so a keyword cannot match across two fields. Example: "斗齿 138" needs "斗齿" in
        // some field and "138" in some field, e.g. craft and phone.
        if (kws.length == 0) return true;
        // 命中域=标签(工种/主营) + 企业名 + 地址 + 电话
        String hay = (s.name + " " + s.craft + " " + s.craftM + " " + s.addr + " " + s.phone).toLowerCase(Locale.CHINA);
        for (int i = 0; i < kws.length; i++)
            if (hay.indexOf(kws[i]) < 0) return false; // AND：落下任一词即无匹配
        return true;
    }

    // 定位权限申请结果
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        // Only the first result is checked, which is fine location because it is first in the
        // request array.
        if (code == REQ_LOC) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startLocate(saveLocOnFix);
            else { tvStatus.setText("未授予定位权限，无法计算距离"); Toast.makeText(this, "请允许定位权限后再点「刷新定位」", Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * Actions are matched by their label text, so renaming a label means renaming it in the
     * comparison too.
     */
    private void onRowClick(Row row) {
        if (row == null || row.supplier == null) return;
        final Supplier s = row.supplier;
        final List<String> acts = new ArrayList<String>();
        acts.add("查看资料详情");
        acts.add("加微信联系");
        // The distance is appended only when the row has coordinates and a computed distance.
        String title = s.no + ". " + s.name + (s.hasCoord && s.distM >= 0 ? "   " + fmtDist(s.distM) : "");
        new AlertDialog.Builder(this).setTitle(title)
            .setItems(acts.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (acts.get(w).equals("查看资料详情")) showDetail(s);
                    else addWechat(s);
                }}).show();
    }

    private void showDetail(Supplier s) {
        // CSV rows have `companyId` 0, so their CSV number is sent as the id.
        final int companyId = s.companyId > 0 ? s.companyId : s.no; // 有 company_id 就用它，否则用序号
        Toast.makeText(this, "读取资料…", Toast.LENGTH_SHORT).show();
        pool.execute(new Runnable() { public void run() {
            JSONObject c = null; JSONArray machines = null;
            try {
                // Any failure or a response without "ok" leaves the company null, and the dialog
                // falls back to the `Supplier` fields.
                JSONObject jo = new JSONObject(Api.get("/api/company?id=" + companyId));
                if (jo.optBoolean("ok")) {
                    c = jo.optJSONObject("company");
                    machines = jo.optJSONArray("machines");
                }
            } catch (Exception e) {}
            final JSONObject fc = c; final JSONArray fm = machines;
            ui.post(new Runnable() { public void run() { detailDialog(s, fc, fm); } });
        }});
    }

    /**
     * Other suppliers' details, with the contact button rather than the edit button.
     */
    private void detailDialog(Supplier s, JSONObject c, JSONArray machines) { detailDialog(s, c, machines, false); }
    private void detailDialog(Supplier s, JSONObject c, JSONArray machines, final boolean mine) {
        // 资料优先取服务器 company 对象;取不到(null)才退回传入的 Supplier。
        String name  = c != null ? c.optString("name", s.name)       : s.name;
        String nick  = c != null ? c.optString("nickname", "")       : s.nickname;
        String cont  = c != null ? c.optString("contact", "")        : s.contact;
        String phone = c != null ? c.optString("phone", s.phone)     : s.phone;
        String addr  = c != null ? c.optString("addr", s.addr)       : s.addr;
        String qr    = c != null ? c.optString("qr_image", "")       : s.qr;
        final String photos = c != null ? c.optString("photos", "") : s.photos;          // 原图(逗号分隔多张)
        final String photosThumb = c != null ? c.optString("photos_thumb", "") : s.photosThumb; // 同顺序缩略图
        String crafts= c != null ? c.optString("crafts", "")         : (s.craft.length()>0?s.craft:s.craftM);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels, e.g. 16 dp at density 3 gives 48 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView ti = new TextView(this);
        ti.setText(name.length() == 0 ? (mine ? "我的公司资料" : "（未命名）") : name);
        ti.setTextSize(19); ti.setTextColor(Color.parseColor("#1565C0"));
        // The distance follows the name only when known; for `showMyCompany` `hasCoord` is false,
        // so none is shown.
        if (s.hasCoord && s.distM >= 0) ti.append("   " + fmtDist(s.distM));
        box.addView(ti);

        // 实填为空时占位「（未填）」，不遗漏字段
        addLine(box, "昵称", nick.length() == 0 ? "（未填）" : nick);
        addLine(box, "联系人", cont.length() == 0 ? "（未填）" : cont);
        addLine(box, "电话", phone.length() == 0 ? "（未填）" : phone);
        addLine(box, "地址", addr.length() == 0 ? "（未填）" : addr);
        addLine(box, "工艺", crafts.length() == 0 ? "（未填）" : crafts);
        if (mine) { // 我的公司=显示自己的推荐码
            // Without a company object the code shows as "（未生成）".
            String refc = c != null ? c.optString("ref_code", "") : "";
            addLine(box, "我的推荐码", refc.length() == 0 ? "（未生成）" : refc);
        }

        // 设备清单：名称+品牌+规格+数量；无数据就不显示该行
        if (machines != null && machines.length() > 0) {
            StringBuilder sbm = new StringBuilder();
            for (int i = 0; i < machines.length(); i++) {
                JSONObject m = machines.optJSONObject(i);
                if (m == null) continue;
                sbm.append("· ").append(m.optString("craft", ""));
                if (m.optString("brand", "").length() > 0) sbm.append("  ").append(m.optString("brand"));
                if (m.optString("spec", "").length() > 0) sbm.append("  ").append(m.optString("spec"));
                sbm.append("  ").append(m.optInt("qty", 1)).append(" 台\n");
            }
            if (sbm.length() > 0) addLine(box, "设备", sbm.toString().trim());
            // 设备图：machines 每条的 photo 字段（图片 URL）；用带滚动的水平一行展示
            HorizontalScrollView hsv = new HorizontalScrollView(MainActivity.this);
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int sz = (int) (96 * getResources().getDisplayMetrics().density); // ≈ 與工廠圖網格同尺寸
            int n = 0;
            for (int i = 0; i < machines.length(); i++) {
                JSONObject m = machines.optJSONObject(i);
                if (m == null) continue;
                final String photo = m.optString("photo", "");
                if (photo.length()==0) continue;
                ImageView iv = new ImageView(MainActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
                if (n>0) lp.leftMargin = sz/6;
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundColor(Color.parseColor("#F0F0F0"));
                Img.loadThumb(photo, iv);
                iv.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ Img.showBig(MainActivity.this, photo, null, "设备图片"); }});
                row.addView(iv); n++;
            }
            if (n > 0) {
                TextView lb = new TextView(MainActivity.this); lb.setText("设备图片"); lb.setTextSize(13); lb.setTextColor(Color.parseColor("#666666")); lb.setPadding(0, pad/2, 0, 4);
                box.addView(lb);
                hsv.addView(row);
                box.addView(hsv);
            }
        }

        // 微信二维码
        if (qr != null && qr.length() > 0) {
            TextView qt = new TextView(this);
            qt.setText("微信二维码（长按可识别 / 截图后微信扫一扫）");
            qt.setTextSize(13); qt.setTextColor(Color.parseColor("#666666")); qt.setPadding(0, pad/2, 0, 4);
            box.addView(qt);
            ImageView iv = new ImageView(this);
            // The QR image gets a fixed 190 dp square and is fitted rather than cropped, so the
            // whole code stays visible.
            int qs = (int)(190*getResources().getDisplayMetrics().density);
            iv.setLayoutParams(new LinearLayout.LayoutParams(qs, qs));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundColor(Color.parseColor("#F0F0F0"));
            Img.load(qr, iv);
            box.addView(iv);
        }

        // 工厂图一行(点击放大)——显示全部，滚动查看
        if (photos != null && photos.trim().length() > 0) {
            TextView pt = new TextView(this);
            pt.setText("工厂图片"); pt.setTextSize(13); pt.setTextColor(Color.parseColor("#666666")); pt.setPadding(0, pad/2, 0, 4);
            box.addView(pt);
            HorizontalScrollView hsv = new HorizontalScrollView(this);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int sz = (int)(96*getResources().getDisplayMetrics().density);
            // Thumbnails are matched by position; a blank entry in `photos` is skipped but `i`
            // still advances, so later originals keep their matching thumbnail. A missing
            // thumbnail is passed as "".
            String[] full = photos.split(",");
            String[] th = photosThumb.length()>0 ? photosThumb.split(",") : new String[0];
            for (int i=0;i<full.length;i++){
                final String url = full[i].trim(); if (url.length()==0) continue;
                String tu = i<th.length ? th[i].trim() : "";
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz); lp.setMargins(0,0,8,0);
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundColor(Color.parseColor("#F0F0F0"));
                Img.loadThumb(url, tu, iv);
                // A tap shows the original image, not the thumbnail.
                iv.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ Img.showBig(MainActivity.this, url, null, "工厂图片"); } });
                row.addView(iv);
            }
            hsv.addView(row); box.addView(hsv);
        }

        // Wrapped in a scroll view because the box can be taller than the screen with many photos
        // or machines.
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setView(sv)
            .setPositiveButton("关闭", null);
        // 我的公司=「编辑资料」+关闭(改自己资料);别人的=「加微信联系」+关闭
        if (mine) b.setNeutralButton("编辑资料", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            startActivity(new Intent(MainActivity.this, ProfileActivity.class)); }});
        else b.setNeutralButton("加微信联系", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { addWechat(s); }});
        b.show();
    }

    private void addLine(LinearLayout box, String label, String val) {
        TextView t = new TextView(this);
        t.setText(label + "：" + val); t.setTextSize(14); t.setTextColor(Color.parseColor("#333333"));
        // 6 dp top padding, converted with the screen density like the other sizes.
        t.setPadding(0, (int) (6 * getResources().getDisplayMetrics().density), 0, 0);
        box.addView(t);
    }

    //加微信联系：有二维码就放大展示，只有微信号就复制；都没有再去服务器取
    private void addWechat(Supplier s) {
        if (s.qr != null && s.qr.trim().length() > 0) { showWechat(s.name, "", s.qr); return; } // 搜索条目自带二维码：直接弹框，无需再拉服务器
        if (s.wechat != null && s.wechat.trim().length() > 0) { showWechat(s.name, s.wechat, ""); return; } // 只有微信号：复制到剪贴板，让用户去微信粘贴搜索
        // Same id fallback as `showDetail`: `companyId` when positive, otherwise `no`.
        final int companyId = s.companyId > 0 ? s.companyId : s.no;
        Toast.makeText(this, "读取微信…", Toast.LENGTH_SHORT).show();
        pool.execute(new Runnable() { public void run() {
            String qr = "", wx = "";
            try { JSONObject jo = new JSONObject(Api.get("/api/company?id="+companyId));
                if (jo.optBoolean("ok")) { JSONObject c = jo.optJSONObject("company"); if (c != null) { qr = c.optString("qr_image",""); wx = c.optString("wechat",""); } }
            } catch (Exception e) {}
            final String fw = wx, fq = qr;
            // A failed lookup passes two empty strings, so `showWechat` shows its no-contact
            // toast.
            ui.post(new Runnable() { public void run() { showWechat(s.name, fw, fq); } });
        }});
    }

    // 有二维码就放大展示；只有微信号就复制到剪贴板；都没有则提示
    private void showWechat(String name, String wechat, String qr) {
        // Null values are normalised to "" and trimmed so the emptiness checks below cover null as
        // well.
        qr = qr == null ? "" : qr.trim();
        if (qr.length() > 0) {
            // A QR image wins over the ID; the title falls back to "供应商" when the name is null or
            // empty.
            Img.showBig(MainActivity.this, qr, null, "加微信：" + (name==null||name.length()<=0?"供应商":name));
            return;
        }
        wechat = wechat == null ? "" : wechat.trim();
        if (wechat.length() > 0) { // 仅微信号（无二维码）
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The ID is copied to the clipboard; without a clipboard service the toast still shows
            // the ID so it can be typed by hand.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("wechat", wechat));
            Toast.makeText(this, "微信号已复制：" + wechat + "，打开微信粘贴搜索", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "对方没留微信，可在资料详情里查看其他信息", Toast.LENGTH_LONG).show();
    }
}
