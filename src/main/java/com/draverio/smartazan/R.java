package com.draverio.smartazan;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int aar_logo                 = 0x7F060000;
        public static int ic_kaaba_color           = 0x7F06001C;
        public static int ic_m_bell                = 0x7F06001D;
        public static int ic_m_bell_off            = 0x7F06001E;
        public static int ic_m_headphones          = 0x7F06001F;
        public static int ic_m_hide                = 0x7F060020;
        public static int ic_m_kaaba               = 0x7F060021;
        public static int ic_m_moon                = 0x7F060022;
        public static int ic_m_mosque              = 0x7F060023;
        public static int ic_m_pin                 = 0x7F060024;
        public static int ic_m_timer               = 0x7F060025;
        public static int ic_p_asr                 = 0x7F060027;
        public static int ic_p_dhuhr               = 0x7F060028;
        public static int ic_p_fajr                = 0x7F060029;
        public static int ic_p_isha                = 0x7F06002A;
        public static int ic_p_maghrib             = 0x7F06002B;
        public static int ic_stat_azan             = 0x7F06002E;
        public static int ic_w_moon                = 0x7F06002F;
        public static int ic_w_shortcuts           = 0x7F060030;
        public static int ic_w_sun                 = 0x7F060031;
        public static int ic_w_sunset              = 0x7F060032;
        public static int ic_wx_cloud              = 0x7F060033;
        public static int ic_wx_moon               = 0x7F060034;
        public static int ic_wx_night_cloud        = 0x7F060035;
        public static int ic_wx_partly             = 0x7F060036;
        public static int ic_wx_rain               = 0x7F060037;
        public static int ic_wx_snow               = 0x7F060038;
        public static int ic_wx_storm              = 0x7F060039;
        public static int ic_wx_sun                = 0x7F06003A;
        public static int smart_azan_icon          = 0x7F060048;
        public static int widget_arch_wide_top     = 0x7F060049;
        public static int widget_bg                = 0x7F06004A;
        public static int widget_chip              = 0x7F06004B;
        public static int widget_day_arch_body     = 0x7F06004C;
        public static int widget_day_arch_top      = 0x7F06004D;
        public static int widget_day_bg            = 0x7F06004E;
        public static int widget_day_divider       = 0x7F06004F;
        public static int widget_day_left          = 0x7F060050;
        public static int widget_day_row_current   = 0x7F060051;
        public static int widget_day_row_now       = 0x7F060052;
        public static int widget_gold_rule_l       = 0x7F060053;
        public static int widget_gold_rule_r       = 0x7F060054;
        public static int widget_menu_btn          = 0x7F060055;
        public static int widget_sky_day_h         = 0x7F060056;
        public static int widget_sky_day_v         = 0x7F060057;
        public static int widget_sky_night_h       = 0x7F060058;
        public static int widget_sky_night_v       = 0x7F060059;
        public static int widget_stars             = 0x7F06005A;
        public static int widget_time_chip         = 0x7F06005B;
        public static int widget_time_chip_dim     = 0x7F06005C;
        public static int widget_time_chip_now     = 0x7F06005D;
        public static int widget_wx_divider        = 0x7F06005E;
    }
    public static final class font {
        private font() {}
        public static int amiri_quran              = 0x7F070000;
    }
    public static final class id {
        private id() {}
        public static int d_ar0      = 0x7F08002F;
        public static int d_ar1      = 0x7F080030;
        public static int d_ar2      = 0x7F080031;
        public static int d_ar3      = 0x7F080032;
        public static int d_ar4      = 0x7F080033;
        public static int d_cd0      = 0x7F080034;
        public static int d_cd1      = 0x7F080035;
        public static int d_cd2      = 0x7F080036;
        public static int d_cd3      = 0x7F080037;
        public static int d_cd4      = 0x7F080038;
        public static int d_date     = 0x7F080039;
        public static int d_icon0    = 0x7F08003A;
        public static int d_icon1    = 0x7F08003B;
        public static int d_icon2    = 0x7F08003C;
        public static int d_icon3    = 0x7F08003D;
        public static int d_icon4    = 0x7F08003E;
        public static int d_name0    = 0x7F08003F;
        public static int d_name1    = 0x7F080040;
        public static int d_name2    = 0x7F080041;
        public static int d_name3    = 0x7F080042;
        public static int d_name4    = 0x7F080043;
        public static int d_row0     = 0x7F080044;
        public static int d_row1     = 0x7F080045;
        public static int d_row2     = 0x7F080046;
        public static int d_row3     = 0x7F080047;
        public static int d_row4     = 0x7F080048;
        public static int d_sunrow   = 0x7F080049;
        public static int d_tag0     = 0x7F08004A;
        public static int d_tag1     = 0x7F08004B;
        public static int d_tag2     = 0x7F08004C;
        public static int d_tag3     = 0x7F08004D;
        public static int d_tag4     = 0x7F08004E;
        public static int d_time0    = 0x7F08004F;
        public static int d_time1    = 0x7F080050;
        public static int d_time2    = 0x7F080051;
        public static int d_time3    = 0x7F080052;
        public static int d_time4    = 0x7F080053;
        public static int n_count      = 0x7F080066;
        public static int n_next_label = 0x7F080067;
        public static int n_next_time  = 0x7F080068;
        public static int n_now_label  = 0x7F080069;
        public static int n_prayer     = 0x7F08006A;
        public static int n_time       = 0x7F08006B;
        public static int s_cd    = 0x7F080075;
        public static int s_label = 0x7F080076;
        public static int s_name  = 0x7F080077;
        public static int s_now   = 0x7F080078;
        public static int s_time  = 0x7F080079;
        public static int v_arabic  = 0x7F08008D;
        public static int v_english = 0x7F08008E;
        public static int v_ref     = 0x7F08008F;
        public static int w_countdown  = 0x7F080095;
        public static int w_day0       = 0x7F080096;
        public static int w_day1       = 0x7F080097;
        public static int w_day2       = 0x7F080098;
        public static int w_day3       = 0x7F080099;
        public static int w_days       = 0x7F08009A;
        public static int w_feels      = 0x7F08009B;
        public static int w_hi0        = 0x7F08009C;
        public static int w_hi1        = 0x7F08009D;
        public static int w_hi2        = 0x7F08009E;
        public static int w_hi3        = 0x7F08009F;
        public static int w_hijri      = 0x7F0800A0;
        public static int w_icon0      = 0x7F0800A1;
        public static int w_icon1      = 0x7F0800A2;
        public static int w_icon2      = 0x7F0800A3;
        public static int w_icon3      = 0x7F0800A4;
        public static int w_lo0        = 0x7F0800A5;
        public static int w_lo1        = 0x7F0800A6;
        public static int w_lo2        = 0x7F0800A7;
        public static int w_lo3        = 0x7F0800A8;
        public static int w_menu       = 0x7F0800A9;
        public static int w_next       = 0x7F0800AA;
        public static int w_now_hilo   = 0x7F0800AB;
        public static int w_now_icon   = 0x7F0800AC;
        public static int w_now_temp   = 0x7F0800AD;
        public static int w_now_text   = 0x7F0800AE;
        public static int w_place      = 0x7F0800AF;
        public static int w_pop0       = 0x7F0800B0;
        public static int w_pop1       = 0x7F0800B1;
        public static int w_pop2       = 0x7F0800B2;
        public static int w_pop3       = 0x7F0800B3;
        public static int w_stars      = 0x7F0800B4;
        public static int w_t0         = 0x7F0800B5;
        public static int w_t1         = 0x7F0800B6;
        public static int w_t2         = 0x7F0800B7;
        public static int w_t3         = 0x7F0800B8;
        public static int w_t4         = 0x7F0800B9;
        public static int w_time       = 0x7F0800BA;
        public static int widget_root  = 0x7F0800BC;
    }
    public static final class layout {
        private layout() {}
        public static int notif_next_prayer        = 0x7F0A0003;
        public static int widget_next_prayer       = 0x7F0A000A;
        public static int widget_prayer_day        = 0x7F0A000B;
        public static int widget_prayer_day_large  = 0x7F0A000C;
        public static int widget_prayer_day_small  = 0x7F0A000D;
        public static int widget_verse             = 0x7F0A000E;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7F0B0000;
        public static int ic_launcher_background = 0x7F0B0001;
        public static int ic_launcher_foreground = 0x7F0B0002;
        public static int ic_launcher_round      = 0x7F0B0003;
    }
    public static final class raw {
        private raw() {}
        public static int al_quds           = 0x7F0C0000;
        public static int azan              = 0x7F0C0001;
        public static int chime_classic_alarm = 0x7F0C0002;
        public static int chime_gentle_tones  = 0x7F0C0003;
        public static int chime_soft_bell     = 0x7F0C0004;
        public static int chime_wind_chimes   = 0x7F0C0005;
        public static int dua_after_adhan   = 0x7F0C0008;
        public static int fajr              = 0x7F0C0009;
        public static int madinah           = 0x7F0C000A;
        public static int makkah            = 0x7F0C000B;
        public static int mishary           = 0x7F0C000C;
        public static int quba              = 0x7F0C000D;
        public static int voice_asr         = 0x7F0C000E;
        public static int voice_dhuhr       = 0x7F0C000F;
        public static int voice_fajr        = 0x7F0C0010;
        public static int voice_isha        = 0x7F0C0011;
        public static int voice_jumuah      = 0x7F0C0012;
        public static int voice_maghrib     = 0x7F0C0013;
    }
    public static final class string {
        private string() {}
        public static int app_name           = 0x7F0D0003;
        public static int sc_s15             = 0x7F0D0061;
        public static int sc_s30             = 0x7F0D0062;
        public static int sc_s60             = 0x7F0D0063;
        public static int sc_sday            = 0x7F0D0064;
        public static int widget_day_desc    = 0x7F0D006F;
        public static int widget_prayer_desc = 0x7F0D0070;
        public static int widget_verse_desc  = 0x7F0D0071;
    }
    public static final class style {
        private style() {}
        public static int Theme_SmartAzan = 0x7F0E000B;
        public static int WidgetTime      = 0x7F0E000E;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths               = 0x7F100001;
        public static int shortcuts                = 0x7F100002;
        public static int widget_next_prayer_info  = 0x7F100003;
        public static int widget_prayer_day_info   = 0x7F100004;
        public static int widget_verse_info        = 0x7F100005;
    }
}
