package com.obtaza.browser;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name        = 2131689500;
        public static int url_hint        = 2131689640;
        public static int btn_back        = 2131689509;
        public static int btn_forward     = 2131689510;
        public static int btn_refresh     = 2131689511;
        public static int no_internet     = 2131689627;
        public static int blocked_message = 2131689502;
        public static int exit_title      = 2131689519;
        public static int exit_message    = 2131689518;
        public static int yes             = 2131689641;
        public static int no              = 2131689626;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary      = 2131034161;
        public static int colorPrimaryDark  = 2131034162;
        public static int white             = 2131034859;
        public static int colorAccent       = 2131034157;
        public static int colorBackground   = 2131034158;
        public static int colorBlocked      = 2131034159;
        public static int colorBlockedBg    = 2131034160;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_back           = 2131165319;
        public static int ic_forward        = 2131165322;
        public static int url_bar_bg        = 2131165409;
        public static int ic_launcher_fg    = 2131165324;
        public static int ic_refresh        = 2131165332;
    }

    public static final class id {
        private id() {}
        public static int webView     = 2131231255;
        public static int urlBar      = 2131231244;
        public static int btnBack     = 2131230822;
        public static int btnForward  = 2131230832;
        public static int btnRefresh  = 2131230837;
        public static int btnHome     = 2131230833;
        public static int btnBookmark = 2131230825;
        public static int btnAdmin    = 2131230820;
        public static int progressBar = 2131231108;
        public static int tvVpnStatus = 2131231239;
        public static int etPassword  = 2131230931;
        public static int btnLogin    = 2131230834;
        public static int loginView   = 2131230993;
        public static int panelView   = 2131231093;
        public static int btnAddAllow = 2131230818;
        public static int btnAddBlock = 2131230819;
        public static int btnAnalyze = 2131230821;
        public static int btnBackToMain = 2131230823;
        public static int btnBattery = 2131230824;
        public static int btnChangePw = 2131230826;
        public static int btnClearLogs = 2131230827;
        public static int btnClose = 2131230828;
        public static int btnDeviceAdmin = 2131230829;
        public static int btnFilter = 2131230830;
        public static int btnFinish = 2131230831;
        public static int btnLogs = 2131230835;
        public static int btnNextWelcome = 2131230836;
        public static int btnRefreshLogs = 2131230838;
        public static int btnReset = 2131230839;
        public static int btnSetPassword = 2131230840;
        public static int btnShareLogs = 2131230841;
        public static int btnStartVpn = 2131230842;
        public static int btnStats = 2131230843;
        public static int btnStrictMode = 2131230844;
        public static int btnToggleVpn = 2131230845;
        public static int btnUpdateBlocklist = 2131230846;
        public static int etLoginPw = 2131230927;
        public static int etNew = 2131230928;
        public static int etNew2 = 2131230929;
        public static int etOld = 2131230930;
        public static int etPasswordConfirm = 2131230932;
        public static int scrollView = 2131231130;
        public static int stepDone = 2131231178;
        public static int stepPassword = 2131231179;
        public static int stepVpn = 2131231180;
        public static int stepWelcome = 2131231181;
        public static int tvError = 2131231233;
        public static int tvIssues = 2131231234;
        public static int tvLogs = 2131231235;
        public static int tvStatus = 2131231236;
        public static int tvSummary = 2131231237;
        public static int tvTop = 2131231238;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main        = 2131427358;
        public static int activity_setup       = 2131427359;
        public static int activity_admin       = 2131427356;
        public static int activity_stats       = 2131427360;
        public static int activity_log_viewer  = 2131427357;
        public static int dialog_change_pw     = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131755019;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 2131886080;
    }
}
