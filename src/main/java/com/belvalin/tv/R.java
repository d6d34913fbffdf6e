package com.belvalin.tv;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558430;
        public static int activity_detail = 2131558429;
        public static int activity_player = 2131558431;
        public static int activity_search = 2131558432;
        public static int activity_ai = 2131558428;
        public static int activity_settings = 2131558433;
        public static int item_poster = 2131558446;
        public static int item_episode = 2131558445;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820549;
        public static int SectionTitle = 2131820766;
        public static int MetaText = 2131820738;
        public static int TvButton = 2131820859;
        public static int TvButtonPrimary = 2131820860;
    }

    public static final class id {
        private id() {}
        public static int grid = 2131361955;
        public static int rows = 2131362001;
        public static int pic = 2131361991;
        public static int title = 2131362056;
        public static int sub = 2131362032;
        public static int badge = 2131361861;
        public static int progress = 2131361994;
        public static int cats = 2131361878;
        public static int btn_search = 2131361872;
        public static int btn_ai = 2131361866;
        public static int btn_settings = 2131361873;
        public static int btn_refresh = 2131361869;
        public static int status = 2131362030;
        public static int meta = 2131361976;
        public static int btn_play = 2131361868;
        public static int btn_resume = 2131361870;
        public static int episodes = 2131361896;
        public static int player_view = 2131361992;
        public static int input = 2131361965;
        public static int btn_go = 2131361867;
        public static int ai_input = 2131361852;
        public static int ai_search = 2131361855;
        public static int ai_rows = 2131361854;
        public static int ai_status = 2131361856;
        public static int ai_more = 2131361853;
        public static int server = 2131362018;
        public static int password = 2131361990;
        public static int btn_test = 2131361874;
        public static int btn_save = 2131361871;
        public static int qr = 2131361997;
        public static int pair = 2131361988;
        public static int hint = 2131361957;
        public static int btn_update = 2131361875;
        public static int version = 2131362065;
        public static int brand = 2131361865;
        public static int scroll = 2131362003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_bg = 2131230799;
        public static int btn_primary_bg = 2131230804;
        public static int ep_bg = 2131230809;
        public static int panel_bg = 2131230903;
        public static int poster_bg = 2131230904;
        public static int tv_banner = 2131230908;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int hint_nav = 2131755089;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131099681;
        public static int bg_alt = 2131099682;
        public static int card = 2131099693;
        public static int text = 2131099751;
        public static int text_2 = 2131099752;
        public static int muted = 2131099725;
        public static int blue = 2131099683;
        public static int blue_dim = 2131099684;
        public static int red = 2131099738;
        public static int green = 2131099709;
        public static int orange = 2131099729;
        public static int line = 2131099712;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
    }
}
