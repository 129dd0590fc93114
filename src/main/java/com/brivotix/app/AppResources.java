/*
 * Named integer constants sorted into nine nested holder classes, read by callers as
 * AppResources.group.name. Nothing runs here beyond field initialisers. Within each group the
 * values rise in declaration order. The groups fill separate ranges that also rise in file order,
 * from 2130771999 in the first holder to 2132017160 in the last, so no number appears in two
 * groups. Every field is public, static and not final, so each one is shared mutable state that
 * any code in the program may read or overwrite.
 */
package com.brivotix.app;

/**
 * Final with a private constructor, so it is a pure namespace that can be neither subclassed nor
 * instantiated; each nested holder follows the same pattern.
 */
public final class AppResources {
    /**
     * Not called anywhere in this class; it exists only to block new AppResources() from outside.
     */
    private AppResources() {}

    /**
     * The two values, 2130771999 and 2130772000, are consecutive and are the lowest in the file,
     * below every value in color.
     */
    public static final class anim {
        /**
         * These fields are not final, so they are not constant expressions: Java reads them at run
         * time instead of inlining them, and none can be a case label in a switch statement, so
         * code that branches on them has to use if/else. Because any code can assign them, a copy
         * cached elsewhere can go stale if the field is later reassigned.
         */
        public static int sideplus_fade_in_fast = 2130771999;
        public static int sideplus_fade_out_fast = 2130772000;
        /**
         * Private constructor, repeated in each holder, so that only the static fields are ever
         * used.
         */
        private anim() {}
    }

    /**
     * The first eight values, 2131099693 through 2131099700, are consecutive; the last two jump to
     * 2131099730 and 2131099760, so a value cannot be found by adding an offset to a neighbour.
     */
    public static final class color {
        public static int colorPickerBlue = 2131099693;
        public static int colorPickerCyan = 2131099694;
        public static int colorPickerGreen = 2131099695;
        public static int colorPickerOrange = 2131099696;
        public static int colorPickerPurple = 2131099697;
        public static int colorPickerYellow = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int iconBackground = 2131099730;
        public static int splashscreen_background = 2131099760;
        private color() {}
    }

