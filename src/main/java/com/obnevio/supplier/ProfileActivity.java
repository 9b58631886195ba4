/*
 * Runs a three-step editor for a supplier's own profile: contact details, company details with
 * location, and a list of machines, with only the company name required. When it opens, it fetches
 * the saved profile on a single background thread. If a name already exists and this is not the
 * first fill-in, the data is shown as read-only cards until the user taps re-edit. Picked images
 * are held as JPEG bytes until save, which uploads them one by one and then posts the company
 * record and the machine list. The company location can also be refreshed and saved on its own. A
 * fresh fix is confirmed with a looked-up place name before that separate save.
 */
package com.obnevio.supplier;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// 资料录入/编辑：分三步（联系人资料 / 公司资料 / 设备列表），只有公司名称必填。
// 定位：取手机定位 + 地址；二维码/照片：可选。
public class ProfileActivity extends Activity {
    /**
     * Request codes keep the image pickers apart in onActivityResult; REQ_LOC is the code passed
     * to requestPermissions and checked in onRequestPermissionsResult.
     */
    private static final int REQ_QR = 3002, REQ_PHOTOS = 3003, REQ_MACHINE_PHOTO = 3004, REQ_LOC = 3001;

    // ===== 定位保存校验开关 =====
    // 修改定位次数限制。关掉后可无限改。
    private static final boolean LOC_LIMIT_ENABLED = false;
    /**
     * Used only in the text of the location line and the edit-log dialog, for example "3/3"; the
     * lock itself comes from the server's loc_locked or loc_blocked fields.
     */
    private static final int MAX_EDITS = 3;
    // 设备图片开关（当前关闭）
    private static final boolean MACHINE_PHOTO_ON = false;

    // ===== 高德/腾讯/百度地图位置链接解析 =====
    private static final String P_AMAP = "position=([0-9.]+),([0-9.]+)";
    /**
     * Captures pointx then pointy; parse passes them swapped, so the second capture becomes the
     * first coordinate.
     */
    private static final String P_TENCENT = "pointx=([0-9.]+)[^0-9]+pointy=([0-9.]+)";
    /**
     * Unlike the other two link patterns, parse passes these captures in order and sends them
     * through the kind 2 conversion.
     */
    private static final String P_BAIDU = "location=([0-9.]+),([0-9.]+)";
    /**
     * Bare "lat,lng" text: one to three integer digits and at least four decimals on each side,
     * split by an ASCII or full-width comma, for example "23.02923,113.95562".
     */
    private static final String P_LL = "([0-9]{1,3}[.][0-9]{4,})\\s*[,，]\\s*([0-9]{1,3}[.][0-9]{4,})";
    /**
     * Value runs to the next '&' or whitespace and is URL-decoded by pickName; these keys win over
     * the address keys below.
     */
    private static final String P_NAME = "(?:name|title|poiname|label)=([^&\\s]+)";
    private static final String P_ADDR = "(?:address|addr|addressname)=([^&\\s]+)";

    /**
     * Form inputs; save and collectMachineDrafts read their trimmed text, and fill writes server
     * values into them.
     */
    private EditText etName, etContact, etNickname, etAddr, etRef, etCrafts;
    private TextView tvMyCode;       // 我的推荐码（保存后页面展示）
    private ImageView ivQr;
    private LinearLayout llPhotos, llMachines;
    /**
     * tvLoc also opens the location edit log when tapped; tvMsg is the single status line written
     * by msg().
     */
    private TextView tvLoc, tvMsg, tvPhotoCount, tvHead, tvSub;
    private LinearLayout llView, llViewBody, llNav;
    private LinearLayout page1, page2, page3; // 三个步骤页
    private TextView tvStep;
    private Button btnPrev, btnNext;
    /**
     * Weighted 0.5 each on step 1 so the lone next button sits centred; hidden with weight 0 on
     * later steps.
     */
    private View navSpacerL, navSpacerR;      // 底部操作条的空位：第1步让「下一步」居中，后面两步隐藏。
    private ScrollView svMain;

    /**
     * Index 0 to 2 into the three pages; nextOrSave saves only when it is 2.
     */
    private int step = 0; // 当前第几步
    /**
     * NaN lat means no coordinate yet; every display and upload path checks it. locAcc of -1 means
     * accuracy unknown and hides the ± metres text.
     */
    private double lat = Double.NaN, lng = Double.NaN; private boolean hasLoc = false; private float locAcc = -1f;
    /**
     * pendingQr holds shrunk JPEG bytes waiting for upload; qrUrl is the server URL and is
     * replaced only after a successful upload.
     */
    private byte[] pendingQr = null; private String qrUrl = "";
    /**
     * Server URLs of photos already uploaded; shown before the pending ones in renderPhotos.
     */
    private final List<String> photoUrls = new ArrayList<>();
    /**
     * Kept the same length as photoUrls by alignPhotoThumbs, with "" where no thumbnail URL
     * exists.
     */
    private final List<String> photoThumbs = new ArrayList<>();      // 和 photoUrls 一一对应的缩略图
    /**
     * Full image and thumbnail for each picked photo are added together, so index i refers to the
     * same photo in both lists.
     */
    private final List<byte[]> pendingPhotos = new ArrayList<>(),
            pendingThumbs = new ArrayList<>();       // 两份清单必须下标对齐

    // 定位修改次数与状态
    private int locEdits = 0;
    /**
     * While true, setLoc refuses new coordinates and the refresh button is disabled.
     */
    private boolean locLocked = false;   // 定位已锁定：不能再改
    /**
     * Set by setLoc and cleared only after a server save succeeds; it decides the state label in
     * updateLocText.
     */
    private boolean locDirty = false;    // 定位已刷新但未保存
    /**
     * Remembered across the permission request so onRequestPermissionsResult can resume the same
     * kind of location request.
     */
    private boolean autoSaveLoc = false; // 本次刷新一出结果就确认并保存
    private LocationListener locListener; // 还在等定位的监听：再次刷新或关页时撤掉
    /**
     * True once the server holds a location, either from load or from saveLocOnly; with locDirty
     * false it makes saveLocOnly skip re-uploading.
     */
    private boolean locSaved = false;    // 公司定位已保存生效
    /**
     * "locate" for device fixes, "import" for pasted links; sent as loc_src together with the
     * coordinates.
     */
    private String locSrc = "locate";     // 本次定位来源（定位/导入），和坐标一起上传
    private String locServerMsg = "";
    /**
     * Changes the titles and button text, blocks read-only mode in fill, and makes back ask before
     * leaving.
     */
    private boolean first = false;  // true=首次完善，false=修改资料
    /**
     * "contact" or "factory" limit the read-only cards and the re-edit entry step; anything else
     * shows all.
     */
    private String section = "all"; // 来自“我的”的单项编辑入口；all=完整编辑
    /**
     * While true, showStep does nothing, so the form pages stay hidden.
     */
    private boolean viewMode = false; // 已有资料时先展示，点重新编辑才可改

    /**
     * One worker thread, so loads, uploads and saves run strictly one after another; onDestroy
     * shuts it down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post here because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Stored as the tag of each machine row view. It pairs the row with its uploaded photo URLs
     * and any picked bytes still waiting for upload.
     */
    private static class MachineRowState {
        String photoUrl = "";
        String thumbUrl = "";
        byte[] pendingPhoto;
        byte[] pendingThumb;
    }

    /**
     * Couples a machine's outgoing JSON with its row state. The save thread can then write new
     * upload URLs into both.
     */
    private static class MachineDraft {
        final JSONObject json;
        final MachineRowState state;
        MachineDraft(JSONObject json, MachineRowState state) { this.json = json; this.state = state; }
    }

