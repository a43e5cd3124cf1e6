package com.syvefen.readerstasks;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;

        private drawable() {}
    }

    public static final class id {
        public static int item_body = 2131034168;
        public static int item_box = 2131034169;
        public static int item_root = 2131034170;
        public static int item_sub = 2131034171;
        public static int item_title = 2131034172;
        public static int widget_body = 2131034204;
        public static int widget_box = 2131034205;
        public static int widget_caption = 2131034206;
        public static int widget_empty = 2131034207;
        public static int widget_header = 2131034208;
        public static int widget_list = 2131034209;
        public static int widget_plus = 2131034210;
        public static int widget_root = 2131034211;
        public static int widget_sub = 2131034212;
        public static int widget_title = 2131034213;

        private id() {}
    }

    public static final class layout {
        public static int widget_item = 2131165193;
        public static int widget_line = 2131165194;
        public static int widget_list = 2131165195;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class string {
        public static int about = 2131296256;
        public static int about_line = 2131296257;
        public static int account = 2131296258;
        public static int account_help = 2131296259;
        public static int account_needed = 2131296260;
        public static int action_add = 2131296261;
        public static int action_cancel = 2131296262;
        public static int action_ok = 2131296263;
        public static int align_center = 2131296264;
        public static int align_left = 2131296265;
        public static int app_name = 2131296267;
        public static int app_password = 2131296268;
        public static int complete = 2131296278;
        public static int connect = 2131296279;
        public static int connecting = 2131296280;
        public static int credentials_empty = 2131296281;
        public static int credentials_export_failed = 2131296282;
        public static int credentials_imported = 2131296283;
        public static int credentials_not_file = 2131296284;
        public static int credentials_nothing = 2131296285;
        public static int credentials_unreadable = 2131296286;
        public static int credits = 2131296287;
        public static int delete = 2131296290;
        public static int done_count = 2131296288;
        public static int due_clear = 2131296292;
        public static int due_late = 2131296293;
        public static int due_today = 2131296294;
        public static int due_tomorrow = 2131296295;
        public static int due_tomorrow_set = 2131296296;
        public static int error_method_unsupported = 2131296297;
        public static int error_no_task_list = 2131296298;
        public static int error_wrong_login = 2131296299;
        public static int export_credentials = 2131296300;
        public static int export_credentials_hint = 2131296301;
        public static int export_saved = 2131296302;
        public static int font_mono = 2131296303;
        public static int font_sans = 2131296304;
        public static int font_serif = 2131296305;
        public static int hidden_lists = 2131296310;
        public static int hide = 2131296311;
        public static int hide_done = 2131296306;
        public static int hide_hidden_lists = 2131296307;
        public static int hide_list = 2131296308;
        public static int import_credentials = 2131296309;
        public static int link_call = 2131296312;
        public static int link_open = 2131296313;
        public static int link_write = 2131296314;
        public static int lists = 2131296315;
        public static int move_down = 2131296316;
        public static int move_up = 2131296317;
        public static int new_task = 2131296319;
        public static int new_task_prompt = 2131296320;
        public static int no_app_for_this = 2131296321;
        public static int no_open_task = 2131296322;
        public static int no_tasks = 2131296323;
        public static int off = 2131296324;
        public static int on = 2131296325;
        public static int open_list = 2131296326;
        public static int rename = 2131296328;
        public static int rename_prompt = 2131296329;
        public static int reopen = 2131296330;
        public static int search = 2131296331;
        public static int server = 2131296333;
        public static int setting_align = 2131296334;
        public static int setting_font = 2131296335;
        public static int setting_haptics = 2131296336;
        public static int setting_text_size = 2131296337;
        public static int setting_theme = 2131296338;
        public static int settings = 2131296339;
        public static int share_export = 2131296340;
        public static int show_done = 2131296341;
        public static int show_hidden_lists = 2131296342;
        public static int size_large = 2131296343;
        public static int size_medium = 2131296344;
        public static int size_small = 2131296345;
        public static int sync_failed_detail = 2131296351;
        public static int sync_now = 2131296352;
        public static int synced = 2131296353;
        public static int syncing = 2131296354;
        public static int theme_dark = 2131296357;
        public static int theme_light = 2131296358;
        public static int theme_system = 2131296359;
        public static int unhide = 2131296362;
        public static int username = 2131296363;
        public static int widget_line_desc = 2131296364;
        public static int widget_line_name = 2131296365;
        public static int widget_list_desc = 2131296366;
        public static int widget_list_name = 2131296367;

        private string() {}
    }

    public static final class style {
        public static int Theme_ReadersTasks = 2131361800;

        private style() {}
    }

    public static final class xml {
        public static int credentials_paths = 2131492864;
        public static int network_security_config = 2131492865;
        public static int widget_line_info = 2131492866;
        public static int widget_list_info = 2131492867;

        private xml() {}
    }
}