    /**
     * Largest group, ordered by value; the numbers have gaps, for instance 2131230812 to
     * 2131230822 and 2131230842 to 2131230922, so neighbouring names do not always differ by one.
     */
    public static final class drawable {
        public static int arrow = 2131230800;
        public static int assets_alto = 2131230801;
        public static int assets_animation_maroon = 2131230802;
        public static int assets_animation_maroonglow = 2131230803;
        public static int assets_animation_yellow = 2131230804;
        public static int assets_animation_yellowglow = 2131230805;
        public static int assets_crop = 2131230806;
        public static int assets_hj = 2131230807;
        public static int assets_home_onboarding1 = 2131230808;
        public static int assets_home_onboarding2 = 2131230809;
        public static int assets_home_onboarding3 = 2131230810;
        public static int assets_phonemockup = 2131230811;
        public static int assets_timer = 2131230812;
        public static int button_press = 2131230822;
        public static int dot = 2131230842;
        /**
         * Every game_ entry comes in a pair, a base name and the same name ending in _clear, and
         * the _clear value is always one higher: game_bg_playfield_sidebar is 2131230922 and its
         * partner 2131230923, through game_shell_normal at 2131230940 and 2131230941.
         */
        public static int game_bg_playfield_sidebar = 2131230922;
        public static int game_bg_playfield_sidebar_clear = 2131230923;
        public static int game_bg_sand_tile = 2131230924;
        public static int game_bg_sand_tile_clear = 2131230925;
        public static int game_bg_wave_line = 2131230926;
        public static int game_bg_wave_line_clear = 2131230927;
        public static int game_crab_hit = 2131230928;
        public static int game_crab_hit_clear = 2131230929;
        public static int game_crab_idle = 2131230930;
        public static int game_crab_idle_clear = 2131230931;
        public static int game_crab_run_01 = 2131230932;
        public static int game_crab_run_01_clear = 2131230933;
        public static int game_crab_run_02 = 2131230934;
        public static int game_crab_run_02_clear = 2131230935;
        public static int game_obstacle_rock = 2131230936;
        public static int game_obstacle_rock_clear = 2131230937;
        public static int game_obstacle_seagull = 2131230938;
        public static int game_obstacle_seagull_clear = 2131230939;
        public static int game_shell_normal = 2131230940;
        public static int game_shell_normal_clear = 2131230941;
        /**
         * The ic_ entries run from 2131230944 to 2131231021 with gaps, such as 2131230946 to
         * 2131230953, 2131230964 to 2131230967 and 2131231015 to 2131231017. Names that differ
         * only by a suffix such as _right, _left, _dock or _drawable are separate constants with
         * their own values.
         */
        public static int ic_adguard = 2131230944;
        public static int ic_autocrop_check = 2131230945;
        public static int ic_autocrop_cross = 2131230946;
        public static int ic_coffee_cup = 2131230953;
        public static int ic_dock_expanded_bg = 2131230954;
        public static int ic_dock_expanded_bg_right = 2131230955;
        public static int ic_dock_expanded_brightness_normal_right = 2131230956;
        public static int ic_dock_expanded_dock_single_element = 2131230957;
        public static int ic_done = 2131230958;
        public static int ic_enough_scroll_a = 2131230959;
        public static int ic_eyedropper = 2131230960;
        public static int ic_flag_adult = 2131230961;
        public static int ic_flag_ai = 2131230962;
        public static int ic_flag_bait = 2131230963;
        public static int ic_flag_immersive = 2131230964;
        public static int ic_launcher_background = 2131230967;
        public static int ic_not_interested = 2131230968;
        public static int ic_notes_handle = 2131230969;
        public static int ic_overlay_add = 2131230970;
        public static int ic_overlay_alarm = 2131230971;
        public static int ic_overlay_apps = 2131230972;
        public static int ic_overlay_audioflow = 2131230973;
        public static int ic_overlay_audioflow_drawable = 2131230974;
        public static int ic_overlay_autocrop = 2131230975;
        public static int ic_overlay_bluetooth = 2131230976;
        public static int ic_overlay_brightness = 2131230977;
        public static int ic_overlay_call = 2131230978;
        public static int ic_overlay_clipboard = 2131230979;
        public static int ic_overlay_coin = 2131230980;
        public static int ic_overlay_coinflip_dock = 2131230981;
        public static int ic_overlay_color = 2131230982;
        public static int ic_overlay_colorpicker_dock = 2131230983;
        public static int ic_overlay_compass = 2131230984;
        public static int ic_overlay_counter = 2131230985;
        public static int ic_overlay_counter_decrement = 2131230986;
        public static int ic_overlay_counter_handle = 2131230987;
        public static int ic_overlay_edgebar = 2131230988;
        public static int ic_overlay_edgebar_classic = 2131230989;
        public static int ic_overlay_edgebar_right = 2131230990;
        public static int ic_overlay_expanded_vol = 2131230991;
        public static int ic_overlay_fast_forward = 2131230992;
        public static int ic_overlay_fast_rewind = 2131230993;
        public static int ic_overlay_head = 2131230994;
        public static int ic_overlay_media = 2131230995;
        public static int ic_overlay_musicplayer_dock = 2131230996;
        public static int ic_overlay_notes = 2131230997;
        public static int ic_overlay_notification = 2131230998;
        public static int ic_overlay_pause = 2131230999;
        public static int ic_overlay_play = 2131231000;
        public static int ic_overlay_player = 2131231001;
        public static int ic_overlay_pocket = 2131231002;
        public static int ic_overlay_progress_dock = 2131231003;
        public static int ic_overlay_progress_dock_left = 2131231004;
        public static int ic_overlay_scuttle_run = 2131231005;
        public static int ic_overlay_snippets = 2131231006;
        public static int ic_overlay_stop = 2131231007;
        public static int ic_overlay_summarizer = 2131231008;
        public static int ic_overlay_tail = 2131231009;
        public static int ic_overlay_topdock = 2131231010;
        public static int ic_overlay_torch = 2131231011;
        public static int ic_overlay_vol_expanded_right = 2131231012;
        public static int ic_quivox_center = 2131231013;
        public static int ic_quivox_handle = 2131231014;
        public static int ic_resize_handle = 2131231015;
        public static int ic_sidebar_hide = 2131231017;
        public static int ic_vol_mixer_alarm = 2131231018;
        public static int ic_vol_mixer_call = 2131231019;
        public static int ic_vol_mixer_media = 2131231020;
        public static int ic_vol_mixer_notifications = 2131231021;
        /**
         * After the ic_ block the values continue at 2131231022 and skip from 2131231026 to
         * 2131231042, 2131231042 to 2131231045 and 2131231047 to 2131231051, ending at 2131231053.
         */
        public static int logo = 2131231022;
        public static int lucent_glow_maroon = 2131231023;
        public static int lucent_glow_yellow = 2131231024;
        public static int new_expanded_vol_dock = 2131231025;
        public static int notes_overlay_text_container = 2131231026;
        public static int pocket = 2131231042;
        public static int rn_edit_text_material = 2131231045;
        public static int side_dock = 2131231046;
        public static int splashscreen_logo = 2131231047;
        public static int torch = 2131231051;
        public static int torch_beam = 2131231052;
        public static int vol_mixer_dock = 2131231053;
        private drawable() {}
    }