    /**
     * Order matters here: one blank machine row is added first so the list is never empty, and
     * loadMe runs last because fill clears and rebuilds the rows and may switch to read-only mode.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        setContentView(R.layout.activity_profile);
        AdBar.attach(this);
        // "first" and "section" come from the launching intent; a missing section means the full
        // editor.
        first = getIntent().getBooleanExtra("first", false);
        section = getIntent().getStringExtra("section");
        if (section == null) section = "all";

        etName=findViewById(R.id.etName); etContact=findViewById(R.id.etContact);
        etNickname=findViewById(R.id.etNickname);
        etAddr=findViewById(R.id.etAddr); etRef=findViewById(R.id.etRef);
        etCrafts=findViewById(R.id.etCrafts);
        ivQr=findViewById(R.id.ivQr);
        llPhotos=findViewById(R.id.llPhotos); llMachines=findViewById(R.id.llMachines);
        tvLoc=findViewById(R.id.tvLoc); tvMsg=findViewById(R.id.tvMsg);
        tvPhotoCount=findViewById(R.id.tvPhotoCount);
        tvHead=findViewById(R.id.tvHead); tvSub=findViewById(R.id.tvSub);
        tvMyCode=findViewById(R.id.tvMyCode);
        btnPrev=findViewById(R.id.btnPrev); btnNext=findViewById(R.id.btnNext);
        navSpacerL=findViewById(R.id.navSpacerL); navSpacerR=findViewById(R.id.navSpacerR);

        page1=findViewById(R.id.page1);
        page2=findViewById(R.id.page2);
        page3=findViewById(R.id.page3);
        tvStep=findViewById(R.id.tvStep);
        llView=findViewById(R.id.llView);
        llViewBody=findViewById(R.id.llViewBody);
        llNav=findViewById(R.id.llNav);
        svMain=findViewById(R.id.svMain);

        // Header text differs for a first fill-in versus an edit, though setViewMode hides both
        // views.
        if (first) { tvHead.setText("完善工厂资料"); tvSub.setText("分 3 步填写：联系人资料 → 公司资料 → 设备列表。"); }
        else { tvHead.setText("工厂资料"); tvSub.setText("分 3 步查看/修改：联系人资料 → 公司资料 → 设备列表。"); }

        findViewById(R.id.btnPickQr).setOnClickListener(new View.OnClickListener(){public void onClick(View v){pickImage(REQ_QR,false);}});
        findViewById(R.id.btnPickPhotos).setOnClickListener(new View.OnClickListener(){public void onClick(View v){pickImage(REQ_PHOTOS,true);}});
        findViewById(R.id.btnLocate).setOnClickListener(new View.OnClickListener(){public void onClick(View v){locate(true);}});
        // Starts satellite watching once; its callback redraws the location line only after a
        // coordinate exists.
        watchSat();  // 卫星信息更新时刷新定位显示
        tvLoc.setOnClickListener(new View.OnClickListener(){public void onClick(View v){showLocLog();}});
        // Adds a blank row with quantity "1", the same defaults used when the list would otherwise
        // be empty.
        findViewById(R.id.btnAddMachine).setOnClickListener(new View.OnClickListener(){public void onClick(View v){addMachineRow("","","1","","","");}});
        btnNext.setOnClickListener(new View.OnClickListener(){public void onClick(View v){nextOrSave();}});
        btnPrev.setOnClickListener(new View.OnClickListener(){public void onClick(View v){prev();}});
        // Leaves read-only mode. Clearing first before showStep makes the last step's button read
        // as save changes; the factory entry jumps straight to step 1.
        findViewById(R.id.btnReEdit).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            first=false; setViewMode(false); showStep("factory".equals(section)?1:0); msg("");
        }});

        // Gives new users one empty row right away; fill replaces it when saved machines exist.
        addMachineRow("","","1","","","");
        showStep(0);     // 从第 1 步开始
        loadMe(); // 拉已有资料回填；有公司名称且不是首次完善时进入只读展示
    }

    // 切换步骤：0 联系人 / 1 公司 / 2 设备。只显示对应分组，缩短纵向页面。
    private void showStep(int i) {
        // A read-only view must not be replaced by a form page, so step changes are ignored there.
        if (viewMode) return;
        step = i;
        page1.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        page2.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
        page3.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
        // Same labels serve the window title, the top bar and the step counter, for example "第 2 步
        // / 共 3 步 · 公司资料" for i=1.
        String[] st = {"我的资料", "公司资料", "设备列表"};
        setTitle(st[i]);
        TopBar.apply(this, st[i]);
        tvStep.setText("第 " + (i+1) + " 步 / 共 3 步 · " + st[i]);
        btnPrev.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
        navSpacerL.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        navSpacerR.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
        setNavWeight(navSpacerL, i == 0 ? 0.5f : 0f);
        setNavWeight(navSpacerR, i == 0 ? 0.5f : 0f);
        LinearLayout.LayoutParams nextLp=(LinearLayout.LayoutParams)btnNext.getLayoutParams();
        // Step 1 uses equal 5dp side margins to keep the centred button balanced; later steps use
        // 10dp on the left only, leaving room beside btnPrev.
        nextLp.leftMargin=dp(i == 0 ? 5 : 10); nextLp.rightMargin=dp(i == 0 ? 5 : 0); btnNext.setLayoutParams(nextLp);
        // Only the last step's button saves; its label depends on whether this is the first
        // fill-in.
        btnNext.setText(i == 2 ? (first ? "保存并进入主页" : "保存修改") : "下一步");
        msg(""); scrollTop();
    }
    /**
     * Enforces the one required field when leaving step 1; steps 0 and 2 have no checks. From step
     * 2 it calls save, which checks the name again.
     */
    private void nextOrSave(){
        if (step == 0) { showStep(1); return; }
        if (step == 1) {
            if (etName.getText().toString().trim().length()==0) { msg("请填公司名称"); return; }
            showStep(2); return;
        }
        save();
    }
    private void prev(){ if (step > 0) showStep(step-1); }
    /**
     * Each new step or mode starts from the top of the scroll view.
     */
    private void scrollTop(){
        try { if (svMain != null) svMain.scrollTo(0,0); } catch (Exception e) {}
    }
    /**
     * Null or blank becomes "—" for read-only rows; other values are trimmed.
     */
    private static String nz(String s){ return (s==null || s.trim().length()==0) ? "—" : s.trim(); }

    // 只读展示模式。点重新编辑按钮才回到表单。
    private void setViewMode(boolean vm){
        viewMode = vm;
        boolean contactOnly="contact".equals(section);
        boolean factoryOnly="factory".equals(section);
        llView.setVisibility(vm ? View.VISIBLE : View.GONE);
        llNav.setVisibility(vm ? View.GONE : View.VISIBLE);
        tvStep.setVisibility(vm ? View.GONE : View.VISIBLE);
        tvHead.setVisibility(View.GONE);   // 顶部已有标题栏，不再重复标题
        tvSub.setVisibility(View.GONE);
        if (vm) {
            // The title follows the entry: contact-only, factory-only, first fill-in, or a plain
            // profile view.
            String title=contactOnly?"我的资料":(factoryOnly?"公司资料":(first?"完善资料":"资料"));
            setTitle(title); TopBar.apply(this,title);
            page1.setVisibility(View.GONE); page2.setVisibility(View.GONE); page3.setVisibility(View.GONE);
            renderView();
            // The scroll is also posted so it runs after the new cards are laid out; scrollTop
            // alone may run before their height is known.
            msg(""); if (svMain!=null) svMain.post(new Runnable(){public void run(){svMain.scrollTo(0,0);}});
        } else {
            tvSub.setText("");
            // Must come after viewMode is set to false, or showStep would return at once.
            showStep(step);
        }
        scrollTop();
    }

    // 按基本信息 / 公司信息 / 设备列表画分组卡片：
    // 页面只展示当前入口该看的内容。
    private void renderView(){
        llViewBody.removeAllViews();
        JSONObject c = lastCom!=null ? lastCom : new JSONObject();
        JSONArray ms = lastMs!=null ? lastMs : new JSONArray();
        String name = c.optString("name","");
        // The same placeholder check as in fill, so it shows as "—" rather than as a name.
        if ("未命名工厂".equals(name)) name="";
        boolean contactOnly="contact".equals(section);
        boolean factoryOnly="factory".equals(section);

        // 顶部状态条
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams topP=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); topP.bottomMargin=dp(12); top.setLayoutParams(topP);
        TextView dot=new TextView(this); dot.setText("● 资料已上线"); dot.setTextSize(12); dot.setTextColor(0xFF2E7D32);
        dot.setBackgroundResource(R.drawable.bg_pill_ok); dot.setPadding(dp(10),dp(5),dp(10),dp(5)); top.addView(dot);
        llViewBody.addView(top);

