package cc.cysavia.vpn;

public final class R {
    private R() { }

    public static final class color { private color() { } public static int brand_green = 2131034145; }
    public static final class drawable { private drawable() { } public static int app_icon = 2131165303; public static int brand_launcher_foreground = 2131165306; public static int brand_symbol = 2131165307; public static int brand_wordmark = 2131165308; public static int germany = 2131165322; public static int ic_status = 2131165341; public static int lithuania = 2131165343; public static int pc_arrow_up_right = 2131165416; public static int pc_check = 2131165417; public static int pc_chevron_right = 2131165418; public static int pc_headphones = 2131165419; public static int pc_info = 2131165420; public static int pc_laptop = 2131165421; public static int pc_log_out = 2131165422; public static int pc_power = 2131165423; public static int pc_refresh_cw = 2131165424; public static int pc_settings_2 = 2131165425; public static int pc_shield_check = 2131165426; public static int pc_user_round = 2131165427; }
    public static final class font { private font() { } public static int manrope = 2131230720; public static int manrope_bold = 2131230721; public static int manrope_regular = 2131230722; }
    public static final class mipmap { private mipmap() { } public static int ic_launcher = 2131623936; }
    public static final class raw { private raw() { } public static int update_certificate = 2131755008; }
    public static final class style { private style() { } public static int CysaviaTheme = 2131886367; }
    public static final class xml { private xml() { } public static int data_extraction_rules = 2132017152; public static int update_paths = 2132017153; }
}
