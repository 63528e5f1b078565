package pl.jalvirel.kioskapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int brand_blue = 2131099682;
        public static int brand_blue_dark = 2131099683;
        public static int brand_blue_light = 2131099684;
        public static int menu_background = 2131100524;
        public static int menu_card_shadow = 2131100525;
        public static int menu_surface = 2131100526;
        public static int menu_text_primary = 2131100527;
        public static int menu_text_secondary = 2131100528;
        public static int purple_200 = 2131100594;
        public static int purple_500 = 2131100595;
        public static int purple_700 = 2131100596;
        public static int teal_200 = 2131100609;
        public static int teal_700 = 2131100610;
        public static int white = 2131100615;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230947;
        public static int ic_launcher_foreground = 2131230948;
        public static int motorola_logo_horizontal = 2131230980;
        public static int motorola_s_outline_white = 2131230981;
    }

    public static final class font {
        private font() {}

        public static int gotham = 2131296256;
        public static int gotham_black = 2131296257;
        public static int gotham_black_italic = 2131296258;
        public static int gotham_bold = 2131296259;
        public static int gotham_bold_italic = 2131296260;
        public static int gotham_book = 2131296261;
        public static int gotham_book_italic = 2131296262;
        public static int gotham_light = 2131296263;
        public static int gotham_light_italic = 2131296264;
        public static int gotham_medium = 2131296265;
        public static int gotham_medium_italic = 2131296266;
        public static int gotham_thin = 2131296267;
        public static int gotham_thin_italic = 2131296268;
        public static int gotham_ultra = 2131296269;
        public static int gotham_ultra_italic = 2131296270;
        public static int gotham_xlight = 2131296271;
        public static int gotham_xlight_italic = 2131296272;
    }

    public static final class id {
        private id() {}

        public static int buttonContainer = 2131361895;
        public static int closeButton = 2131361915;
        public static int gameCard = 2131362055;
        public static int productsCard = 2131362221;
        public static int rootLayout = 2131362234;
        public static int titleText = 2131362337;
        public static int webView = 2131362371;
    }

    public static final class layout {
        private layout() {}

        public static int activity_interactive_menu = 2131558428;
        public static int activity_webview = 2131558429;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
        public static int hidden_settings_password = 2131820769;
        public static int menu_button_game = 2131820763;
        public static int menu_button_products = 2131820764;
        public static int menu_close = 2131820765;
        public static int menu_game_icon_description = 2131820766;
        public static int menu_products_icon_description = 2131820767;
        public static int menu_welcome = 2131820768;
    }

    public static final class style {
        private style() {}

        public static int Theme_KioskAPP = 2131886735;
        public static int Theme_KioskAPP_NoActionBar = 2131886736;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int device_admin_receiver = 2132017154;
        public static int network_security_config = 2132017159;
    }
}
