package com.beldavel.LLAdmobManager;

public final class R {
	/**
	 *  Constants for LLAdmob attributes and style
	 */
	public static final class styleable {
		public static final int[] AdsAttrs = {
				0x7f020022, 0x7f020023, 0x7f020024
		};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] FontFamily = {
				0x7f020090, 0x7f020091, 0x7f020092, 0x7f020093, 0x7f020094,
				0x7f020095
		};
		public static final int FontFamilyFont_font = 0;
		public static final int FontFamilyFont_fontStyle = 1;
		public static final int FontFamilyFont_fontWeight = 2;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int[] FontFamilyFont = {
				0x7f02008e, 0x7f020096, 0x7f020097
		};
	}

	/**
	 *  Constants for LLAdmob strings
	 */
	public static final class string {
		public static final int app_name                               = 0x7f0b001f;
		public static final int common_google_play_services_unknown_issue = 0x7f0b003a;
		public static final int status_bar_notification_info_overflow  = 0x7f0b003f;
	}

	/**
	 *  Constants for LLAdmob styles
	 */
	public static final class style {
		public static final int TextAppearance_Compat_Notification               = 0x7f0c010c;
		public static final int TextAppearance_Compat_Notification_Info          = 0x7f0c010d;
		public static final int TextAppearance_Compat_Notification_Info_Media    = 0x7f0c010e;
		public static final int TextAppearance_Compat_Notification_Line2         = 0x7f0c010f;
		public static final int TextAppearance_Compat_Notification_Line2_Media   = 0x7f0c0110;
		public static final int TextAppearance_Compat_Notification_Media         = 0x7f0c0111;
		public static final int TextAppearance_Compat_Notification_Time          = 0x7f0c0112;
		public static final int TextAppearance_Compat_Notification_Time_Media    = 0x7f0c0113;
		public static final int TextAppearance_Compat_Notification_Title         = 0x7f0c0114;
		public static final int TextAppearance_Compat_Notification_Title_Media   = 0x7f0c0115;
		public static final int Theme_IAPTheme                                   = 0x7f0c012e;
		public static final int Widget_Compat_NotificationActionContainer        = 0x7f0c0180;
		public static final int Widget_Compat_NotificationActionText             = 0x7f0c0181;
	}

	/**
	 *  Constants for LLAdmob layouts
	 */
	public static final class layout {
		public static final int notification_action                 = 0x7f090026;
		public static final int notification_action_tombstone       = 0x7f090027;
		public static final int notification_media_action           = 0x7f090028;
		public static final int notification_media_cancel_action    = 0x7f090029;
		public static final int notification_template_big_media     = 0x7f09002a;
		public static final int notification_template_big_media_custom = 0x7f09002b;
		public static final int notification_template_big_media_narrow = 0x7f09002c;
		public static final int notification_template_big_media_narrow_custom = 0x7f09002d;
		public static final int notification_template_custom_big    = 0x7f09002e;
		public static final int notification_template_icon_group    = 0x7f09002f;
		public static final int notification_template_lines_media   = 0x7f090030;
		public static final int notification_template_media         = 0x7f090031;
		public static final int notification_template_media_custom  = 0x7f090032;
		public static final int notification_template_part_chronometer = 0x7f090033;
		public static final int notification_template_part_time     = 0x7f090034;
	}

	/**
	 *  Constants for LLAdmob integers
	 */
	public static final class integer {
		public static final int cancel_button_image_alpha                = 0x7f080002;
		public static final int google_play_services_version             = 0x7f080004;
		public static final int status_bar_notification_info_maxnum      = 0x7f080005;
	}

	/**
	 *  Constants for LLAdmob IDs
	 */
	public static final class id {
		public static final int action0                = 0x7f070006;
		public static final int action_container       = 0x7f07000e;
		public static final int action_divider         = 0x7f070010;
		public static final int action_image           = 0x7f070011;
		public static final int action_text            = 0x7f070017;
		public static final int actions                = 0x7f070018;
		public static final int async                  = 0x7f07001d;
		public static final int blocking               = 0x7f070020;
		public static final int cancel_action         = 0x7f070025;
		public static final int chronometer            = 0x7f070029;
		public static final int end_padder             = 0x7f070042;
		public static final int forever                = 0x7f070045;
		public static final int icon                   = 0x7f070048;
		public static final int icon_group             = 0x7f070049;
		public static final int info                   = 0x7f07004c;
		public static final int italic                 = 0x7f07004e;
		public static final int line1                  = 0x7f070052;
		public static final int line3                  = 0x7f070053;
		public static final int media_actions          = 0x7f070056;
		public static final int normal                 = 0x7f07005e;
		public static final int notification_background = 0x7f07005f;
		public static final int notification_main_column = 0x7f070060;
		public static final int notification_main_column_container = 0x7f070061;
		public static final int right_icon                 = 0x7f07006a;
		public static final int right_side                 = 0x7f07006b;
		public static final int status_bar_latest_event_content = 0x7f070086;
		public static final int text                   = 0x7f07008a;
		public static final int text2                  = 0x7f07008b;
		public static final int time                   = 0x7f07008e;
		public static final int title                  = 0x7f07008f;
	}

	/**
	 *  Constants for LLAdmob drawables
	 */
	public static final class drawable {
		public static final int notification_action_background = 0x7f060076;
		public static final int notification_bg                = 0x7f060077;
		public static final int notification_bg_low            = 0x7f060078;
		public static final int notification_bg_low_normal     = 0x7f060079;
		public static final int notification_bg_low_pressed    = 0x7f06007a;
		public static final int notification_bg_normal         = 0x7f06007b;
		public static final int notification_bg_normal_pressed = 0x7f06007c;
		public static final int notification_icon_background   = 0x7f06007d;
		public static final int notification_template_icon_bg  = 0x7f06007e;
		public static final int notification_template_icon_low_bg = 0x7f06007f;
		public static final int notification_tile_bg           = 0x7f060080;
		public static final int notify_panel_notification_icon_bg = 0x7f060081;
	}

	/**
	 *  Constants for LLAdmob dimensions
	 */
	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 0x7f050063;
		public static final int compat_button_inset_vertical_material   = 0x7f050064;
		public static final int compat_button_padding_horizontal_material = 0x7f050065;
		public static final int compat_button_padding_vertical_material = 0x7f050066;
		public static final int compat_control_corner_material          = 0x7f050067;
		public static final int notification_action_icon_size           = 0x7f050077;
		public static final int notification_action_text_size           = 0x7f050078;
		public static final int notification_big_circle_margin          = 0x7f050079;
		public static final int notification_content_margin_start       = 0x7f05007a;
		public static final int notification_large_icon_height          = 0x7f05007b;
		public static final int notification_large_icon_width           = 0x7f05007c;
		public static final int notification_main_column_padding_top    = 0x7f05007d;
		public static final int notification_media_narrow_margin        = 0x7f05007e;
		public static final int notification_right_icon_size            = 0x7f05007f;
		public static final int notification_right_side_padding_top     = 0x7f050080;
		public static final int notification_small_icon_background_padding = 0x7f050081;
		public static final int notification_small_icon_size_as_large   = 0x7f050082;
		public static final int notification_subtext_size               = 0x7f050083;
		public static final int notification_top_pad                    = 0x7f050084;
		public static final int notification_top_pad_large_text         = 0x7f050085;
	}

	/**
	 *  Constants for LLAdmob colors
	 */
	public static final class color {
		public static final int notification_action_color_filter              = 0x7f040054;
		public static final int notification_icon_bg_color                    = 0x7f040055;
		public static final int notification_material_background_media_default_color = 0x7f040056;
		public static final int primary_text_default_material_dark            = 0x7f04005b;
		public static final int ripple_material_light                         = 0x7f040060;
		public static final int secondary_text_default_material_dark          = 0x7f040061;
		public static final int secondary_text_default_material_light         = 0x7f040062;
	}

	/**
	 *  Constants for LLAdmob boolean
	 */
	public static final class bool {
		public static final int abc_action_bar_embed_tabs = 0x7f030000;
	}

	/**
	 *  Constants for LLAdmob theme attributes
	 */
	public static final class attr {
		public static final int adSize                    = 0x7f020022;
		public static final int adSizes                   = 0x7f020023;
		public static final int adUnitId                  = 0x7f020024;
		public static final int font                      = 0x7f02008e;
		public static final int fontProviderAuthority     = 0x7f020090;
		public static final int fontProviderCerts         = 0x7f020091;
		public static final int fontProviderFetchStrategy = 0x7f020092;
		public static final int fontProviderFetchTimeout  = 0x7f020093;
		public static final int fontProviderPackage       = 0x7f020094;
		public static final int fontProviderQuery         = 0x7f020095;
		public static final int fontStyle                 = 0x7f020096;
		public static final int fontWeight                = 0x7f020097;
	}

}
