package com.dalrevel.android.pinsafe;

public final class R {
    public static final class array {
        public static final int versions_array=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int about_swivel_logo=0x7f020000;
        public static final int android_widget_button_white=0x7f020001;
        public static final int authenticate_button=0x7f020002;
        public static final int authenticate_button_focused=0x7f020003;
        public static final int background=0x7f020004;
        public static final int background_768x1024=0x7f020005;
        public static final int button_text_color=0x7f020006;
        public static final int cancel_button=0x7f020007;
        public static final int close_button=0x7f020008;
        public static final int custom_button=0x7f020009;
        public static final int enter_button=0x7f02000a;
        public static final int enter_button_focused=0x7f02000b;
        public static final int enter_button_selector=0x7f02000c;
        public static final int enter_pin_button=0x7f02000d;
        public static final int enter_pin_button_focused=0x7f02000e;
        public static final int enter_pin_button_selector=0x7f02000f;
        public static final int footer=0x7f020010;
        public static final int footer_32px=0x7f020011;
        public static final int header=0x7f020012;
        public static final int header_44px=0x7f020013;
        public static final int icon=0x7f020014;
        public static final int keys_remaining=0x7f020015;
        public static final int keys_remaining_text_background=0x7f020016;
        public static final int new_pin_otc=0x7f020017;
        public static final int old_pin_otc=0x7f020018;
        public static final int otc=0x7f020019;
        public static final int refresh_button=0x7f02001a;
        public static final int refresh_button_focused=0x7f02001b;
        public static final int refresh_button_selector=0x7f02001c;
        public static final int settings_button=0x7f02001d;
        public static final int settings_button_focused=0x7f02001e;
        public static final int settings_button_selector=0x7f02001f;
        public static final int settings_input_boxes=0x7f020020;
        public static final int static_panel_color=0x7f020021;
        public static final int update_keys_button=0x7f020022;
        public static final int update_keys_button_focused=0x7f020023;
        public static final int update_keys_button_selector=0x7f020024;
    }
    public static final class id {
        public static final int button_layout=0x7f080009;
        public static final int cbx_promptForPIN=0x7f080001;
        public static final int enter_pin=0x7f080005;
        public static final int enter_pin_button=0x7f08000d;
        public static final int enter_pin_cancel_button=0x7f080002;
        public static final int enter_pin_title=0x7f080003;
        public static final int enter_provision=0x7f08001e;
        public static final int enter_provision_title=0x7f08001c;
        public static final int enter_server_id=0x7f080008;
        public static final int get_server_settings_ll=0x7f080006;
        public static final int get_settings_button=0x7f080023;
        public static final int gss_cancel=0x7f08000b;
        public static final int gss_done=0x7f08000a;
        public static final int help_text=0x7f08000c;
        public static final int list_policies=0x7f080012;
        public static final int navigmaske=0x7f08002a;
        public static final int options_button=0x7f080010;
        public static final int otc_code=0x7f080015;
        public static final int otc_code_container=0x7f080013;
        public static final int otc_keys_remaining_container=0x7f080016;
        public static final int otc_previous_button=0x7f08001b;
        public static final int otc_update_keys_button=0x7f080019;
        public static final int pin_container=0x7f080004;
        public static final int provision_button=0x7f080021;
        public static final int provision_container=0x7f08001d;
        public static final int refresh_button=0x7f080029;
        public static final int refresh_button_layout=0x7f080028;
        public static final int security_policy_heading=0x7f080011;
        public static final int serverSettings_layout=0x7f080022;
        public static final int settings_3_8=0x7f080020;
        public static final int settings_button=0x7f08000f;
        public static final int settings_user=0x7f080024;
        public static final int settings_version_spinner=0x7f08001f;
        public static final int settings_webservice_context=0x7f080027;
        public static final int settings_webservice_port=0x7f080026;
        public static final int settings_webservice_url=0x7f080025;
        public static final int textView1=0x7f080007;
        public static final int text_keys_remaining_background=0x7f080017;
        public static final int text_otc_background=0x7f080014;
        public static final int txt_isPolicyAllowed=0x7f080000;
        public static final int update_keys_button=0x7f08000e;
        public static final int widget_key_view=0x7f080018;
        public static final int widget_next_button=0x7f08001a;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int allowstringbrowsing=0x7f030001;
        public static final int autootcextract=0x7f030002;
        public static final int enter_pin=0x7f030003;
        public static final int get_server_settings=0x7f030004;
        public static final int help=0x7f030005;
        public static final int home=0x7f030006;
        public static final int options=0x7f030007;
        public static final int otc=0x7f030008;
        public static final int provision=0x7f030009;
        public static final int settings=0x7f03000a;
        public static final int swivel_appwidget=0x7f03000b;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int authenticate_button_text=0x7f050031;
        public static final int change_pin_new=0x7f050021;
        public static final int change_pin_old=0x7f050020;
        public static final int developer_about=0x7f050008;
        public static final int developer_link=0x7f05000a;
        public static final int done_button=0x7f050017;
        public static final int enter_pin=0x7f050003;
        public static final int failure_dialog_text=0x7f05001e;
        public static final int failure_dialog_title=0x7f05001d;
        public static final int get_new_pin_button=0x7f05001f;
        public static final int get_server_settings=0x7f05002e;
        public static final int get_settings_button=0x7f05002d;
        public static final int help_area_change_pin_text=0x7f050019;
        public static final int help_area_enter_pin_text=0x7f050018;
        public static final int help_area_home_text=0x7f050016;
        public static final int help_area_otc_text=0x7f05001a;
        public static final int help_area_provision_text=0x7f050025;
        public static final int help_area_settings_text=0x7f05001b;
        public static final int help_dialog_title=0x7f050015;
        public static final int keys_remaining=0x7f050005;
        public static final int menu_about=0x7f050001;
        public static final int menu_help=0x7f050002;
        public static final int next_button=0x7f050034;
        public static final int no_settings_text=0x7f05001c;
        public static final int options_button_text=0x7f05002f;
        public static final int otc=0x7f050004;
        public static final int otc_change_pin=0x7f05000f;
        public static final int otc_new_code=0x7f050011;
        public static final int otc_old_code=0x7f050010;
        public static final int package_name=0x7f050022;
        public static final int pin_limits_warning=0x7f05002c;
        public static final int previous_button=0x7f050035;
        public static final int provision=0x7f050024;
        public static final int provision_button=0x7f050026;
        public static final int provision_dialog_text=0x7f05002b;
        public static final int provision_dialog_title=0x7f05002a;
        public static final int provision_progress_text=0x7f050027;
        public static final int provision_success=0x7f050029;
        public static final int refresh_button=0x7f050033;
        public static final int settings_button_text=0x7f050030;
        public static final int settings_user=0x7f05000b;
        public static final int settings_version=0x7f050023;
        public static final int settings_webservice_context=0x7f05000e;
        public static final int settings_webservice_port=0x7f05000d;
        public static final int settings_webservice_url=0x7f05000c;
        public static final int strings_update_success=0x7f050028;
        public static final int swivel_about=0x7f050007;
        public static final int swivel_link=0x7f050009;
        public static final int text_blank=0x7f050006;
        public static final int update_keys_button_text=0x7f050032;
        public static final int update_keys_dialog_text=0x7f050013;
        public static final int update_keys_dialog_title=0x7f050012;
        public static final int update_keys_progress_text=0x7f050014;
        public static final int white_button=0x7f050036;
    }
    public static final class style {
        public static final int AboutText=0x7f070007;
        public static final int Button=0x7f070008;
        public static final int Footer=0x7f070002;
        public static final int Header=0x7f070001;
        public static final int HeaderButton=0x7f07000b;
        public static final int HomeButton=0x7f070009;
        public static final int IntegerInput=0x7f070006;
        public static final int MasterLayout=0x7f070000;
        public static final int OTCImage=0x7f07000a;
        public static final int PINInput=0x7f07000c;
        public static final int PINText=0x7f07000e;
        public static final int PINTextOldNew=0x7f07000f;
        public static final int ProvisionInput=0x7f07000d;
        public static final int SwivelButtonText=0x7f070010;
        public static final int TextInput=0x7f070005;
        public static final int TitleText=0x7f070003;
        public static final int TitleTextCentre=0x7f070004;
    }
    public static final class xml {
        public static final int swivel_appwidget=0x7f040000;
    }
}
