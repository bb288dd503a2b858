package com.amazon.device.blepa;

public final class R {
    public static final class string {
        public static final int aa_battery = 2131165210;
        public static final int aaa_battery = 2131165211;
        public static final int app_name = 2131165202;
        public static final int aspen_name_full = 2131165188;
        public static final int aspen_name_short = 2131165186;
        public static final int aspen_update_duration = 2131165215;
        public static final int controller_name_full = 2131165191;
        public static final int controller_name_short = 2131165185;
        public static final int host_name = 2131165200;
        public static final int host_name_fire_tv = 2131165198;
        public static final int host_name_fire_tv_stick = 2131165199;
        public static final int inigo_name_full = 2131165187;
        public static final int important_notes = 2131165213;
        public static final int remote_battery_instructions = 2131165212;
        public static final int remote_name_full = 2131165189;
        public static final int remote_name_short = 2131165184;
        public static final int remote_update_duration = 2131165214;
        public static final int smart_tv_remote_name_full = 2131165190;
        public static final int tts_caption = 2131165281;
        public static final int update_available = 2131165204;
        public static final int dfu_completed_description = 2131165289;
        public static final int dfu_completed_title = 2131165285;
        public static final int dfu_error_description = 2131165287;
        public static final int dfu_error_title = 2131165283;
        public static final int dfu_flash_completed_description = 2131165288;
        public static final int dfu_flash_completed_title = 2131165284;
        public static final int dfu_started_description = 2131165286;
        public static final int dfu_started_title = 2131165282;
        public static final int dfu_success_continue = 2131165280;
        public static final int dfu_success_description = 2131165279;
        public static final int dfu_updating_description = 2131165278;
        public static final int dfu_updating_title = 2131165277;
        public static final int aspen_update_failed_low_battery_detail = 2131165248;
        public static final int contact_customer_support_message = 2131165250;
        public static final int aspen_contact_customer_support_message = 2131165251;
        public static final int remote_functioning_try_again_message = 2131165252;
        public static final int remote_update_successful = 2131165245;
        public static final int update_failed_low_battery_detail = 2131165246;
        public static final int update_failed_host_low_battery_detail = 2131165247;
        public static final int update_failed_link_loss_detail = 2131165249;
        public static final int remote_reboot_warning_title = 2131165255;
        public static final int remote_reboot_warning = 2131165256;
        public static final int update_failed_title = 2131165253;
        public static final int update_remote_software = 2131165254;
        public static final int remote_update_successful_title = 2131165257;
        public static final int remote_update_successful_silent = 2131165258;
        public static final int aspen_update_successful_title = 2131165259;
        public static final int aspen_update_successful_silent = 2131165260;
        public static final int aspen_update_successful_toast = 2131165261;
        public static final int aspen_update_start_toast = 2131165262;
        public static final int controller_proximity_instructions = 2131165263;
        public static final int controller_update_warning_text = 2131165264;
        public static final int controller_update_successful = 2131165265;
        public static final int controller_update_failed_low_battery_detail = 2131165266;
        public static final int controller_update_failed_host_low_battery_detail = 2131165267;
        public static final int controller_update_failed_link_loss_detail = 2131165268;
        public static final int controller_contact_customer_support_message = 2131165269;
        public static final int controller_remote_functioning_try_again_message = 2131165270;
        public static final int controller_update_failed_title = 2131165271;
        public static final int controller_update_remote_software = 2131165272;
        public static final int controller_reboot_warning_title = 2131165273;
        public static final int controller_reboot_warning = 2131165274;
        public static final int controller_update_successful_title = 2131165275;
        public static final int controller_update_successful_silent = 2131165276;
        public static final int controller_update_apply_text = 2131165196;
        public static final int controller_update_download_text = 2131165197;
        public static final int controller_update_introduction_text = 2131165195;
        public static final int remote_update_apply_text = 2131165193;
        public static final int remote_update_download_text = 2131165194;
        public static final int remote_update_introduction_text = 2131165192;
        public static final int refresh_text = 2131165209;
        public static final int dismiss = 2131165208;
        public static final int try_again = 2131165207;
        public static final int cancel_text = 2131165206;
        public static final int continue_text = 2131165205;
        public static final int update_failed_authentication_device_detail = 2131165222;
        public static final int update_failed_authentication_device_title = 2131165221;
        public static final int update_failed_unsupported_device_detail = 2131165220;
        public static final int update_failed_unsupported_device_title = 2131165219;
        public static final int update_failed_link_loss_title = 2131165218;
        public static final int update_failed_low_battery_title = 2131165217;
        public static final int home_button_warning_text = 2131165216;
        public static final int button_interrupt_text = 2131165227;
        public static final int update_interrupted_detail = 2131165226;
        public static final int update_interrupted_title = 2131165225;
        public static final int remote_rebooting_message = 2131165224;
        public static final int content_description_progress_bar = 2131165223;
        public static final int button_resume_text = 2131165228;
        public static final int device_battery_label = 2131165229;
        public static final int device_mac_label = 2131165230;
        public static final int device_version_label = 2131165231;
        public static final int device_update_message = 2131165232;
        public static final int device_update_button_text = 2131165233;
        public static final int controller_icon_description = 2131165234;
        public static final int connected = 2131165235;
        public static final int disconnected = 2131165236;
        public static final int device_up_to_date = 2131165237;
        public static final int update_game_controller = 2131165238;
        public static final int searching = 2131165239;
        public static final int no_controller_found = 2131165240;
        public static final int bluetooth_settings = 2131165241;
        public static final int no_controller_found_instructions = 2131165242;
        public static final int remote_proximity_instructions = 2131165243;
        public static final int remote_update_warning_text = 2131165244;
        public static final int device_type = 2131165201;
        public static final int update = 2131165203;
    }

