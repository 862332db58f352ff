package jp.co.ixdadex.healthcare.oc.device.accesslib;

/**
 * リソースIDの定義です。<br>
 */
public final class R {
        public static final class attr {
                public static final int buttonSize = 2130903112;
                public static final int circleCrop = 2130903128;
                public static final int colorScheme = 2130903144;
                public static final int imageAspectRatio = 2130903236;
                public static final int imageAspectRatioAdjust = 2130903237;
                public static final int scopeUris = 2130903372;

                private attr() {}
        }
        public static final class color {
                public static final int common_google_signin_btn_text_dark = 2131034163;
                public static final int common_google_signin_btn_text_dark_default = 2131034164;
                public static final int common_google_signin_btn_text_dark_disabled = 2131034165;
                public static final int common_google_signin_btn_text_dark_focused = 2131034166;
                public static final int common_google_signin_btn_text_dark_pressed = 2131034167;
                public static final int common_google_signin_btn_text_light = 2131034168;
                public static final int common_google_signin_btn_text_light_default = 2131034169;
                public static final int common_google_signin_btn_text_light_disabled = 2131034170;
                public static final int common_google_signin_btn_text_light_focused = 2131034171;
                public static final int common_google_signin_btn_text_light_pressed = 2131034172;
                public static final int common_google_signin_btn_tint = 2131034173;

                private color() {}
        }
        public static final class drawable {
                public static final int common_full_open_on_phone = 2131165290;
                public static final int common_google_signin_btn_icon_dark = 2131165291;
                public static final int common_google_signin_btn_icon_dark_focused = 2131165292;
                public static final int common_google_signin_btn_icon_dark_normal = 2131165293;
                public static final int common_google_signin_btn_icon_dark_normal_background = 2131165294;
                public static final int common_google_signin_btn_icon_disabled = 2131165295;
                public static final int common_google_signin_btn_icon_light = 2131165296;
                public static final int common_google_signin_btn_icon_light_focused = 2131165297;
                public static final int common_google_signin_btn_icon_light_normal = 2131165298;
                public static final int common_google_signin_btn_icon_light_normal_background = 2131165299;
                public static final int common_google_signin_btn_text_dark = 2131165300;
                public static final int common_google_signin_btn_text_dark_focused = 2131165301;
                public static final int common_google_signin_btn_text_dark_normal = 2131165302;
                public static final int common_google_signin_btn_text_dark_normal_background = 2131165303;
                public static final int common_google_signin_btn_text_disabled = 2131165304;
                public static final int common_google_signin_btn_text_light = 2131165305;
                public static final int common_google_signin_btn_text_light_focused = 2131165306;
                public static final int common_google_signin_btn_text_light_normal = 2131165307;
                public static final int common_google_signin_btn_text_light_normal_background = 2131165308;
                public static final int googleg_disabled_color_18 = 2131165327;
                public static final int googleg_standard_color_18 = 2131165328;

                private drawable() {}
        }
        public static final class id {
                public static final int adjust_height = 2131230781;
                public static final int adjust_width = 2131230782;
                public static final int auto = 2131230795;
                public static final int button = 2131230826;
                public static final int center = 2131230834;
                public static final int dark = 2131230879;
                public static final int icon_only = 2131230957;
                public static final int license = 2131230986;
                public static final int light = 2131230987;
                public static final int none = 2131231022;
                public static final int normal = 2131231023;
                public static final int radio = 2131231077;
                public static final int standard = 2131231130;
                public static final int text = 2131231153;
                public static final int text2 = 2131231154;
                public static final int wide = 2131231192;
                public static final int wrap_content = 2131231195;

                private id() {}
        }
        public static final class integer {
                public static final int google_play_services_version = 2131296261;

                private integer() {}
        }
        public static final class string {

                public static final int app_name = 2131558432;
                public static final int common_google_play_services_enable_button = 2131558493;
                public static final int common_google_play_services_enable_text = 2131558494;
                public static final int common_google_play_services_enable_title = 2131558495;
                public static final int common_google_play_services_install_button = 2131558496;
                public static final int common_google_play_services_install_text = 2131558497;
                public static final int common_google_play_services_install_title = 2131558498;
                public static final int common_google_play_services_notification_ticker = 2131558500;
                public static final int common_google_play_services_unknown_issue = 2131558501;
                public static final int common_google_play_services_unsupported_text = 2131558502;
                public static final int common_google_play_services_update_button = 2131558503;
                public static final int common_google_play_services_update_text = 2131558504;
                public static final int common_google_play_services_update_title = 2131558505;
                public static final int common_google_play_services_updating_text = 2131558506;
                public static final int common_google_play_services_wear_update_text = 2131558507;
                public static final int common_open_on_phone = 2131558508;
                public static final int common_signin_button_text = 2131558509;
                public static final int common_signin_button_text_long = 2131558510;

                private string() {}
        }
        public static final class styleable {
                public static final int[] LoadingImageView = {
                        2130903128, 2130903236, 2130903237
                };
                public static final int LoadingImageView_circleCrop = 0;
                public static final int LoadingImageView_imageAspectRatio = 1;
                public static final int LoadingImageView_imageAspectRatioAdjust = 2;
                public static final int[] SignInButton = {
                        2130903112, 2130903144, 2130903372
                };
                public static final int SignInButton_buttonSize = 0;
                public static final int SignInButton_colorScheme = 1;
                public static final int SignInButton_scopeUris = 2;

                private styleable() {}
        }
}