    /**
     * Single entry, 2131427335, alone in its range between the highest drawable value and the
     * lowest mipmap value.
     */
    public static final class integer {
        public static int react_native_dev_server_port = 2131427335;
        private integer() {}
    }

    /**
     * Three consecutive values starting at 2131623936, with the round variant at 2131623938.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {}
    }

    /**
     * The 82 values run from 2131755008 to 2131755091 with one gap: 2131755039 and 2131755040 are
     * not assigned here, between coin_flip and decrement. Everywhere else each entry is exactly
     * one above the one before it.
     */
    public static final class raw {
        public static int assets_demo_audioflow = 2131755008;
        public static int assets_demo_bluetooth = 2131755009;
        public static int assets_demo_brightness = 2131755010;
        public static int assets_demo_caffiene = 2131755011;
        public static int assets_demo_circlecut = 2131755012;
        public static int assets_demo_clipboard = 2131755013;
        public static int assets_demo_coinflip = 2131755014;
        public static int assets_demo_colorpicker = 2131755015;
        public static int assets_demo_media = 2131755016;
        public static int assets_demo_notes = 2131755017;
        public static int assets_demo_progress = 2131755018;
        public static int assets_demo_timer = 2131755019;
        public static int assets_fonts_fragmentmonoregular = 2131755020;
        public static int assets_fonts_geistvariablefont_wght = 2131755021;
        public static int assets_fonts_inter_24ptregular = 2131755022;
        public static int assets_fonts_ndot = 2131755023;
        public static int assets_fonts_ntype82regular = 2131755024;
        public static int assets_fonts_psygendemoareom = 2131755025;
        /**
         * The assets_uisounds_ entries and the ui_ entries further down have similar names but
         * distinct values. For example, assets_uisounds_addingtool is 2131755026 while
         * ui_adding_tool is 2131755082, so swapping one for the other changes the value passed.
         */
        public static int assets_uisounds_addingtool = 2131755026;
        public static int assets_uisounds_buyingprem = 2131755027;
        public static int assets_uisounds_essential_add = 2131755028;
        public static int assets_uisounds_logosplash = 2131755029;
        public static int assets_uisounds_navigation = 2131755030;
        public static int assets_uisounds_noprem = 2131755031;
        public static int assets_uisounds_opening_app = 2131755032;
        public static int assets_uisounds_removebutton = 2131755033;
        public static int assets_uisounds_removingtool = 2131755034;
        public static int assets_uisounds_turn_on = 2131755035;
        public static int audioflow_off = 2131755036;
        public static int audioflow_on = 2131755037;
        public static int coin_flip = 2131755038;
        public static int decrement = 2131755041;
        public static int formula_thin_code = 2131755042;
        public static int game_seagull_cry = 2131755043;
        public static int game_sfx_game_over = 2131755044;
        public static int game_sfx_hit = 2131755045;
        public static int game_sfx_lane_switch = 2131755046;
        public static int game_sfx_shell_pickup = 2131755047;
        public static int increment = 2131755048;
        public static int keep = 2131755049;
        public static int lucent_dock_close_01 = 2131755050;
        public static int lucent_dock_open_01 = 2131755051;
        public static int lucent_tool_tap_01 = 2131755052;
        /**
         * Nineteen consecutive values, 2131755053 through 2131755071, one per name in this run.
         */
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131755053;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131755054;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131755055;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131755056;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131755057;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131755058;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131755059;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131755060;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131755061;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131755062;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131755063;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131755064;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131755065;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131755066;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755067;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131755068;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131755069;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131755070;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131755071;
        public static int notes_close = 2131755072;
        public static int notes_open = 2131755073;
        public static int sd_dock_close = 2131755074;
        public static int sd_dock_open = 2131755075;
        public static int sd_scroll_tick = 2131755076;
        public static int sd_tap = 2131755077;
        public static int sd_volume_down = 2131755078;
        public static int sd_volume_up = 2131755079;
        /**
         * The list is sorted by value, not by name: this entry, 2131755080, sits between
         * sd_volume_up (2131755079) and timer (2131755081).
         */
        public static int brivotix_ui_mekdjsc3 = 2131755080;
        public static int timer = 2131755081;
        public static int ui_adding_tool = 2131755082;
        public static int ui_buying_prem = 2131755083;
        public static int ui_essential_add = 2131755084;
        public static int ui_logo_splash = 2131755085;
        public static int ui_navigation = 2131755086;
        public static int ui_no_prem = 2131755087;
        public static int ui_opening_app = 2131755088;
        public static int ui_removing_tool = 2131755089;
        public static int ui_turn_off = 2131755090;
        public static int ui_turn_on = 2131755091;
        private raw() {}
    }

