package dev.linker.android;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558411;
        public static int tap_to_connect = 2131558754;
        public static int connect = 2131558436;
        public static int disconnect = 2131558440;
        public static int connected = 2131558437;
        public static int start_failed = 2131558726;
        public static int vpn_permission_denied = 2131558764;
        public static int latency_ms = 2131558473;
        public static int not_connected = 2131558600;

        public static int auto_title = 2131558414;
        public static int auto_start = 2131558412;
        public static int always_on_title = 2131558409;
        public static int always_on_body = 2131558405;
        public static int always_on_on = 2131558408;
        public static int always_on_off = 2131558407;
        public static int lines_subtitle = 2131558485;
        public static int sub_subtitle = 2131558747;
        public static int paste_links = 2131558647;
        public static int lines_manual = 2131558479;
        public static int lines_auto_body = 2131558474;
        public static int lines_auto_using = 2131558475;
        public static int quality_great = 2131558683;
        public static int quality_ok = 2131558684;
        public static int quality_slow = 2131558685;
        public static int quality_down = 2131558682;
        public static int lines_not_tested = 2131558481;
        public static int lines_current = 2131558477;
        public static int home_welcome = 2131558463;
        public static int home_welcome_body = 2131558464;
        public static int home_auto = 2131558454;
        public static int home_auto_place = 2131558455;
        public static int home_using = 2131558460;
        public static int home_using_direct = 2131558461;
        public static int home_using_unknown = 2131558462;
        public static int home_change = 2131558456;
        public static int home_line = 2131558457;
        public static int home_no_line = 2131558458;
        public static int home_no_line_hint = 2131558459;
        public static int lines_exit_now = 2131558478;

        public static int lines_test = 2131558486;
        public static int lines_search = 2131558482;
        public static int sort = 2131558725;
        public static int lines_sort_speed = 2131558484;
        public static int lines_sort_default = 2131558483;
        public static int lines_clear = 2131558476;
        public static int version = 2131558759;

        public static int nav_home = 2131558595;
        public static int nav_lines = 2131558596;
        public static int nav_requests = 2131558597;
        public static int nav_settings = 2131558598;
        public static int close = 2131558426;

        public static int req_active = 2131558689;
        public static int req_closed_after = 2131558693;
        public static int req_filter = 2131558700;
        public static int all = 2131558404;
        public static int req_details = 2131558694;
        public static int req_close = 2131558691;
        public static int req_close_all = 2131558692;
        public static int req_started = 2131558704;
        public static int req_rule = 2131558703;
        public static int req_via_direct = 2131558709;
        public static int req_failed = 2131558699;
        public static int req_open_for = 2131558702;
        public static int req_empty = 2131558695;
        public static int req_empty_off = 2131558696;
        public static int req_empty_on = 2131558697;
        public static int req_no_match = 2131558701;
        public static int req_subtitle = 2131558705;

        public static int always_on_lockdown = 2131558406;

        public static int imp_title = 2131558470;
        public static int imp_body = 2131558466;
        public static int download = 2131558441;
        public static int upload = 2131558758;
        public static int filters = 2131558443;
        public static int imp_looks_like_sub = 2131558468;
        public static int imp_looks_like_sub_hint = 2131558469;
        public static int imp_add_as_sub = 2131558465;
        public static int imp_import = 2131558467;
        public static int clear_search = 2131558425;

        public static int mode_rule = 2131558591;
        public static int mode_rule_body = 2131558592;
        public static int mode_global = 2131558589;
        public static int mode_global_body = 2131558590;
        public static int mode_direct = 2131558587;
        public static int mode_direct_body = 2131558588;
        public static int shortcut_mode_global = 2131558723;
        public static int shortcut_mode_rule = 2131558724;
        public static int shortcut_mode_direct = 2131558722;
        public static int widget_description = 2131558765;

        public static int vpn_notice_title = 2131558763;
        public static int vpn_notice_setup = 2131558762;
        public static int vpn_notice_lockdown = 2131558761;
        public static int vpn_notice_failed = 2131558760;
        public static int conn_refused = 2131558432;
        public static int conn_timeout = 2131558433;
        public static int conn_tls = 2131558434;
        public static int conn_unreachable = 2131558435;
        public static int conn_dns = 2131558430;
        public static int conn_failed = 2131558431;
        public static int conn_closed = 2131558429;

        public static int open_vpn_settings = 2131558623;
        public static int channel_vpn = 2131558424;
        public static int channel_alerts = 2131558423;

        public static int loc_view = 2131558497;
        public static int loc_view_list = 2131558499;
        public static int loc_view_cards = 2131558498;
        public static int loc_filter_source = 2131558492;
        public static int loc_by_place = 2131558487;
        public static int loc_by_sub = 2131558488;
        public static int loc_group = 2131558493;
        public static int loc_more_regions = 2131558495;
        public static int loc_fewer = 2131558491;
        public static int loc_direct_now = 2131558489;
        public static int loc_direct_now_hint = 2131558490;
        public static int loc_locate_current = 2131558494;
        public static int loc_no_group = 2131558496;

        public static int pol_title = 2131558681;
        public static int pol_backup_using = 2131558655;
        public static int pol_backup_unknown = 2131558654;
        public static int pol_backup_why = 2131558656;
        public static int pol_test = 2131558680;
        public static int pol_sort = 2131558676;
        public static int pol_search_group = 2131558675;
        public static int pol_builtin = 2131558657;
        public static int pol_empty = 2131558665;
        public static int pol_score = 2131558669;
        public static int pol_down_check = 2131558664;
        public static int pol_score_few = 2131558673;
        public static int pol_score_untested = 2131558674;
        public static int pol_score_detail_none = 2131558670;
        public static int pol_score_down_check = 2131558672;
        public static int pol_score_down = 2131558671;
        public static int pol_detail_score = 2131558663;
        public static int pol_detail_no_ms = 2131558661;
        public static int pol_detail_ms = 2131558660;
        public static int pol_detail_down_check = 2131558658;
        public static int pol_detail_few = 2131558659;
        public static int pol_detail_rate = 2131558662;
        public static int pol_group = 2131558666;
        public static int pol_last_switch = 2131558667;
        public static int pol_on_backup = 2131558668;
        public static int pol_switch_better = 2131558677;
        public static int pol_switch_down = 2131558678;
        public static int pol_switch_down_check = 2131558679;

        public static int group_select = 2131558451;
        public static int group_url_test = 2131558453;
        public static int group_fallback = 2131558448;
        public static int group_load_balance = 2131558449;
        public static int group_round_robin = 2131558450;
        public static int group_consistent_hashing = 2131558447;
        public static int group_smart = 2131558452;

        public static int rules_title = 2131558718;
        public static int rules_search = 2131558711;
        public static int rules_src_list = 2131558716;
        public static int rules_src_app = 2131558712;
        public static int rules_src_category = 2131558714;
        public static int rules_src_site = 2131558717;
        public static int rules_src_device = 2131558715;
        public static int rules_src_browser = 2131558713;
        public static int rules_everything_else = 2131558710;
        public static int rules_unreadable = 2131558719;

        public static int save = 2131558720;
        public static int cancel = 2131558422;
        public static int lines_no_match = 2131558480;
        public static int read_only_here = 2131558688;

        public static int sub_title = 2131558748;
        public static int sub_add = 2131558731;
        public static int add_subscription = 2131558403;
        public static int sub_empty = 2131558736;
        public static int sub_empty_body = 2131558737;
        public static int sub_add_title = 2131558732;
        public static int sub_add_update = 2131558733;
        public static int sub_name = 2131558741;
        public static int sub_name_placeholder = 2131558742;
        public static int sub_url = 2131558751;
        public static int sub_remove_confirm = 2131558746;
        public static int sub_remove = 2131558745;
        public static int sub_added = 2131558734;
        public static int sub_just_now = 2131558739;
        public static int sub_min = 2131558740;
        public static int sub_hour = 2131558738;
        public static int sub_day = 2131558735;
        public static int sub_never = 2131558743;
        public static int sub_never_ok = 2131558744;
        public static int sub_update_one = 2131558750;
        public static int sub_update_all = 2131558749;

        public static int about_title = 2131558402;
        public static int about_source = 2131558401;
        public static int about_license = 2131558400;

        public static int onb_reopen = 2131558612;
        public static int onb_reopen_hint = 2131558614;
        public static int onb_reopen_button = 2131558613;

        public static int onb_title = 2131558620;
        public static int onb_skip = 2131558615;
        public static int onb_step1 = 2131558616;
        public static int onb_step2 = 2131558617;
        public static int onb_step3 = 2131558618;
        public static int onb_recommended = 2131558611;
        public static int onb_chosen = 2131558602;
        public static int onb_finish = 2131558606;
        public static int onb_turned_on = 2131558621;
        public static int onb_paste = 2131558608;
        public static int onb_pick_other = 2131558610;

        public static int onb_clip_title = 2131558605;
        public static int onb_clip_body = 2131558603;
        public static int onb_clip_empty = 2131558604;
        public static int onb_paste_body = 2131558609;
        public static int onb_sub_body = 2131558619;
        public static int onb_import_body = 2131558607;
        public static int onb_vpn_once = 2131558622;

        public static int module_on = 2131558594;
        public static int module_off = 2131558593;
        public static int mod_title = 2131558581;
        public static int mod_hint = 2131558558;
        public static int mod_pasted = 2131558561;

        public static int mod_counts = 2131558557;
        public static int mod_update_available = 2131558582;
        public static int mod_never_run = 2131558559;
        public static int mod_none = 2131558560;
        public static int mod_show_rules = 2131558578;
        public static int mod_skip_line = 2131558579;
        public static int mod_reason_host_value = 2131558567;
        public static int mod_reason_host_mapping = 2131558566;
        public static int mod_reason_script = 2131558576;
        public static int mod_reason_remote_list = 2131558574;
        public static int mod_reason_mitm = 2131558569;
        public static int mod_reason_general = 2131558564;
        public static int mod_reason_proxy = 2131558572;
        public static int mod_reason_proxy_group = 2131558573;
        public static int mod_reason_section = 2131558577;
        public static int mod_reason_general_dns = 2131558565;
        public static int mod_reason_dns_server = 2131558562;
        public static int mod_reason_panel = 2131558571;
        public static int mod_reason_rewrite = 2131558575;
        public static int mod_reason_needs_mitm = 2131558570;
        public static int mod_reason_invalid_rule = 2131558568;
        public static int mod_reason_final = 2131558563;
        public static int mod_skipped = 2131558580;

        public static int mod_via = 2131558583;
        public static int mod_via_proxy = 2131558586;
        public static int mod_via_direct = 2131558585;
        public static int mod_via_auto = 2131558584;

        public static int ovr_phone_read_only = 2131558636;
        public static int ovr_off = 2131558631;
        public static int ovr_off_hint = 2131558632;
        public static int ovr_inactive = 2131558627;
        public static int ovr_on = 2131558633;
        public static int ovr_link = 2131558628;
        public static int ovr_has_warnings = 2131558626;
        public static int ovr_empty = 2131558625;
        public static int ovr_sub_title = 2131558638;
        public static int ovr_all_title = 2131558624;
        public static int ovr_orphan = 2131558635;
        public static int ovr_mark_removed = 2131558630;
        public static int ovr_mark_from = 2131558629;
        public static int ovr_scope_all = 2131558637;
        public static int ovr_warn_header_skipped = 2131558640;
        public static int ovr_warn_name_taken = 2131558642;
        public static int ovr_warn_scope_missing = 2131558645;
        public static int ovr_warn_field_unsupported = 2131558639;
        public static int ovr_warn_insecure = 2131558641;
        public static int ovr_warn_via_plaintext = 2131558646;
        public static int ovr_warn_no_diff = 2131558643;
        public static int ovr_warn_no_match = 2131558644;
        public static int ovr_ops_none = 2131558634;

        public static int req_traffic = 2131558707;
        public static int req_target = 2131558706;
        public static int req_error = 2131558698;
        public static int req_app = 2131558690;
        public static int req_unknown_app = 2131558708;

        public static int auto_start_hint = 2131558413;
        public static int per_app_title = 2131558653;
        public static int per_app_body = 2131558649;
        public static int per_app_all = 2131558648;
        public static int per_app_include = 2131558651;
        public static int per_app_exclude = 2131558650;
        public static int per_app_search = 2131558652;
        public static int quit = 2131558686;
        public static int lines_guided = 2131558415;
        public static int ovr_foot = 2131558416;
        public static int ovr_scope_missing = 2131558417;
        public static int pol_section_policy = 2131558420;

        private string() {}
    }

    public static final class plurals {
        public static int ovr_count = 2131427332;
        public static int ovr_count_off = 2131427333;
        public static int ovr_ops_groups = 2131427334;
        public static int ovr_ops_nodes = 2131427335;
        public static int ovr_ops_rules = 2131427336;
        public static int loc_test_n = 2131427329;
        public static int sub_line = 2131427344;
        public static int sub_nodes_result = 2131427345;
        public static int mod_left_out = 2131427330;
        public static int mod_skip_lines = 2131427331;
        public static int imp_done = 2131427328;
        public static int per_app_choose = 2131427337;
        public static int pol_shown = 2131427342;
        public static int pol_score_down_failures = 2131427341;
        public static int pol_detail_down_failures = 2131427338;
        public static int pol_switch_down_failures = 2131427343;
        public static int pol_down_failures = 2131427339;
        public static int pol_members = 2131427340;

        private plurals() {}
    }

    public static final class drawable {
        public static int ic_linker_small = 2131099686;
        public static int widget_preview_background = 2131099702;
        public static int widget_preview_button = 2131099703;
        public static int ic_locate = 2131099687;
        public static int ic_speed = 2131099688;
        public static int ic_linker = 2131099685;

        private drawable() {}
    }

    public static final class layout {
        public static int widget_preview = 2131362962;

        private layout() {}
    }

    public static final class xml {
        public static int shortcuts = 2131755009;
        public static int linker_widget = 2131755008;

        private xml() {}
    }
}