        // —— 基本信息（公司编辑入口不展示联系人资料）——
        LinearLayout b=newCard("基本信息");
        addRow(b,"联系人",nz(c.optString("contact","")));
        addRow(b,"昵称",nz(c.optString("nickname","")));
        // 个人微信二维码：有则显示“已上传”并展示码本身，无则提示补。
        addRow(b,"微信二维码", qrUrl.length()>0 ? "已上传，采购方可扫码加你" : "未上传（建议补上）");
        // Shows the QR image itself under the row, indented 78dp to line up with the value column
        // of addRow.
        if (qrUrl.length()>0){
            ImageView qv=new ImageView(this);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(110),dp(110));
            lp.topMargin=dp(10); lp.leftMargin=dp(78); qv.setLayoutParams(lp);
            qv.setBackgroundColor(0xFFF0F0F0); qv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Img.load(qrUrl, qv); b.addView(qv);
        }
        // 推荐码：朋友注册时填它。
        String ref = c.optString("ref_code","");
        // Before the server issues a code, the row says it will be generated after saving.
        addRow(b,"我的推荐码", ref.length()>0 ? (ref+"（朋友注册时填它）") : "保存后自动生成");
        // 登录统计
        JSONObject u = lastUser!=null ? lastUser : new JSONObject();
        addRow(b,"登录次数", u.optInt("login_count",0)+" 次");
        String ll = u.optString("last_login_at","");
        addRow(b,"最近登录", ll.length()>0 ? ll : "-");
        // Contact details are hidden from the factory entry, while company and machine cards are
        // hidden from the contact entry.
        if (!factoryOnly) llViewBody.addView(b);

        // —— 公司基础信息与定位；联系人入口不展示。——
        LinearLayout g=newCard("公司信息");
        addRow(g,"公司名称",nz(name));
        addRow(g,"加工工艺",nz(c.optString("crafts","")));
        addRow(g,"公司地址",nz(c.optString("addr","")));
        // Uses the activity's current lat and lng, not the ones in lastCom, and marks them saved
        // or unsaved through locSaved.
        addRow(g,"公司定位", Double.isNaN(lat) ? "未定位（附近客户按距离搜不到你）"
                : String.format(Locale.CHINA,"%.5f, %.5f%s", lat,lng, locSaved?"（已生效）":"（未保存）"));
        if (!contactOnly) llViewBody.addView(g);

        // —— 设备列表 ——
        LinearLayout mb=newCard("设备列表 · 共 "+ms.length()+" 台");
        if (ms.length()==0) addRow(mb,"—","还没填设备，别人按工艺搜不到你");
        for (int i=0;i<ms.length();i++){
            // Null entries are skipped, but numbering still uses the array index, so a skipped
            // entry leaves a gap in "第 n 台".
            JSONObject m=ms.optJSONObject(i); if (m==null) continue;
            StringBuilder sb=new StringBuilder();
            sb.append(nz(m.optString("craft","")));
            if (m.optString("brand","").length()>0) sb.append(" · ").append(m.optString("brand"));
            if (m.optString("spec","").length()>0) sb.append(" · ").append(m.optString("spec"));
            // A missing qty shows as 1 台, the same default used when filling the form.
            sb.append(" · ").append(m.optInt("qty",1)).append(" 台");
            addRow(mb,"第 "+(i+1)+" 台", sb.toString());
        }
        if (!contactOnly) llViewBody.addView(mb);
    }

    // 卡片容器：标题加粗，下方一条分隔线。所有查看分组都用它。
    private LinearLayout newCard(String title){
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card); card.setPadding(dp(14),dp(12),dp(14),dp(14));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=dp(14); card.setLayoutParams(lp);
        TextView t=new TextView(this); t.setText(title); t.setTextSize(15); t.setTextColor(0xFF1565C0); t.setTypeface(null,Typeface.BOLD);
        card.addView(t);
        View line=new View(this); LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(MATCH_PARENT,Math.max(1,dp(1))); lp2.topMargin=dp(8); lp2.bottomMargin=dp(2); line.setLayoutParams(lp2); line.setBackgroundColor(0xFFE7ECF3);
        card.addView(line);
        return card;
    }
    // 一行 标签+值
    private void addRow(LinearLayout card, String label, String val){
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.topMargin=dp(8); row.setLayoutParams(lp);
        TextView l=new TextView(this); l.setText(label); l.setTextSize(13); l.setTextColor(0xFF8A94A6);
        l.setLayoutParams(new LinearLayout.LayoutParams(dp(78),WRAP_CONTENT)); row.addView(l);
        TextView v=new TextView(this); v.setText(val); v.setTextSize(14); v.setTextColor(0xFF212121);
        v.setLineSpacing(dp(3),1f); v.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(v);
        card.addView(row);
    }

    /**
     * Empty string means not logged in; every server call checks for that before going on.
     */
    private String token(){ return getSharedPreferences("supplier_app",MODE_PRIVATE).getString("token",""); }

    // 拉「我的」资料，回填表单
    private void loadMe(){
        final String t=token(); if (t.length()==0 || pool.isShutdown()) return;   // 页面已关（如旋转）就不再拉
        pool.execute(new Runnable(){ public void run(){
            try{
                JSONObject r=new JSONObject(Api.get("/api/me?token="+t));
                if(!r.optBoolean("ok")) return;
                final JSONObject com=r.optJSONObject("company");
                final JSONArray ms=r.optJSONArray("machines");
                final JSONObject usr=r.optJSONObject("user");   // 登录统计
                // lastUser is set before fill so the read-only cards that fill may render already
                // see the login stats.
                ui.post(new Runnable(){public void run(){ lastUser=usr; fill(com,ms); }});
            }catch(Exception e){
                // 登录失效 → 回登录页让用户重新登录
                if (Api.isAuthFail(e)) { forceRelogin(); }
                else if (Api.isServerDown(e)) { Api.showServerDown(ProfileActivity.this); }
                else { ui.post(new Runnable(){public void run(){ Toast.makeText(ProfileActivity.this,"资料加载失败：请稍后重试",Toast.LENGTH_LONG).show(); }}); }
            }
        }});
    }
    /**
     * Drops the saved token so the login screen does not reuse it. It then opens LoginActivity
     * with fromLogout and closes this screen; any exception during that hand-off is swallowed.
     */
    private void forceRelogin(){
        getSharedPreferences("supplier_app",MODE_PRIVATE).edit().remove("token").apply();
        ui.post(new Runnable(){public void run(){
            try{ Toast.makeText(ProfileActivity.this,"登录已失效，请重新登录",Toast.LENGTH_LONG).show();
                Intent i=new Intent(ProfileActivity.this,LoginActivity.class); i.putExtra("fromLogout",true);
                startActivity(i); finish(); }catch(Exception x){} }});
    }

    private JSONObject lastCom;              // 服务端返回的公司资料 → 只读展示用
    private JSONArray lastMs;                // 服务端返回的设备列表 → 只读展示用
    private JSONObject lastUser;             // 服务端返回的登录统计（login_count/last_login_at）→ 只读展示用
    /**
     * Copies server values into the form and location state, reloads photos and machine rows, and
     * finally picks read-only or edit mode. A null company leaves everything untouched.
     */
    private void fill(JSONObject c, JSONArray ms){
        if (c==null) return;
        String name=c.optString("name","");
        if ("未命名工厂".equals(name)) name="";   // 占位名"未命名工厂"按没名字处理
        etName.setText(name);
        etCrafts.setText(c.optString("crafts",""));
        etContact.setText(c.optString("contact",""));
        etNickname.setText(c.optString("nickname",""));
        etAddr.setText(c.optString("addr",""));
        // 定位次数 & 是否已锁
        locEdits = c.optInt("loc_edit_count",0);
        locLocked = c.optInt("loc_locked",0)==1;
        locDirty = false;
        locSrc = "locate";
        // 已保存过定位就沿用；没有才自动定位
        boolean hadLoc=false;
        // Coordinates count only when both fields are non-null and lat parses to a number. A
        // non-numeric lat gives NaN, which leaves hadLoc false and triggers a fresh fix.
        if (!c.isNull("lat") && !c.isNull("lng")) { lat=c.optDouble("lat"); lng=c.optDouble("lng"); hadLoc=!Double.isNaN(lat); if(hadLoc){hasLoc=true; locSaved=true; locAcc=-1f; updateLocText();} }
        applyLockState();
        // Without a saved location it asks for the device location, without auto-save, so the user
        // must confirm before anything is stored.
        if (!hadLoc) locate();
        qrUrl=c.optString("qr_image","");
        if (qrUrl.length()>0) Img.load(qrUrl, ivQr);

        String ph=c.optString("photos",""); String pt=c.optString("photos_thumb","");
        photoUrls.clear(); photoThumbs.clear();
        // Photos arrive as comma-separated strings; blank pieces are dropped, and alignPhotoThumbs
        // then pads or trims the thumbnails to match.
        if (ph.length()>0){ for (String u: ph.split(",")) if(u.trim().length()>0) photoUrls.add(u.trim()); }
        if (pt.length()>0){ for (String u: pt.split(",")) if(u.trim().length()>0) photoThumbs.add(u.trim()); }
        alignPhotoThumbs();
        renderPhotos();
        String myref=c.optString("ref_code",""); tvMyCode.setText(myref.length()==0?"":("我的推荐码："+myref+"（朋友注册时填它）"));
        // 公司 + 设备列表存下，只读展示用
        lastCom=c; lastMs=ms;
        // 设备列表
        llMachines.removeAllViews();
        // Older records may hold only model; it is shown in the spec box when spec is empty.
        if (ms!=null && ms.length()>0){
            for (int i=0;i<ms.length();i++){
                JSONObject m=ms.optJSONObject(i); if(m==null) continue;
                String sp=m.optString("spec",""); if(sp.length()==0) sp=m.optString("model","");
                addMachineRow(m.optString("craft",""), m.optString("brand",""),
                        String.valueOf(m.optInt("qty",1)), sp,
                        m.optString("photo",""), m.optString("photo_thumb",""));
            }
        } else addMachineRow("","","1","","","");
        // 已经填过（有名称）→ 进只读展示；新用户直接进编辑
        boolean hasName = name!=null && name.length()>0;
        // Existing profiles open read-only, while first fill-ins and nameless profiles go straight
        // to the form.
        setViewMode(!first && hasName);
    }

    // 设备行：工艺、品牌/型号、数量、规格；照片入口隐藏。
    private void addMachineRow(final String craft,final String model,final String qty,final String spec,String photo,String thumb){
        View row=LayoutInflater.from(this).inflate(R.layout.item_machine,llMachines,false);
        MachineRowState st=new MachineRowState(); st.photoUrl=photo==null?"":photo;
        // With no thumbnail given, one is derived from the photo URL through Img.thumbUrl.
        st.thumbUrl=(thumb==null||thumb.length()==0)?Img.thumbUrl(st.photoUrl):thumb; row.setTag(st);
        ((EditText)row.findViewById(R.id.etCraft)).setText(craft);
        ((EditText)row.findViewById(R.id.etModel)).setText(model);      // 品牌/型号
        ((EditText)row.findViewById(R.id.etQty)).setText(qty);
        ((EditText)row.findViewById(R.id.etSpec)).setText(spec);       // 规格/能力
        ((View)row.findViewById(R.id.ivMachinePhoto).getParent()).setVisibility(View.GONE);
        // Deleting the last row adds a blank one, so the list always has at least one row.
        row.findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener(){public void onClick(View v){llMachines.removeView(row); if(llMachines.getChildCount()==0) addMachineRow("","","1","","","");}});
        llMachines.addView(row);
    }
    private View pendingMachineRow;   // 正在选设备图片的那一行

    // 采集填了工艺的行，并沿用图片信息；设备统一提交为忙碌。
    private List<MachineDraft> collectMachineDrafts(){
        List<MachineDraft> out=new ArrayList<>();
        for (int i=0;i<llMachines.getChildCount();i++){
            View row=llMachines.getChildAt(i);
            String craft=((EditText)row.findViewById(R.id.etCraft)).getText().toString().trim();
            if (craft.length()==0) continue;
            try{
                JSONObject m=new JSONObject();
                m.put("craft",craft);
                m.put("brand",((EditText)row.findViewById(R.id.etModel)).getText().toString().trim());  // 品牌/型号
                m.put("model","");        // 型号已并入品牌/型号，不单独传
                m.put("spec",((EditText)row.findViewById(R.id.etSpec)).getText().toString().trim());     // 规格/能力
                String qs=((EditText)row.findViewById(R.id.etQty)).getText().toString().trim();
                // Blank or non-numeric quantity falls back to 1; for example "abc" is sent as 1.
                int q=1; try{q=Integer.parseInt(qs);}catch(Exception e){}
                m.put("qty",q);
                m.put("state","busy");     // 状态固定为忙碌
                MachineRowState st=row.getTag() instanceof MachineRowState ? (MachineRowState)row.getTag() : null;
                // Rows without a MachineRowState tag send empty photo fields and get a null state,
                // so save skips their upload step.
                m.put("photo",st==null?"":st.photoUrl); m.put("photo_thumb",st==null?"":st.thumbUrl);
                out.add(new MachineDraft(m,st));
            }catch(Exception e){}
        }
        return out;
    }

    // ========== 选图（二维码/工厂多图/设备图） ==========
    private void pickImage(int req,boolean multi){
        // Opens any picker that returns openable images, with multi-select only for factory
        // photos.
        Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        if(multi) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        try{startActivityForResult(Intent.createChooser(i, req==REQ_QR?"选择二维码图片":req==REQ_MACHINE_PHOTO?"选择设备图片":"选择图片（可多选）"),req);}catch(Exception e){msg("打不开图库："+e.getMessage());}
    }
    @Override protected void onActivityResult(int req,int res,Intent data){
        // A cancelled or empty result clears the machine row that was waiting for a photo, so a
        // later result cannot land on it.
        super.onActivityResult(req,res,data); if(res!=RESULT_OK||data==null){
            if(req==REQ_MACHINE_PHOTO) pendingMachineRow=null; return;
        }
        List<Uri> uris=new ArrayList<>();
        if (data.getData()!=null) uris.add(data.getData());
        // Single picks come back in getData and multi-picks in ClipData; both are collected, and an
        // image returned in both is taken once.
        if (data.getClipData()!=null) for(int i=0;i<data.getClipData().getItemCount();i++){ Uri u=data.getClipData().getItemAt(i).getUri(); if(!uris.contains(u)) uris.add(u); }
        if (uris.isEmpty()) return;
        if (req==REQ_QR){
            // The QR code keeps its shape and is only scaled to fit 900px; it is shown at once and
            // uploaded on save.
            try{ byte[] b=shrink(readBytes(uris.get(0)),900); pendingQr=b; ivQr.setImageBitmap(BitmapFactory.decodeByteArray(b,0,b.length)); }
            catch(Exception e){msg("读取二维码失败："+e.getMessage());}
        } else if (req==REQ_PHOTOS){
            // Each photo is cropped square and stored as a full JPEG at quality 86 plus a
            // thumbnail. Unreadable files are skipped silently and ok counts only the successes.
            int ok=0; for(Uri u:uris){ try{
                Bitmap sq=squareBitmap(readBytes(u));   // 定死正方形比例，版式统一不变形
                if (sq!=null){ pendingPhotos.add(jpeg(sq,86)); pendingThumbs.add(thumbJpeg(sq)); sq.recycle(); ok++; }
            }catch(Exception e){} } renderPhotos();
            msg(ok>0?"已加入 "+ok+" 张图片（已统一裁成方形），保存时自动上传":"读取图片失败");
        } else if (req==REQ_MACHINE_PHOTO){
            try{
                Bitmap sq=squareBitmap(readBytes(uris.get(0)));
                // The cropped image becomes the row's pending photo and thumbnail, and its preview
                // is set from the same bitmap.
                if (sq!=null){ byte[] bb=jpeg(sq,86); byte[] t=thumbJpeg(sq);
                    if(pendingMachineRow!=null){ MachineRowState pst=(MachineRowState)pendingMachineRow.getTag(); if(pst!=null){pst.pendingPhoto=bb;pst.pendingThumb=t;}
                        ((ImageView)pendingMachineRow.findViewById(R.id.ivMachinePhoto)).setImageBitmap(sq);
                        msg("设备图片已选择（已裁成方形），保存时自动上传"); }
                }
            }catch(Exception e){msg("读取设备图片失败："+e.getMessage());} finally{pendingMachineRow=null;}
        }
    }
    /**
     * Copies the whole stream into memory in 8KB chunks, stopping when read returns 0 or less.
     */
    private byte[] readBytes(Uri u) throws Exception{
        try(InputStream in=getContentResolver().openInputStream(u)){ ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n; while((n=in.read(buf))>0) bo.write(buf,0,n); return bo.toByteArray(); }
    }
    // 只读出尺寸，不进内存 → 取下采样倍数 → 再真正解出来。不然一张大图先 decode 出原图内存就撑爆了。
    private Bitmap decodePhoto(byte[] data){
        try{
            BitmapFactory.Options bo=new BitmapFactory.Options(); bo.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(data,0,data.length,bo);
            int shortSide=Math.min(bo.outWidth,bo.outHeight), samp=1;
            while (bo.outWidth>0 && bo.outHeight>0 && shortSide/samp > 1600) samp*=2;   // 解到略大于定稿尺寸就收手
            BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=samp;
            return BitmapFactory.decodeByteArray(data,0,data.length,o2);
        }catch(Exception e){ return null; }
    }
    // 按 EXIF 转正：手机竖拍文件本身是横的，不转正一裁就裁歪了
    private Bitmap orient(byte[] data, Bitmap in){
        try{
            int o=new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix m=new Matrix();
            if(o==ExifInterface.ORIENTATION_ROTATE_90) m.postRotate(90);
            else if(o==ExifInterface.ORIENTATION_ROTATE_180) m.postRotate(180);
            else if(o==ExifInterface.ORIENTATION_ROTATE_270) m.postRotate(270);
            else if(o==ExifInterface.ORIENTATION_FLIP_HORIZONTAL) m.postScale(-1,1);
            else if(o==ExifInterface.ORIENTATION_FLIP_VERTICAL) m.postScale(1,-1);
            else if(o==ExifInterface.ORIENTATION_TRANSPOSE){ m.postRotate(90); m.postScale(-1,1); }
            else if(o==ExifInterface.ORIENTATION_TRANSVERSE){ m.postRotate(270); m.postScale(-1,1); }
            if(m.isIdentity()) return in;
            Bitmap r=Bitmap.createBitmap(in,0,0,in.getWidth(),in.getHeight(),m,true);
            // The source is recycled only when a new bitmap was made, so the caller always holds
            // exactly one live bitmap.
            if (r!=in) in.recycle(); return r;
        }catch(Exception e){ return in; }
    }
    // 照片统一裁成正方形：从中心取正，不拉伸不压扁，再缩放到定稿边长
    private Bitmap squareBitmap(byte[] data){
        Bitmap src=decodePhoto(data); if(src==null) return null;
        src=orient(data,src);
        int w=src.getWidth(), h=src.getHeight(), s=Math.min(w,h);
        // Centre crop: for 2000x1500, s is 1500, so the crop starts at x=250, y=0.
        Bitmap sq=Bitmap.createBitmap(src, (w-s)/2, (h-s)/2, s, s);
        if(sq!=src) src.recycle();
        int target=1080;  // 定稿边长
        // Scaling covers both directions, so a 700px crop is enlarged to 1080 as well.
        if(sq.getWidth()!=target){ Bitmap sc=Bitmap.createScaledBitmap(sq,target,target,true); if(sc!=sq) sq.recycle(); sq=sc; }
        return sq;
    }
    private byte[] jpeg(Bitmap in,int q){ ByteArrayOutputStream b=new ByteArrayOutputStream(); in.compress(Bitmap.CompressFormat.JPEG,q,b); return b.toByteArray(); }
    // 缩略图：220 边长；点开看原图才拉大图
    private byte[] thumbJpeg(Bitmap in){
        // Always 220x220 at JPEG quality 78; the input bitmap is left for the caller to recycle.
        Bitmap t=Bitmap.createScaledBitmap(in,220,220,true); byte[] b=jpeg(t,78); if(t!=in) t.recycle(); return b;
    }
    /**
     * Decodes only as much detail as a box of the given pixel size needs, or returns null on
     * error.
     */
    private Bitmap decodeThumb(byte[] data,int box){
        try{ BitmapFactory.Options bo=new BitmapFactory.Options(); bo.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(data,0,data.length,bo);
            // Halves while the short side exceeds twice the box. A 220px thumbnail in a 186px box
            // stays at samp 1, since 220 is not more than 372.
            int samp=1; while(bo.outWidth>0 && bo.outHeight>0 && Math.min(bo.outWidth,bo.outHeight)/samp > box*2) samp*=2;
            BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=samp;
            return BitmapFactory.decodeByteArray(data,0,data.length,o2);
        }catch(Exception e){ return null; }
    }
    /**
     * Returns a JPEG at quality 82 whose longer side is at most maxSide. If decoding fails or
     * throws, it returns the input bytes unchanged.
     */
    private byte[] shrink(byte[] data,int maxSide){
        try{
            BitmapFactory.Options bo=new BitmapFactory.Options(); bo.inJustDecodeBounds=true;
            BitmapFactory.decodeByteArray(data,0,data.length,bo);
            // Subsampling keeps the longer side above 2×maxSide. For 4000x3000 with 900, s goes to
            // 2 and then 4, decoding about 1000x750. The next step scales that to 900x675.
            int s=1; while(bo.outWidth>0 && Math.max(bo.outWidth,bo.outHeight)/s > maxSide*2) s*=2;
            BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=s;
            Bitmap b=BitmapFactory.decodeByteArray(data,0,data.length,o2); if(b==null) return data;
            int w=b.getWidth(), h=b.getHeight();
            if(Math.max(w,h)>maxSide){ float r=(float)maxSide/Math.max(w,h); b=Bitmap.createScaledBitmap(b,Math.round(w*r),Math.round(h*r),true); }
            ByteArrayOutputStream bo2=new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.JPEG,82,bo2); return bo2.toByteArray();
        }catch(Exception e){ return data; }
    }
    /**
     * Redraws the photo strip, uploaded photos first and then pending ones, and updates the count.
     * The long-press handlers use the index within each list, so the strip must be redrawn after
     * any list change.
     */
    private void renderPhotos(){
        llPhotos.removeAllViews(); int wpx=dp(62);
        for(int i=0;i<photoUrls.size();i++){
            final String url=photoUrls.get(i);                         // 原图地址，列表里显示对应缩略图
            ImageView iv=new ImageView(this); iv.setLayoutParams(thumbParams(wpx));
            iv.setBackgroundColor(0xFFF0F0F0); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Passes the matching thumbnail URL, or "" when absent, alongside the full URL.
            Img.loadThumb(url, idxThumb(i), iv);
            iv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){Img.showBig(ProfileActivity.this,url,null,"工厂图片");}});
            final int idx=i;
            iv.setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){ confirmDeletePhoto(idx,-1); return true; }});
            llPhotos.addView(iv);
        }
        for(int i=0;i<pendingPhotos.size();i++){
            final byte[] bytes=pendingPhotos.get(i);
            ImageView iv=new ImageView(this); iv.setLayoutParams(thumbParams(wpx));
            iv.setBackgroundColor(0xFFF0F0F0); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Uses the pending thumbnail when one exists at the same index, otherwise the full
            // bytes, decoded down to the tile size.
            iv.setImageBitmap(decodeThumb(i<pendingThumbs.size()?pendingThumbs.get(i):bytes,wpx));   // 新选的也只解缩略，不吃内存
            // A tap decodes the full pending JPEG only when opened, so the strip never keeps
            // full-size bitmaps around.
            iv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ Bitmap full=BitmapFactory.decodeByteArray(bytes,0,bytes.length); Img.showBig(ProfileActivity.this,null,full,"工厂图片"); }});
            final int idx=i;
            iv.setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){ confirmDeletePhoto(-1,idx); return true; }});
            llPhotos.addView(iv);
        }
        int total=photoUrls.size()+pendingPhotos.size();
        tvPhotoCount.setText(total==0?"还没有图片":("共 "+total+" 张（点图看大图，长按删除）"));
    }
    // 两份清单补齐成一样长（没缩略图的留空）
    private static void alignList(List<String> list,int n){
        while(list.size()<n) list.add("");
        while(list.size()>n) list.remove(list.size()-1);
    }
    /**
     * Same padding and trimming as alignList, applied to the stored thumbnail list against
     * photoUrls.
     */
    private void alignPhotoThumbs(){ while(photoThumbs.size()<photoUrls.size()) photoThumbs.add(""); while(photoThumbs.size()>photoUrls.size()) photoThumbs.remove(photoThumbs.size()-1); }
    /**
     * Out-of-range indices give "" so a missing thumbnail never throws.
     */
    private String idxThumb(int i){ return i>=0 && i<photoThumbs.size()? photoThumbs.get(i):""; }
    private LinearLayout.LayoutParams thumbParams(int px){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(px,px); lp.setMargins(0,0,dp(6),0); return lp; }
    // 长按删图：传下标，只能删其中一个（urlIdx 或 pendIdx），另一个传 -1
    private void confirmDeletePhoto(final int urlIdx,final int pendIdx){
        new AlertDialog.Builder(this).setTitle("删除这张图片？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
                    if (urlIdx>=0 && urlIdx<photoUrls.size()) { photoUrls.remove(urlIdx); if(urlIdx<photoThumbs.size()) photoThumbs.remove(urlIdx); }
                    if (pendIdx>=0 && pendIdx<pendingPhotos.size()) { pendingPhotos.remove(pendIdx); if(pendIdx<pendingThumbs.size()) pendingThumbs.remove(pendIdx); }
                    renderPhotos();
                }})
                .setNegativeButton("取消",null).show();
    }

    /**
     * Reads and writes the existing LinearLayout params, so the view must already belong to a
     * LinearLayout.
     */
    private void setNavWeight(View v,float weight){
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)v.getLayoutParams();
        lp.weight=weight; v.setLayoutParams(lp);
    }
    /**
     * Converts dp to pixels, rounded; at density 2.75, 5dp becomes 14px.
     */
    private int dp(int v){ return Math.round(getResources().getDisplayMetrics().density*v); }

    // ========== 定位：先用最近一次已知位置，再监听 GPS/网络定位 ==========
    private void locate(){ locate(false); }
    // autoSave=true：一拿到坐标就弹框确认并存档（供「刷新定位」用）
    private void locate(boolean autoSave){
        autoSaveLoc = autoSave;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQ_LOC);
            return;
        }
        LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE);
        if (lm==null){ msg("定位服务不可用"); return; }
        Location best=null;
        try{
            List<String> ps=lm.getProviders(true);
            // Picks the most recent fix by timestamp across all enabled providers.
            for (String p:ps){ Location l=lm.getLastKnownLocation(p); if(l!=null && (best==null || l.getTime()>best.getTime())) best=l; }
        }catch(SecurityException ignored){}
        if (best!=null) applyLoc(best);
        if (locListener!=null) try{lm.removeUpdates(locListener);}catch(Exception e){}
        LocationListener ll=locListener=new LocationListener(){
            @Override public void onLocationChanged(Location loc){
                applyLoc(loc);
                // One listener serves both providers, so removing it after the first update stops
                // both.
                try{lm.removeUpdates(this);}catch(Exception e){}
                // The flag is cleared before confirming, so a later fix cannot open a second
                // confirmation.
                if (autoSaveLoc){ autoSaveLoc=false; confirmLocAndSave(); }
            }
            @Override public void onStatusChanged(String p,int s,Bundle b){}
            @Override public void onProviderEnabled(String p){}
            @Override public void onProviderDisabled(String p){}
        };
        try{
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,ll);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0,ll);
        }catch(SecurityException ignored){}
    }
    private void applyLoc(Location l){
        // Accuracy is set before setLoc so the new text already shows the ± metres value.
        locAcc = l.hasAccuracy()? l.getAccuracy() : -1f;
        hasLoc=true; setLoc(l.getLatitude(), l.getLongitude(), "locate", "");
    }
    // 公司定位已锁 → 拒绝修改，提示联系客服
    private void setLoc(double la,double lg,String src,String note){
        if (locLocked){
            Toast.makeText(this,"定位已修改 3 次，已锁定，不能再改；如需更正请联系客服 13000000000",Toast.LENGTH_LONG).show();
            updateLocText();
            return;
        }
        lat=la; lng=lg; locSrc=src; locDirty=true; updateLocText();
        if (note!=null && note.length()>0) msg(note);
    }
    // 卫星信息更新时，已有定位就重画定位文字
    private void watchSat(){ Sat.watch(this, new Runnable(){ public void run(){ if(hasLoc) updateLocText(); }}); }
    /**
     * Appends the satellite summary with a separator, or nothing when the summary is empty.
     */
    private String satTail(){ String s=Sat.summary(); return s.length()>0? (" ｜ "+s):""; }
    private void updateLocText(){
        // Builds the location line from state, coordinates, accuracy, satellite summary and edit
        // count. A locked profile with locEdits=3 ends with " ｜ 已修改 3/3 次 · 已锁定".
        if (Double.isNaN(lat)){ tvLoc.setText("未定位 · 点「刷新定位」取当前位置"+satTail()); return; }
        String state = locDirty ? "待保存的新定位" : "已保存定位";
        String tail  = locLocked ? " ｜ 已修改 "+locEdits+"/"+MAX_EDITS+" 次 · 已锁定"
                     : (locEdits>0 ? " ｜ 已改过 "+locEdits+" 次" : "");
        tvLoc.setText(String.format(Locale.CHINA,"%s %.5f, %.5f%s%s%s",state,lat,lng,
                (locAcc>0? String.format(Locale.CHINA,"（±%.0f 米）",locAcc):""), satTail(), tail)+(locDirty?"":"\n点这行可查看定位修改记录"));
    }
    // 锁定时禁用刷新按钮，定位文字标红
    private void applyLockState(){
        // Called after every lock change so the button and text colour follow locLocked.
        View b=findViewById(R.id.btnLocate); if (b!=null) b.setEnabled(!locLocked);
        if (locLocked) tvLoc.setTextColor(0xFFB00020); else tvLoc.setTextColor(0xFF888888);
    }

    // 定位拿到后反查地名，弹框给用户核对/改地址，确认后只保存定位。
    private void confirmLocAndSave(){
        if (Double.isNaN(lat)) return;
        final double la=lat, lg=lng;
        msg("正在识别当前位置的地名…");
        Geo.reverse(this, la, lg, new Geo.Cb(){ public void onAddr(String addr, String source){
            msg("");
            final String detected = addr==null ? "" : addr.trim();
            final String old = etAddr.getText().toString().trim();
            // 优先用定位识别出来的地址，识别不到就保留原填的。
            String pick = detected.length()>0 ? detected : old;
            String note = "";
            if (detected.length()==0) note="没识别出地名，保留你原来填的地址；也可以在这里自己改。";
            else if (old.length()>0 && !old.equals(detected)) note="原来填的是："+old+"（点「就是这个位置」会换成上面这个）";
            Geo.askConfirm(ProfileActivity.this, la, lg, locAcc, pick, note,
                new Runnable(){ public void run(){ locate(true); }},
                new Geo.Ok(){ public void onOk(String addrText){
                    if (addrText!=null && addrText.length()>0) etAddr.setText(addrText);
                    saveLocOnly();
                }});
        }});
    }
    // 只保存定位（带当前地址）
    private void saveLocOnly(){
        final String t=token();
        if (t.length()==0){ msg("登录已失效，请重新登录"); return; }
        if (!hasLoc || Double.isNaN(lat)){ msg("还没有取到坐标，请点「刷新定位」"); Toast.makeText(this,"还没有取到坐标，请点「刷新定位」",Toast.LENGTH_LONG).show(); return; }
        // 定位已保存且没变：不重复上传
        if (locSaved && !locDirty){
            new AlertDialog.Builder(this).setTitle("定位已经保存过了")
                .setMessage(String.format(Locale.CHINA,"公司定位存一次就行，不用反复更新。\n\n现在这个位置 %.5f, %.5f 已经生效，附近的采购方在 App 里按距离搜供应商时就能找到你了。\n\n以后要换位置时，点一下「刷新定位」就会自动取新坐标并存档。",lat,lng))
                .setPositiveButton("知道了", null).show();
            return;
        }
        final double la=lat, lg=lng; final String addrNow=etAddr.getText().toString().trim();
        final Prog pr=new Prog(this); pr.show("刷新定位","正在取当前位置并保存…",false);
        pr.set(30,"正在上传坐标…");
        pool.execute(new Runnable(){ public void run(){
            try{
                JSONObject body=new JSONObject();
                // Same endpoint as the full save but with only the location fields, plus the
                // address at the moment of confirmation.
                body.put("token",t); body.put("lat",la); body.put("lng",lg); body.put("addr",addrNow); body.put("loc_src",locSrc);
                JSONObject r=new JSONObject(Api.post("/api/profile",body.toString()));
                if(!r.optBoolean("ok")) throw new Exception(r.optString("msg","保存失败"));
                // The count falls back to the local value when absent; loc_blocked means the
                // server refused the coordinates.
                final int cnt=r.optInt("loc_edit_count",locEdits); final boolean blocked=r.optBoolean("loc_blocked"); final String locMsg=r.optString("loc_msg","");
                ui.post(new Runnable(){public void run(){
                    pr.set(100,"已刷新定位"); pr.done();
                    // On refusal, the lock is set from the server's answer and locDirty stays
                    // true, so the point still reads as unsaved.
                    if(blocked){ // 服务端拒收定位：锁定并提示联系客服
                        locEdits=cnt; locLocked=true; applyLockState();
                        new AlertDialog.Builder(ProfileActivity.this).setTitle("定位未保存").setMessage(locMsg+"\n\n请打客服电话 13000000000 由后台更正。")
                            .setPositiveButton("知道了",null).show();
                        return;
                    }
                    locEdits=cnt; locSaved=true; locDirty=false;
                    applyLockState(); updateLocText();
                    Toast.makeText(ProfileActivity.this,"已刷新定位，附近的采购方现在就能按距离找到你",Toast.LENGTH_LONG).show();
                    msg("已刷新定位 · 不用反复更新，换位置时再点一次即可");
                }});
            }catch(final Exception e){ ui.post(new Runnable(){public void run(){pr.done(); msg("保存定位失败："+e.getMessage()); Toast.makeText(ProfileActivity.this,"保存定位失败："+e.getMessage(),Toast.LENGTH_LONG).show();}}); }
        }});
    }
    // 查看定位修改记录：时间 + 原坐标 → 新坐标
    private void showLocLog(){
        final String t=token(); if(t.length()==0){ msg("登录已失效"); return; }
        msg("正在读取定位记录…");
        pool.execute(new Runnable(){ public void run(){
            try{
                JSONObject r=new JSONObject(Api.get("/api/loc_log?token="+t));
                StringBuilder sb=new StringBuilder(); JSONArray it=r.optJSONArray("items"); int n=it==null?0:it.length();
                if(n==0) sb.append("还没有修改过定位。");
                for(int i=0;i<n;i++){ JSONObject x=it.getJSONObject(i);
                    sb.append(i+1).append(". ").append(x.optString("created_at","")).append("\n");
                    if ("init".equals(x.optString("src"))) sb.append("   首次设定 ").append(String.format(Locale.CHINA,"%.5f, %.5f", x.optDouble("new_lat"), x.optDouble("new_lng")));
                    else sb.append("   由 ").append(String.format(Locale.CHINA,"%.5f, %.5f", x.optDouble("old_lat"), x.optDouble("old_lng"))).append("\n   改为 ").append(String.format(Locale.CHINA,"%.5f, %.5f", x.optDouble("new_lat"), x.optDouble("new_lng")));
                    sb.append("\n");
                }
                int cnt=r.optInt("count",0);
                boolean lim=r.optBoolean("limit_enabled");
                // The "/3" maximum is shown only when the server reports the limit as enabled.
                sb.append("\n已修改 ").append(cnt).append(lim?"/"+MAX_EDITS:"").append(" 次");
                if(r.optBoolean("locked")) sb.append("（已达上限，定位已锁定，不能再改）");
                else if(!lim) sb.append("（当前不限制修改次数）");
                ui.post(new Runnable(){public void run(){ new AlertDialog.Builder(ProfileActivity.this).setTitle("定位修改记录").setMessage(sb.toString()).setPositiveButton("知道了",null).show(); }});
            }catch(final Exception e){ ui.post(new Runnable(){public void run(){ msg("读记录失败："+e.getMessage());}}); }
        }});
    }

    // ========== 从微信剪贴板导入定位：高德/腾讯/百度 链接解析 ==========
    private void importWechat() {
        // 读剪贴板
        String txt = "";
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                CharSequence c = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
                if (c != null) txt = c.toString();
            }
        } catch (Exception ignored) {}

        // 识别不到坐标时转手动导入
        final String raw = txt;
        final Prog pr = new Prog(this);
        pr.show("导入定位","正在读取剪贴板…",false);
        pr.set(10, "1/4 正在读取剪贴板…");
        pr.stage(35, 200, "2/4 正在识别坐标（高德/腾讯/百度）…");
        ui.postDelayed(new Runnable(){public void run(){
            // Runs on the main thread through the handler, because parse is pure string work and
            // the dialogs it may lead to need the UI thread.
            final String[] got = parse(raw);
            if (got!=null) {
                pr.set(70, "3/4 正在换算坐标（高德/百度 → GPS）…");
                ui.postDelayed(new Runnable(){public void run(){
                    pr.set(100,"4/4 识别完成");
                    ui.postDelayed(new Runnable(){public void run(){ pr.done(); applyImport(got); }}, 300);
                }}, 320);
            } else { pr.done(); showManualImport(raw); }
        }}, 300);
    }

    // 手动导入兜底：把微信里的位置文本粘进来
    private void showManualImport(String prefill) {
        final EditText et=new EditText(this);
        et.setHint("把微信里的位置消息粘贴到这里");
        et.setText(prefill);
        new AlertDialog.Builder(this).setTitle("从微信导入定位")
            .setMessage("两种取坐标的办法：\n"
                +"1) 高德/百度地图里找到工厂 → 分享 → 复制链接 → 粘到这里；\n"
                +"2) 电脑上打开百度「坐标拾取器」搜厂名点一下，把经纬度（如 23.02923,113.95562）粘到这里。\n"
                +"自动换算成手机 GPS 坐标，距离才准。")
            .setView(et)
            .setPositiveButton("解析", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface d,int w){
                    final String input=et.getText().toString();
                    final Prog pr=new Prog(ProfileActivity.this); pr.show("导入定位","正在识别坐标…",false);
                    pr.set(20,"1/4 已取到文本");
                    pr.stage(50, 200, "2/4 正在识别坐标（高德/腾讯/百度）…");
                    ui.postDelayed(new Runnable(){public void run(){
                        final String[] got=parse(input);
                        if (got==null){ pr.done(); msg("没识别到坐标，请确认复制的是位置链接"); return; }
                        pr.set(75, "3/4 正在换算坐标（高德/百度 → GPS）…");
                        ui.postDelayed(new Runnable(){public void run(){
                            pr.set(100,"4/4 识别完成");
                            ui.postDelayed(new Runnable(){public void run(){ pr.done(); applyImport(got); }}, 300);
                        }}, 320);
                    }}, 300);
                }
            })
            .setNegativeButton("取消",null).show();
    }

    /**
     * Applies a parsed {lat, lng, name} triple as an unsaved "import" location. The name goes into
     * the address only when that field is empty, so typed addresses are kept.
     */
    private void applyImport(String[] got) {
        String addr=(got[2]!=null?got[2]:"");
        // Accuracy is cleared because a pasted coordinate has none; setLoc still refuses the
        // change while locked.
        locAcc=-1f; setLoc(Double.parseDouble(got[0]), Double.parseDouble(got[1]), "import", "已从微信导入定位，点保存后生效");
        if (addr.length()>0 && etAddr.getText().toString().trim().length()==0) etAddr.setText(addr);
        msg("导入成功，别忘了点保存"); Toast.makeText(this,"已从微信导入定位",Toast.LENGTH_SHORT).show();
    }

    /**
     * On a decode error, for example a stray '%', the raw text is returned.
     */
    private static String urlDecode(String s){ try{ return URLDecoder.decode(s,"UTF-8"); }catch(Exception e){ return s; } }

    // 解析位置文本 → {lat,lng,addr} 或 null（返回的是已换算的 GPS 坐标）
    private String[] parse(String s){
        if (s==null || s.length()==0) return null;
        String one = s.replace("\n"," ");
        try {
            Matcher ma;
            // The second capture is passed first; like the other patterns but Baidu's it uses
            // conversion kind 1.
            if ((ma=Pattern.compile(P_AMAP).matcher(one)).find()) return conv(new double[]{Double.parseDouble(ma.group(2)),Double.parseDouble(ma.group(1))},1,one);
            if ((ma=Pattern.compile(P_TENCENT).matcher(one)).find()) return conv(new double[]{Double.parseDouble(ma.group(2)),Double.parseDouble(ma.group(1))},1,one);
            if ((ma=Pattern.compile(P_BAIDU).matcher(one)).find()) return conv(new double[]{Double.parseDouble(ma.group(1)),Double.parseDouble(ma.group(2))},2,one);
            if ((ma=Pattern.compile(P_LL).matcher(one)).find()) return conv(new double[]{Double.parseDouble(ma.group(1)),Double.parseDouble(ma.group(2))},1,one);
        } catch(Exception e){}
        return null;
    }
    /**
     * Kind 2 goes through bd2wgs and anything else through gcj2wgs. Results are formatted with six
     * decimals in Locale.US, so applyImport's Double.parseDouble always reads a '.' decimal point.
     */
    private String[] conv(double[] p,int kind,String one){
        double[] c=kind==2?Coord.bd2wgs(p[0],p[1]):Coord.gcj2wgs(p[0],p[1]);
        return new String[]{String.format(Locale.US,"%.6f",c[0]),String.format(Locale.US,"%.6f",c[1]),pickName(one)};
    }
    /**
     * Looks for a name-like key first, then an address key, and returns "" when neither appears.
     */
    private String pickName(String one){
        try{
            Matcher mn=Pattern.compile(P_NAME).matcher(one); if(mn.find()) return urlDecode(mn.group(1));
            Matcher md=Pattern.compile(P_ADDR).matcher(one); if(md.find()) return urlDecode(md.group(1));
        }catch(Exception e){}
        return "";
    }

    // ========== 保存 ==========
    // 公司名称必填；先上传图片，再提交公司资料，最后提交设备列表。
    private void save(){
        final String name=etName.getText().toString().trim();
        if (name.length()==0){ showStep(1); msg("请填公司名称"); return; }
        final String t=token();
        if (t.length()==0){ msg("登录已失效，请重新登录"); return; }

        btnNext.setEnabled(false); btnPrev.setEnabled(false); msg("保存中…");
        final String contact=etContact.getText().toString().trim(), nickname=etNickname.getText().toString().trim(), crafts=etCrafts.getText().toString().trim(),
                addr=etAddr.getText().toString().trim(), ref=etRef.getText().toString().trim();
        // Location is copied now so a fix arriving during the upload cannot change what is sent.
        final double fLa=lat, fLg=lng;
        final List<MachineDraft> drafts=collectMachineDrafts();
        final JSONArray ms=new JSONArray(); int newMachinePhotos=0;
        // Counts rows with a pending photo so the progress total includes their uploads.
        try{ for(MachineDraft d:drafts){ ms.put(d.json); if(d.state!=null && d.state.pendingPhoto!=null) newMachinePhotos++; } }catch(Exception e){}

        final byte[] qrBytes=pendingQr;
        // Copies of the pending lists, so later edits on the main thread do not affect the running
        // upload.
        final List<byte[]> pp=new ArrayList<>(pendingPhotos), pt=new ArrayList<>(pendingThumbs);
        // For 2 factory photos and no machine photos, total is 5. The steps then show 18, 54 and
        // 72 percent by integer division, and finally a fixed 95.
        final int total=1+pp.size()+newMachinePhotos+2;   // 二维码+工厂图+设备图+公司资料+设备提交

        final Prog pr=new Prog(this); pr.show("保存资料","正在上传…",false);
        pr.set(0,"0/"+total+" 正在上传联系人二维码…");
        pool.execute(new Runnable(){ public void run(){
            try{
                // Starts from the current QR URL, so an unchanged QR is sent as it was.
                String qrUrl=ProfileActivity.this.qrUrl;
                if (qrBytes!=null){ final String[] ur=upload(t, qrBytes, "qr"); qrUrl=ur[0]; }
                // The QR step counts as done even when nothing was uploaded, keeping the step
                // count equal to total.
                int done=1;
                pr.set(90*done/total, done+"/"+total+" 联系人二维码已上传");

                // Existing URLs come first, with the thumbnail list padded to match before new
                // uploads are appended, so indices stay paired.
                final List<String> allUrls=new ArrayList<>(photoUrls), allThumbs=new ArrayList<>(photoThumbs);
                alignList(allThumbs, allUrls.size());
                for(int i=0;i<pp.size();i++){
                    final String[] ur=upload(t,pp.get(i),"photo"); allUrls.add(ur[0]);
                    // When the server returns no thumbnail URL, the locally made thumbnail is
                    // uploaded separately as "photo_t".
                    String th=ur[1]; if(th.length()==0 && i<pt.size()) th=upload(t,pt.get(i),"photo_t")[0];
                    allThumbs.add(th);
                    done++; pr.set(90*done/total, done+"/"+total+" 工厂图片已上传");
                }
                for (MachineDraft md : drafts) {
                    MachineRowState st = md.state;
                    if (st == null || st.pendingPhoto == null) continue;
                    // A thumbnail comes from the server, then from uploading the local thumbnail,
                    // and last from Img.thumbUrl of the full image.
                    final String[] ur=upload(t,st.pendingPhoto, "machine"); String th=ur[1];
                    if(th.length()==0 && st.pendingThumb!=null) th=upload(t,st.pendingThumb, "machine_t")[0];
                    if(th.length()==0) th=Img.thumbUrl(ur[0]);
                    // The row state and the outgoing JSON both get the new URLs, and the pending
                    // bytes are released.
                    st.photoUrl=ur[0]; st.thumbUrl=th; st.pendingPhoto=null; st.pendingThumb=null;
                    md.json.put("photo", ur[0]); md.json.put("photo_thumb", th);
                    done++; pr.set(90*done/total, done+"/"+total+" 设备图片已上传");
                }

                JSONObject body=new JSONObject();
                body.put("token",t); body.put("name",name); body.put("contact",contact); body.put("nickname",nickname); body.put("crafts",crafts); body.put("addr",addr);
                body.put("qr_image",qrUrl);
                JSONArray pa=new JSONArray(); for(String u:allUrls) pa.put(u); body.put("photos",pa);
                // Lengths are aligned again right before sending so both arrays always have the
                // same size.
                alignList(allThumbs, allUrls.size());   // 清单长度必须跟图片数对齐，短了就留空位
                JSONArray pta=new JSONArray(); for(String u:allThumbs) pta.put(u); body.put("photos_thumb",pta);
                // 有定位才带上坐标和来源
                if (!Double.isNaN(fLa)){ body.put("lat",fLa); body.put("lng",fLg); body.put("loc_src",locSrc); }
                if (ref.length()>0) body.put("ref",ref);   // 填了才绑定推荐码
                JSONObject comResp=new JSONObject(Api.post("/api/profile", body.toString()));
                if(!comResp.optBoolean("ok")) throw new Exception(comResp.optString("msg","保存失败"));
                // 定位校验结果：服务端可能拒收定位并给出提示
                final boolean blocked=comResp.optBoolean("loc_blocked"); final String locMsg=comResp.optString("loc_msg","");
                // While LOC_LIMIT_ENABLED is false this sets locLocked to false whatever the
                // server sends.
                locEdits=comResp.optInt("loc_edit_count",locEdits); locLocked=comResp.optBoolean("loc_locked",false) && LOC_LIMIT_ENABLED;

                done++; pr.set(90*done/total, done+"/"+total+" 公司资料已保存，正在提交加工设备…");
                JSONObject machineBody=new JSONObject(); machineBody.put("token",t); machineBody.put("list",ms);
                // Machines go only after the company save succeeds; an error in either becomes the
                // failure message.
                JSONObject machineResp=new JSONObject(Api.post("/api/machines", machineBody.toString()));
                if(!machineResp.optBoolean("ok")) throw new Exception(machineResp.optString("msg","设备保存失败"));
                done++; pr.set(95,done+"/"+total+" 全部提交完成");
                final String rmsg = comResp.optString("ref_msg","");
                ui.post(new Runnable(){public void run(){
                    pr.set(100,"已保存，已上线"); pr.done();
                    SharedPreferences sp=getSharedPreferences("supplier_app",MODE_PRIVATE);
                    // Marks the profile done and remembers the shop name in the shared preferences
                    // file that also holds the token.
                    sp.edit().putString("shop_name",name).putBoolean("profile_done",true).apply();
                    btnNext.setEnabled(true); btnPrev.setEnabled(true);
                    // The location sent with the profile now counts as saved, so it no longer
                    // reads as pending.
                    locDirty=false; applyLockState(); updateLocText();   // 定位已随保存生效
                    String tip="已保存，已上线" + (rmsg.length()>0?("（"+rmsg+"）"):"")
                        + (locMsg.length()>0?("；"+locMsg):"");
                    Toast.makeText(ProfileActivity.this,tip,Toast.LENGTH_LONG).show();
                    if (blocked){   // 定位被拒收：提示联系客服
                        new AlertDialog.Builder(ProfileActivity.this).setTitle("定位未保存").setMessage(locMsg+"\n\n请打客服电话 13000000000 由后台更正。")
                            .setPositiveButton("知道了",null).show();
                    }
                    // The picked images are uploaded now, so they no longer wait.
                    pendingPhotos.clear(); pendingThumbs.clear(); pendingQr=null;
                    // A first fill-in goes on to the main screen, as its button says.
                    if (first) { startActivity(new Intent(ProfileActivity.this,MainActivity.class)); finish(); return; }
                    // Reloading from the server refreshes the form and, now that first is false
                    // and a name exists, switches to the read-only cards.
                    first=false; step=0; loadMe();
                }});
            }catch(final Exception e){ ui.post(new Runnable(){public void run(){pr.done(); btnNext.setEnabled(true); btnPrev.setEnabled(true); if(Api.isServerDown(e)) Api.showServerDown(ProfileActivity.this); else msg("失败："+e.getMessage());}}); }
        }});
    }

    /**
     * Sends the bytes as one JSON body, Base64 without line breaks, and throws on a response with
     * ok false. It returns {full URL, thumbnail URL}, deriving the thumbnail from the full URL
     * when the server gives none.
     */
    private String[] upload(String t,byte[] bytes,String kind)throws Exception{
        JSONObject b=new JSONObject();
        b.put("token",t); b.put("kind",kind); b.put("ext","jpg");
        b.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        JSONObject r=new JSONObject(Api.post("/api/upload",b.toString()));
        if(!r.optBoolean("ok")) throw new Exception(r.optString("msg","图片上传失败"));
        String big=r.optString("url",""), th=r.optString("thumb","");
        return new String[]{big, th.length()==0?Img.thumbUrl(big):th};
    }

    private void msg(String m){ tvMsg.setText(m); }

    @Override public void onRequestPermissionsResult(int req,String[] p,int[] r){
        // Retries only when the first requested permission, fine location, was granted;
        // autoSaveLoc still holds the mode from the original request.
        if (req==REQ_LOC && r.length>0 && r[0]==PackageManager.PERMISSION_GRANTED) locate(autoSaveLoc);
    }
    /**
     * During a first fill-in, back asks first and can go to MainActivity instead; otherwise it
     * behaves normally.
     */
    @Override public void onBackPressed(){ if(first){ new AlertDialog.Builder(this).setTitle("还没填资料").setMessage("资料可以稍后在「我的 → 编辑我的资料」里再填。现在先看供应商列表？").setPositiveButton("先看列表", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){startActivity(new Intent(ProfileActivity.this,MainActivity.class));finish();}}).setNegativeButton("继续填写",null).show();} else super.onBackPressed(); }
    /**
     * Interrupts any running upload or fetch so its callbacks do not outlive the screen, and
     * removes a location listener that is still waiting for a fix.
     */
    @Override protected void onDestroy(){ super.onDestroy(); try{pool.shutdownNow();}catch(Exception e){}
        if (locListener!=null) try{((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(locListener);}catch(Exception e){} }
}