    /**
     * Values rise from 2131820571 to 2131820711 with gaps, for instance 2131820575 to 2131820689
     * and 2131820690 to 2131820701.
     */
    public static final class string {
        /**
         * Each entry holds an int identifier, not the text itself; no text is stored in this
         * class.
         */
        public static int accessibility_service_description = 2131820571;
        public static int accessibility_service_summary = 2131820572;
        public static int app_name = 2131820575;
        public static int expo_splash_screen_resize_mode = 2131820689;
        public static int expo_splash_screen_status_bar_translucent = 2131820690;
        public static int react_native_dev_server_ip = 2131820701;
        public static int share_copied_image = 2131820705;
        public static int share_copied_text = 2131820706;
        public static int share_copy_failed = 2131820707;
        public static int share_pocket_disabled = 2131820708;
        public static int share_pocket_failed = 2131820709;
        public static int share_saved_to_pocket = 2131820710;
        public static int side_agent_assistant_label = 2131820711;
        private string() {}
    }

    /**
     * Six values: the first two are consecutive (2131886087 and 2131886088), then the list jumps
     * to 2131886373 and then 2131886407 through 2131886409. Underscores and mixed case are part of
     * each field name, and Java names are case-sensitive.
     */
    public static final class style {
        public static int Animation_SidePlus_FadeWindow = 2131886087;
        public static int AppTheme = 2131886088;
        public static int Theme_App_SplashScreen = 2131886373;
        public static int Theme_SidePlus_ShareReceiver = 2131886407;
        public static int Theme_SidePlus_TransparentCapture = 2131886408;
        public static int Theme_SidePlus_TransparentCaptureFade = 2131886409;
        private style() {}
    }

    /**
     * The highest range in the file; 2132017157 is skipped between the first and second entry. The
     * top value, 2132017160, is 15466487 below Integer.MAX_VALUE (2147483647), so every value in
     * the file fits in a positive int.
     */
    public static final class xml {
        public static int share_receiver_filepaths = 2132017156;
        public static int sideplus_accessibility_service = 2132017158;
        public static int sideplus_recognition_service = 2132017159;
        public static int sideplus_voice_interaction_service = 2132017160;
        private xml() {}
    }
}
