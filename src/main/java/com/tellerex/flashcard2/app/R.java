package com.tellerex.flashcard2.app;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int speeds_e = 2130771968;
        public static int speeds_v = 2130771969;
    }

    public static final class color {
        private color() {}

        public static int backg = 2130903040;
        public static int backg2 = 2130903041;
        public static int black = 2130903042;
        public static int darkgreen = 2130903043;
        public static int gray = 2130903044;
        public static int green = 2130903045;
        public static int ic_launcher_background = 2130903046;
        public static int lgreen = 2130903047;
        public static int lightblue = 2130903048;
        public static int lightblue2 = 2130903049;
        public static int pink = 2130903053;
        public static int pink2 = 2130903054;
        public static int white = 2130903059;
    }

    public static final class drawable {
        private drawable() {}

        public static int desk = 2131034112;
        public static int ic_badge = 2131034113;
        public static int ic_badge1 = 2131034114;
        public static int ic_clear = 2131034115;
        public static int ic_exit = 2131034116;
        public static int ic_help = 2131034117;
        public static int ic_help2 = 2131034118;
        public static int ic_jog_dial_sound_on = 2131034119;
        public static int ic_list = 2131034120;
        public static int ic_list_old = 2131034121;
        public static int ic_menu_search = 2131034122;
        public static int ic_pause = 2131034123;
        public static int ic_play = 2131034124;
        public static int ic_play1 = 2131034125;
        public static int ic_pre = 2131034126;
        public static int ic_preferences = 2131034127;
        public static int ic_preferences_old = 2131034128;
        public static int ic_search = 2131034129;
        public static int ic_sound_off = 2131034130;
        public static int ic_sound_on1 = 2131034131;
        public static int ic_sound_on2 = 2131034132;
        public static int ic_sound_on3 = 2131034133;
        public static int ic_sound_on4 = 2131034134;
        public static int ic_sound_on5 = 2131034135;
        public static int ic_sound_on6 = 2131034136;
        public static int ic_speed = 2131034137;
        public static int ic_speedold = 2131034138;
        public static int ic_stop = 2131034139;
        public static int ic_uninstall = 2131034140;
        public static int ic_voice = 2131034141;
        public static int ic_voicepause = 2131034142;
        public static int ic_voiceplay = 2131034143;
        public static int ic_voiceplay2 = 2131034144;
        public static int ic_voiceplayicon = 2131034145;
        public static int ic_voiceplayicon2 = 2131034146;
        public static int ic_voiceplaystop = 2131034147;
        public static int ic_voicestop = 2131034148;
        public static int ic_zoomin = 2131034149;
        public static int ic_zoomout = 2131034150;
        public static int icon = 2131034151;
        public static int p1 = 2131034164;
        public static int p2 = 2131034165;
        public static int p3 = 2131034166;
        public static int proglogo = 2131034167;
        public static int progress_drawable = 2131034168;
        public static int proof = 2131034169;
        public static int thumb_drawable = 2131034170;
        public static int tellerex = 2131034171;
        public static int tellerex_notfound = 2131034172;
        public static int tellerex_notfound1 = 2131034173;
        public static int tellerex_notfound2 = 2131034174;
    }

    public static final class id {
        private id() {}

        public static int Smsg = 2131099648;
        public static int bottomtext = 2131099659;
        public static int className = 2131099665;
        public static int clearBtn = 2131099666;
        public static int downloadBtn = 2131099669;
        public static int gridview = 2131099676;
        public static int helpBtn = 2131099677;
        public static int icon = 2131099678;
        public static int iconL = 2131099679;
        public static int ie = 2131099681;
        public static int ig = 2131099682;
        public static int imageview_cover_art = 2131099683;
        public static int item_name = 2131099686;
        public static int listall = 2131099690;
        public static int middletext = 2131099692;
        public static int msgTxt = 2131099693;
        public static int overlap = 2131099699;
        public static int playBtn = 2131099700;
        public static int recBtn = 2131099701;
        public static int searchBtn = 2131099705;
        public static int searchL = 2131099706;
        public static int selectBtn = 2131099707;
        public static int serialT = 2131099708;
        public static int speed_sb = 2131099709;
        public static int sroot = 2131099710;
        public static int tableRow2 = 2131099713;
        public static int titleIV = 2131099721;
        public static int toptext = 2131099723;
        public static int vcount = 2131099724;
        public static int wVersion = 2131099725;
        public static int webview = 2131099726;
    }

    public static final class layout {
        private layout() {}

        public static int buttons = 2131230720;
        public static int ie = 2131230721;
        public static int linearlayout_book = 2131230722;
        public static int listall = 2131230723;
        public static int listall_row = 2131230724;
        public static int login = 2131230725;
        public static int main = 2131230726;
        public static int main_grid = 2131230727;
        public static int mychbox = 2131230728;
        public static int mypreftext = 2131230729;
        public static int pp1 = 2131230745;
        public static int row_horizontal = 2131230746;
        public static int row_horizontal1_1 = 2131230747;
        public static int row_horizontal1_2 = 2131230748;
        public static int row_horizontal1_3 = 2131230749;
        public static int row_horizontal2_12 = 2131230750;
        public static int row_horizontal2_13 = 2131230751;
        public static int row_horizontal2_23 = 2131230752;
        public static int row_horizontal_s = 2131230753;
        public static int speedbar = 2131230754;
        public static int titlebar = 2131230755;
        public static int welcome = 2131230756;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_round = 2131296258;
    }

    public static final class string {
        private string() {}

        public static int Chinese = 2131361792;
        public static int Japanese = 2131361793;
        public static int about = 2131361794;
        public static int about1 = 2131361795;
        public static int about_msg1 = 2131361796;
        public static int about_msg2 = 2131361797;
        public static int about_msg3 = 2131361798;
        public static int about_msg4 = 2131361799;
        public static int about_msg5 = 2131361800;
        public static int app_name = 2131361801;
        public static int app_name2 = 2131361802;
        public static int cc1 = 2131361803;
        public static int cc2 = 2131361804;
        public static int checkDrm = 2131361805;
        public static int chncolor = 2131361806;
        public static int clear = 2131361807;
        public static int clearAll = 2131361808;
        public static int colorhelp = 2131361809;
        public static int colorhelptitle = 2131361810;
        public static int connectNetworkFirst = 2131361811;
        public static int continue2play = 2131361812;
        public static int courseUpdater = 2131361813;
        public static int downbs = 2131361814;
        public static int download = 2131361815;
        public static int download_help = 2131361816;
        public static int downloadcourse = 2131361817;
        public static int downloadcoursehelp = 2131361818;
        public static int drmExpire = 2131361819;
        public static int drmExpireS = 2131361820;
        public static int drmFail = 2131361821;
        public static int drmMsg = 2131361822;
        public static int drmOk = 2131361823;
        public static int e601 = 2131361824;
        public static int e602 = 2131361825;
        public static int e603 = 2131361826;
        public static int editTitle = 2131361827;
        public static int editTitle_s = 2131361828;
        public static int errorDtn = 2131361829;
        public static int exit = 2131361830;
        public static int exitMsg = 2131361831;
        public static int file_error = 2131361832;
        public static int file_not_found = 2131361833;
        public static int file_not_founds = 2131361834;
        public static int file_not_founds2 = 2131361835;
        public static int fileexist = 2131361836;
        public static int help = 2131361837;
        public static int help1 = 2131361838;
        public static int help2reg = 2131361839;
        public static int helptxt = 2131361840;
        public static int helptxt2 = 2131361841;
        public static int homepage_uri = 2131361842;
        public static int hor = 2131361843;
        public static int intervalTitle = 2131361844;
        public static int intervalTitle_s = 2131361845;
        public static int jcncolor = 2131361846;
        public static int jpncolor = 2131361847;
        public static int kan = 2131361848;
        public static int lastword = 2131361849;
        public static int listAll = 2131361850;
        public static int listMsg = 2131361851;
        public static int main_no_items = 2131361852;
        public static int morethanonedisplay = 2131361853;
        public static int msg = 2131361854;
        public static int nextstep = 2131361855;
        public static int noCourses = 2131361856;
        public static int no_record = 2131361857;
        public static int noacc1 = 2131361858;
        public static int noacc2 = 2131361859;
        public static int noacc3 = 2131361860;
        public static int noacc4 = 2131361861;
        public static int nocast = 2131361862;
        public static int nodebug = 2131361863;
        public static int noexit = 2131361864;
        public static int nohdmi = 2131361865;
        public static int pause = 2131361866;
        public static int pauseandplay = 2131361867;
        public static int pauseandrecord = 2131361868;
        public static int pauseandreg = 2131361869;
        public static int play = 2131361870;
        public static int playall = 2131361871;
        public static int playall_s = 2131361872;
        public static int playallsec = 2131361873;
        public static int playhelp = 2131361874;
        public static int playold = 2131361875;
        public static int playoldrecord = 2131361876;
        public static int privateActivity = 2131361877;
        public static int recordhelp = 2131361878;
        public static int refreshCos = 2131361879;
        public static int refreshCosDes = 2131361880;
        public static int regFail = 2131361881;
        public static int regOk = 2131361882;
        public static int reg_required = 2131361883;
        public static int reghelp = 2131361884;
        public static int replace = 2131361885;
        public static int retrievingData = 2131361886;
        public static int sdnotfound = 2131361887;
        public static int search = 2131361888;
        public static int selectAll = 2131361889;
        public static int setup = 2131361890;
        public static int speed = 2131361891;
        public static int speedlistTitle = 2131361892;
        public static int speedlistTitle_s = 2131361893;
        public static int start = 2131361894;
        public static int startrecord = 2131361895;
        public static int title = 2131361897;
        public static int title1 = 2131361898;
        public static int title2 = 2131361899;
        public static int uninstall = 2131361900;
        public static int uninstallL = 2131361901;
        public static int uninstallcos = 2131361902;
        public static int uninstallcosDes = 2131361903;
        public static int ver = 2131361904;
        public static int waitMsg = 2131361905;
        public static int welcome2 = 2131361906;
        public static int welcome21 = 2131361907;
        public static int welcome3 = 2131361908;
        public static int word = 2131361909;
        public static int zoomin = 2131361910;
        public static int zoomout = 2131361911;
    }

    public static final class style {
        private style() {}

        public static int TitleBar = 2131427338;
        public static int TitleBarTheme = 2131427339;
        public static int big = 2131427343;
        public static int bigT = 2131427344;
        public static int mm = 2131427345;
        public static int ss = 2131427346;
        public static int ss2 = 2131427347;
        public static int ss3 = 2131427348;
        public static int ss4 = 2131427349;
        public static int tss = 2131427350;
        public static int tellerexDialogTheme = 2131427351;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131558400;
        public static int pref = 2131558401;
    }
}
