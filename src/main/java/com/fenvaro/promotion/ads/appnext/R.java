package com.fenvaro.promotion.ads.appnext;

public final class R {
    /**
     * Each field holds an Android resource ID for a string, not the text itself. Pass it to
     * getString() or setText(int) to get the localized value.
     */
    public static final class string {
        /**
         * Each ID packs three parts: 0x7f for the app package, 0x11 for the string type and an entry
         * index. For example, 0x7f110022 is entry 0x22, which is 34. The values must match the
         * packaged resource table, so they must not be edited by hand.
         */
        public static final int abc_action_bar_home_description = 0x7f110000;
        public static final int abc_action_bar_up_description = 0x7f110001;
        public static final int abc_action_menu_overflow_description = 0x7f110002;
        public static final int abc_action_mode_done = 0x7f110003;
        public static final int abc_activity_chooser_view_see_all = 0x7f110004;
        public static final int abc_activitychooserview_choose_application = 0x7f110005;
        public static final int abc_capital_off = 0x7f110006;
        public static final int abc_capital_on = 0x7f110007;
        public static final int abc_menu_alt_shortcut_label = 0x7f110008;
        public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
        public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
        public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
        public static final int abc_menu_function_shortcut_label = 0x7f11000c;
        public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
        public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
        public static final int abc_menu_space_shortcut_label = 0x7f11000f;
        public static final int abc_menu_sym_shortcut_label = 0x7f110010;
        public static final int abc_prepend_shortcut_label = 0x7f110011;
        public static final int abc_search_hint = 0x7f110012;
        public static final int abc_searchview_description_clear = 0x7f110013;
        public static final int abc_searchview_description_query = 0x7f110014;
        public static final int abc_searchview_description_search = 0x7f110015;
        public static final int abc_searchview_description_submit = 0x7f110016;
        public static final int abc_searchview_description_voice = 0x7f110017;
        public static final int abc_shareactionprovider_share_with = 0x7f110018;
        public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
        public static final int abc_toolbar_collapse_description = 0x7f11001a;
        /**
         * Entry indices skip from 0x1a to 0x1f. IDs here are not contiguous, so no code should step
         * through them arithmetically.
         */
        public static final int androidx_startup = 0x7f11001f;
        public static final int apnxt_6_seconds = 0x7f110020;
        public static final int apnxt_first_label = 0x7f110021;
        public static final int apnxt_install_btn = 0x7f110022;
        public static final int apnxt_play_this_video = 0x7f110023;
        public static final int apnxt_thanks = 0x7f110024;
        public static final int apnxt_which_video = 0x7f110025;
        public static final int apnxt_which_video_title = 0x7f110026;
        public static final int apnxt_would_you_like = 0x7f110027;
        public static final int apnxt_would_you_like_break_line = 0x7f110028;
        public static final int apnxt_you_will_be_redirected = 0x7f110029;
        public static final int common_google_play_services_enable_button = 0x7f110053;
        public static final int common_google_play_services_enable_text = 0x7f110054;
        public static final int common_google_play_services_enable_title = 0x7f110055;
        public static final int common_google_play_services_install_button = 0x7f110056;
        public static final int common_google_play_services_install_text = 0x7f110057;
        public static final int common_google_play_services_install_title = 0x7f110058;
        public static final int common_google_play_services_notification_channel_name = 0x7f110059;
        public static final int common_google_play_services_notification_ticker = 0x7f11005a;
        public static final int common_google_play_services_unknown_issue = 0x7f11005b;
        public static final int common_google_play_services_unsupported_text = 0x7f11005c;
        public static final int common_google_play_services_update_button = 0x7f11005d;
        public static final int common_google_play_services_update_text = 0x7f11005e;
        public static final int common_google_play_services_update_title = 0x7f11005f;
        public static final int common_google_play_services_updating_text = 0x7f110060;
        public static final int common_google_play_services_wear_update_text = 0x7f110061;
        public static final int common_open_on_phone = 0x7f110062;
        public static final int common_signin_button_text = 0x7f110063;
        public static final int common_signin_button_text_long = 0x7f110064;
        /**
         * The index jumps to 0x20b because strings from other modules occupy the entries in between.
         */
        public static final int s1 = 0x7f11020b;
        public static final int s2 = 0x7f11020c;
        public static final int s3 = 0x7f11020d;
        public static final int s4 = 0x7f11020e;
        public static final int s5 = 0x7f11020f;
        public static final int s6 = 0x7f110210;
        public static final int s7 = 0x7f110211;
        public static final int search_menu_title = 0x7f110219;
        public static final int status_bar_notification_info_overflow = 0x7f11022a;
        public static final int suggested_apps_title = 0x7f11022e;

        /**
         * The private constructor stops instantiation, since the class only carries constants.
         */
        private string() {
        }
    }

    public static final class xml {
        /**
         * Resource ID of the network security XML resource.
         */
        public static final int network_security_config = 0x7f140002;

        /**
         * The class only holds constants, so it is never instantiated.
         */
        private xml() {
        }
    }
}
