package com.obnevio.supplier;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ad_forging = 2130771969, bg_badge = 2130771970, bg_card = 2130771971, bg_photo = 2130771972, bg_pill_dark = 2130771973, bg_pill_ok = 2130771974;
        public static int bg_skip = 2130771975, bg_splash = 2130771976, ic_launcher = 2130771977, ic_launcher_background = 2130771978, ic_launcher_foreground = 2130771979, ic_logo = 2130771980;
        private drawable() {}
    }
    public static final class id {
        public static int adBar = 2130837504, btnAddMachine = 2130837505, btnDel = 2130837506, btnHist = 2130837507, btnLocate = 2130837508, btnMain = 2130837509, btnNext = 2130837510;
        public static int btnPickMachinePhoto = 2130837511, btnPickPhotos = 2130837512, btnPickQr = 2130837513, btnPrev = 2130837514, btnReEdit = 2130837515, btnRefresh = 2130837516, btnReset = 2130837517;
        public static int btnSave = 2130837518, btnSearch = 2130837519, btnSkip = 2130837520, etA = 2130837521, etAddr = 2130837522, etAnswer = 2130837523, etContact = 2130837524, etCraft = 2130837525;
        public static int etCrafts = 2130837526, etModel = 2130837527, etName = 2130837528, etNewPwd = 2130837529, etNewPwd2 = 2130837530, etNickname = 2130837531, etPhone = 2130837532, etPwd = 2130837533;
        public static int etQ = 2130837534, etQty = 2130837535, etRef = 2130837536, etSearch = 2130837537, etSecA = 2130837538, etSecQ = 2130837539, etSpec = 2130837540, imgSplash = 2130837541;
        public static int ivAd = 2130837542, ivMachinePhoto = 2130837543, ivQr = 2130837544, list = 2130837545, llMachines = 2130837546, llNav = 2130837547, llPhotos = 2130837548, llStep2 = 2130837549;
        public static int llView = 2130837550, llViewBody = 2130837551, navSpacerL = 2130837552, navSpacerR = 2130837553, page1 = 2130837554, page2 = 2130837555, page3 = 2130837556, spRadius = 2130837557;
        public static int svMain = 2130837558, tvAd = 2130837559, tvAdLine = 2130837560, tvCall = 2130837561, tvCraftsHint = 2130837562, tvDist = 2130837563, tvForgot = 2130837564, tvHead = 2130837565;
        public static int tvHeader = 2130837566, tvLoc = 2130837567, tvLocHint = 2130837568, tvMsg = 2130837569, tvMyCode = 2130837570, tvName = 2130837571, tvNo = 2130837572, tvPhotoCount = 2130837573;
        public static int tvQuestion = 2130837574, tvSecurity = 2130837575, tvStatus = 2130837576, tvStep = 2130837577, tvSub = 2130837578, tvSummary = 2130837579, tvSwap = 2130837580, tvTag = 2130837581, tvTitle = 2130837582;
        private id() {}
    }
    public static final class layout {
        public static int activity_login = 2130903040, activity_main = 2130903041, activity_profile = 2130903042, activity_recover = 2130903043, activity_security = 2130903044;
        public static int activity_splash = 2130903045, ad_bar = 2130903046, item_header = 2130903047, item_machine = 2130903048, item_supplier = 2130903049;
        private layout() {}
    }
    public static final class mipmap { public static int ic_launcher = 2130968576, ic_launcher_fore = 2130968577; private mipmap() {} }
    public static final class string { public static int app_name = 2131034112; private string() {} }
    public static final class style { public static int AppTheme = 2131099648, SplashPill = 2131099649, SplashTheme = 2131099650; private style() {} }
}