    public static final class raw {
        public static final int device_types = 2130968576;
        public static final int pa_capabilities = 2130968577;
    }

    public static final class id {
        public static final int update_successful_remote_image = 2131230760;

        public static final int bluetooth_settings = 2131230733;
        public static final int device_address = 2131230726;
        public static final int device_address_label = 2131230725;
        public static final int device_battery = 2131230724;
        public static final int device_battery_label = 2131230723;
        public static final int device_name = 2131230722;
        public static final int device_update_button = 2131230730;
        public static final int device_update_label = 2131230729;
        public static final int device_version = 2131230728;
        public static final int device_version_label = 2131230727;
        public static final int dfu_fragment_container = 2131230720;
        public static final int dfu_progress_bar = 2131230758;
        public static final int fragment_update_ribbon = 2131230741;
        public static final int imageView = 2131230721;
        public static final int label_no_controller_found = 2131230732;
        public static final int proximity_instructions_text = 2131230744;
        public static final int refresh_button = 2131230731;
        public static final int remote_update_duration_text = 2131230745;
        public static final int remote_update_warning_text_view = 2131230757;
        public static final int support_url_text = 2131230759;
        public static final int update_failed_cancel_button = 2131230739;
        public static final int update_failed_detail_text1 = 2131230737;
        public static final int update_failed_remote_image = 2131230735;
        public static final int update_failed_retry_text = 2131230738;
        public static final int update_failed_ribbon = 2131230734;
        public static final int update_failed_title_message = 2131230736;
        public static final int update_failed_try_again_button = 2131230740;
        public static final int update_instructions_cancel_button = 2131230746;
        public static final int update_instructions_continue_button = 2131230747;
        public static final int update_instructions_remote_image = 2131230742;

        public static final int update_interrupted_detail_text = 2131230751;
        public static final int update_interrupted_interrupt_button = 2131230753;
        public static final int update_interrupted_remote_image = 2131230749;
        public static final int update_interrupted_resume_button = 2131230752;
        public static final int update_interrupted_ribbon = 2131230748;
        public static final int update_interrupted_title_message = 2131230750;
        public static final int update_remote_software_text = 2131230743;

        public static final int update_occuring_remote_image = 2131230756;

        public static final int update_occuring_ribbon = 2131230754;
        public static final int updating_to_version_text = 2131230755;

        public static final int update_successful_continue_button = 2131230762;
        public static final int update_successful_title = 2131230761;
    }

    public static final class drawable {
        public static final int browse_bg = 2130837504;
        public static final int button_background = 2130837505;
        public static final int dismiss = 2130837506;
        public static final int focused_hurley = 2130837507;
        public static final int focused_thunder = 2130837508;
        public static final int ic_hurley = 2130837509;
        public static final int ic_settings_controllers_default = 2130837510;
        public static final int ic_thunder = 2130837511;
        public static final int progress_bar = 2130837512;
        public static final int progress_bar_base = 2130837513;
        public static final int progress_bar_indicator = 2130837514;
        public static final int system_level_button = 2130837515;
        public static final int system_level_button_focused = 2130837516;
    }

    public static final class layout {
        public static final int bluetooth_dfu_activity = 2130903040;
        public static final int device_list_activity = 2130903041;
        public static final int device_picker_activity = 2130903042;
        public static final int fragment_update_failed = 2130903043;
        public static final int fragment_update_instructions = 2130903044;

        public static final int fragment_update_interrupted = 2130903045;

        public static final int fragment_update_occuring = 2130903046;

        public static final int fragment_update_successful = 2130903047;
    }

    public static final class attr {
        public static final int font = 2130771968;
    }

    public static final class styleable {
        public static final int Button_font = 0;
        public static final int TextView_font = 0;
        public static final int[] Button = new int[] { R.attr.font };
        public static final int[] TextView = new int[] { R.attr.font };
    }

    public static final class color {
        public static final int instruction_text_color = 2131034116;
        public static final int instruction_title_color = 2131034115;
        public static final int dfu_progress_bar_color = 2131034112;
        public static final int progress_bar_total = 2131034114;
        public static final int progress_bar_watched = 2131034113;
        public static final int button_color = 2131034117;
    }

    public static final class dimen {
        public static final int padding_between_buttons = 2131099656;
        public static final int button_spacing_top = 2131099655;
        public static final int title_text_size = 2131099658;
        public static final int instructions_text_size = 2131099659;
        public static final int button_width = 2131099653;
        public static final int progress_bar_width = 2131099654;
        public static final int button_height = 2131099657;
        public static final int activity_horizontal_margin = 2131099648;
        public static final int padding_ribbon_items = 2131099652;
        public static final int activity_vertical_margin = 2131099649;
        public static final int ribbon_height = 2131099651;
        public static final int update_remote_text_width = 2131099650;
    }
}
