package com.melsatra.comiccms;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034840;
        public static int purple_500 = 2131034841;
        public static int purple_700 = 2131034842;
        public static int teal_200 = 2131034860;
        public static int teal_700 = 2131034861;
        public static int white = 2131034864;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165324;
        public static int ic_launcher_foreground = 2131165325;
        public static int dialog = 2131165319;
        public static int rounded_corner_white = 2131165407;
    }

    public static final class id {
        private id() {}
        public static int ad_hf = 2131230796;
        public static int ad_kp = 2131230797;
        public static int ad_xxl = 2131230798;
        public static int addbook = 2131230801;
        public static int adcstext = 2131230799;
        public static int addbooktext = 2131230802;
        public static int alltext = 2131230806;
        public static int announcement_button = 2131230810;
        public static int announcement_content_container = 2131230811;
        public static int announcement_highlight_container = 2131230812;
        public static int announcement_highlight_text = 2131230813;
        public static int announcement_title = 2131230814;
        public static int announcement_welcome = 2131230815;
        public static int bt = 2131230836;
        public static int bottomSheetLayout = 2131230831;
        public static int bottomSheetLayoutb = 2131230832;
        public static int bottomnav = 2131230834;
        public static int booklayout = 2131230828;
        public static int bottomdownlayout = 2131230833;
        public static int booksmart = 2131230829;
        public static int chapter_info_container = 2131230847;
        public static int chapter_name_text = 2131230848;
        public static int chapter_progress_text = 2131230849;
        public static int chapter_title = 2131230850;
        public static int chapterlist = 2131230851;
        public static int clear_history = 2131230857;
        public static int clear = 2131230856;
        public static int cover = 2131230879;
        public static int click = 2131230859;
        public static int content = 2131230868;
        public static int content_subtitle = 2131230871;
        public static int content_text = 2131230872;
        public static int control_footer = 2131230874;
        public static int control_header = 2131230875;
        public static int cover_bg = 2131230880;
        public static int desc = 2131230891;
        public static int downlist = 2131230905;
        public static int edittext = 2131230918;
        public static int end = 2131230921;
        public static int fanzhuan = 2131230929;
        public static int gkgg = 2131230947;
        public static int gxsj = 2131230954;
        public static int hcfanzhuan = 2131230955;
        public static int hclist = 2131230956;
        public static int hcsmart = 2131230957;
        public static int history_chip_group = 2131230960;
        public static int history_container = 2131230961;
        public static int homelayout = 2131230964;
        public static int hot = 2131230967;
        public static int huancunlayout = 2131230968;
        public static int image_area = 2131230975;
        public static int imagelist = 2131230976;
        public static int jrsjbtn = 2131230983;
        public static int jrsjtxt = 2131230984;
        public static int js = 2131230985;
        public static int ljydbtn = 2131230998;
        public static int ljydtxt = 2131230999;
        public static int loading_progress = 2131231000;
        public static int loading_text = 2131231001;
        public static int lsjl = 2131231002;
        public static int lslist = 2131231003;
        public static int lstext = 2131231004;
        public static int lwimg = 2131231005;
        public static int main_menu_book = 2131231007;
        public static int main_menu_down = 2131231008;
        public static int main_menu_home = 2131231009;
        public static int main_menu_my = 2131231010;
        public static int main_menu_qbook = 2131231011;
        public static int modeJapanese = 2131231039;
        public static int modeNormal = 2131231040;
        public static int modeVertical = 2131231041;
        public static int my_ad_xxl = 2131231073;
        public static int mylayout = 2131231074;
        public static int no_result_layout = 2131231084;
        public static int pagerContainer = 2131231109;
        public static int pf = 2131231120;
        public static int pic = 2131231121;
        public static int progress_horizontal = 2131231127;
        public static int rank = 2131231129;
        public static int ranklist = 2131231130;
        public static int ranksmart = 2131231131;
        public static int rbooklist = 2131231133;
        public static int readModeGroup = 2131231134;
        public static int ritemtwa = 2131231146;
        public static int ritemlayouta = 2131231142;
        public static int ritemlayoutb = 2131231143;
        public static int ritemlayoutc = 2131231144;
        public static int ritemlayoutd = 2131231145;
        public static int ritemtwb = 2131231147;
        public static int ritemtwc = 2131231148;
        public static int ritemtwd = 2131231149;
        public static int rootLayout = 2131231150;
        public static int rootlayout = 2131231151;
        public static int Recommend = 2131230730;
        public static int Recommendsmart = 2131230732;
        public static int Recommendlist = 2131230731;
        public static int search_btn = 2131231166;
        public static int search_btn_container = 2131231167;
        public static int seekbar = 2131231176;
        public static int seekbartext = 2131231178;
        public static int seekbarlayout = 2131231177;
        public static int sggg = 2131231182;
        public static int Sort = 2131230739;
        public static int showchapter = 2131231187;
        public static int shortcut = 2131231183;
        public static int showdown = 2131231188;
        public static int showml = 2131231189;
        public static int showset = 2131231190;
        public static int sortlist = 2131231198;
        public static int sortpgview = 2131231199;
        public static int sortsmart = 2131231200;
        public static int soulist = 2131231201;
        public static int startlsjl = 2131231226;
        public static int startls = 2131231225;
        public static int startsearch = 2131231227;
        public static int syz = 2131231234;
        public static int text_area = 2131231256;
        public static int time = 2131231266;
        public static int time_battery_text = 2131231267;
        public static int title = 2131231268;
        public static int tjlist = 2131231271;
        public static int tv_update = 2131231284;
        public static int update = 2131231289;
        public static int uptext = 2131231295;
        public static int uptime = 2131231296;
        public static int update_cancel = 2131231290;
        public static int update_content = 2131231291;
        public static int update_download = 2131231292;
        public static int update_title = 2131231293;
        public static int update_version = 2131231294;
        public static int user = 2131231298;
        public static int userpic = 2131231300;
        public static int username = 2131231299;
        public static int viewPager2 = 2131231302;
        public static int volumePageSwitch = 2131231310;
        public static int xyz = 2131231319;
        public static int website_link = 2131231311;
        public static int webview = 2131231313;
        public static int webtitle = 2131231312;
    }

    public static final class layout {
        private layout() {}
        public static int fragment_image = 2131427374;
        public static int dialog_announcement = 2131427372;
        public static int dialog_update = 2131427373;
        public static int item_announcement_content = 2131427376;
        public static int fragment_list_sort = 2131427375;
        public static int item_chapter_header = 2131427377;
        public static int item_end = 2131427378;
        public static int item_loading = 2131427379;
        public static int item_pager_image = 2131427380;
        public static int list_book = 2131427381;
        public static int list_chapter = 2131427382;
        public static int ls = 2131427386;
        public static int list_down_item = 2131427385;
        public static int search = 2131427445;
        public static int main = 2131427392;
        public static int start = 2131427454;
        public static int vwchapter = 2131427456;
        public static int vwcomic = 2131427457;
        public static int vwdownchapter = 2131427458;
        public static int webview = 2131427459;
        public static int list_comic = 2131427383;
        public static int list_comicimage = 2131427384;
    }

    public static final class menu {
        private menu() {}
        public static int main = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int book = 2131623936;
        public static int caiji = 2131623937;
        public static int cpbook = 2131623938;
        public static int cpend = 2131623939;
        public static int cpml = 2131623940;
        public static int cpset = 2131623941;
        public static int cpstart = 2131623942;
        public static int down = 2131623943;
        public static int downmenu = 2131623944;
        public static int end = 2131623945;
        public static int go = 2131623947;
        public static int giftpremiumanimation = 2131623946;
        public static int ic_launcher = 2131623949;
        public static int ic_launcher_round = 2131623950;
        public static int home = 2131623948;
        public static int icon = 2131623951;
        public static int ls = 2131623952;
        public static int meizhaodao = 2131623953;
        public static int my = 2131623954;
        public static int pla = 2131623955;
        public static int quanzi = 2131623956;
        public static int sou = 2131623957;
        public static int start = 2131623958;
        public static int welcome = 2131623959;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int hello_blank_fragment = 2131755055;
    }

    public static final class style {
        private style() {}
        public static int Theme_ComicCms = 2131821092;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;
        public static int file_paths = 2131951619;
        public static int gdt_file_path = 2131951620;
        public static int network_security_config = 2131951624;
        public static int sigmob_provider_paths = 2131951625;
    }
}
