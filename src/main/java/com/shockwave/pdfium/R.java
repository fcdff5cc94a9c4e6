package com.shockwave.pdfium;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int font = 2130903151;
		public static final int fontProviderAuthority = 2130903152;
		public static final int fontProviderCerts = 2130903153;
		public static final int fontProviderFetchStrategy = 2130903154;
		public static final int fontProviderFetchTimeout = 2130903155;
		public static final int fontProviderPackage = 2130903156;
		public static final int fontProviderQuery = 2130903157;
		public static final int fontStyle = 2130903158;
		public static final int fontWeight = 2130903159;

		private attr() {
		}
	}

	public static final class bool {
		public static final int abc_action_bar_embed_tabs = 2130968577;

		private bool() {
		}
	}

	public static final class color {
		public static final int notification_action_color_filter = 2131034201;
		public static final int notification_icon_bg_color = 2131034202;
		public static final int notification_material_background_media_default_color = 2131034203;
		public static final int primary_text_default_material_dark = 2131034215;
		public static final int ripple_material_light = 2131034222;
		public static final int secondary_text_default_material_dark = 2131034223;
		public static final int secondary_text_default_material_light = 2131034224;

		private color() {
		}
	}

	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 2131099719;
		public static final int compat_button_inset_vertical_material = 2131099720;
		public static final int compat_button_padding_horizontal_material = 2131099721;
		public static final int compat_button_padding_vertical_material = 2131099722;
		public static final int compat_control_corner_material = 2131099723;
		public static final int notification_action_icon_size = 2131099735;
		public static final int notification_action_text_size = 2131099736;
		public static final int notification_big_circle_margin = 2131099737;
		public static final int notification_content_margin_start = 2131099738;
		public static final int notification_large_icon_height = 2131099739;
		public static final int notification_large_icon_width = 2131099740;
		public static final int notification_main_column_padding_top = 2131099741;
		public static final int notification_media_narrow_margin = 2131099742;
		public static final int notification_right_icon_size = 2131099743;
		public static final int notification_right_side_padding_top = 2131099744;
		public static final int notification_small_icon_background_padding = 2131099745;
		public static final int notification_small_icon_size_as_large = 2131099746;
		public static final int notification_subtext_size = 2131099747;
		public static final int notification_top_pad = 2131099748;
		public static final int notification_top_pad_large_text = 2131099749;

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int notification_action_background = 2131165541;
		public static final int notification_bg = 2131165542;
		public static final int notification_bg_low = 2131165543;
		public static final int notification_bg_low_normal = 2131165544;
		public static final int notification_bg_low_pressed = 2131165545;
		public static final int notification_bg_normal = 2131165546;
		public static final int notification_bg_normal_pressed = 2131165547;
		public static final int notification_icon_background = 2131165548;
		public static final int notification_template_icon_bg = 2131165549;
		public static final int notification_template_icon_low_bg = 2131165550;
		public static final int notification_tile_bg = 2131165551;
		public static final int notify_panel_notification_icon_bg = 2131165552;

		private drawable() {
		}
	}

	public static final class id {
		public static final int action0 = 2131230759;
		public static final int action_container = 2131230770;
		public static final int action_divider = 2131230772;
		public static final int action_image = 2131230773;
		public static final int action_text = 2131230779;
		public static final int actions = 2131230780;
		public static final int async = 2131230820;
		public static final int blocking = 2131230881;
		public static final int cancel_action = 2131230989;
		public static final int chronometer = 2131231010;
		public static final int end_padder = 2131231154;
		public static final int forever = 2131231206;
		public static final int icon = 2131231236;
		public static final int icon_group = 2131231237;
		public static final int info = 2131231269;
		public static final int italic = 2131231287;
		public static final int line1 = 2131231313;
		public static final int line3 = 2131231314;
		public static final int media_actions = 2131231377;
		public static final int normal = 2131231452;
		public static final int notification_background = 2131231454;
		public static final int notification_main_column = 2131231455;
		public static final int notification_main_column_container = 2131231456;
		public static final int right_icon = 2131231544;
		public static final int right_side = 2131231545;
		public static final int status_bar_latest_event_content = 2131231649;
		public static final int text = 2131231706;
		public static final int text2 = 2131231708;
		public static final int time = 2131231737;
		public static final int title = 2131231739;

		private id() {
		}
	}

	public static final class integer {
		public static final int cancel_button_image_alpha = 2131296259;
		public static final int status_bar_notification_info_maxnum = 2131296262;

		private integer() {
		}
	}

	public static final class layout {
		public static final int notification_action = 2131427445;
		public static final int notification_action_tombstone = 2131427446;
		public static final int notification_media_action = 2131427447;
		public static final int notification_media_cancel_action = 2131427448;
		public static final int notification_template_big_media = 2131427449;
		public static final int notification_template_big_media_custom = 2131427450;
		public static final int notification_template_big_media_narrow = 2131427451;
		public static final int notification_template_big_media_narrow_custom = 2131427452;
		public static final int notification_template_custom_big = 2131427453;
		public static final int notification_template_icon_group = 2131427454;
		public static final int notification_template_lines_media = 2131427456;
		public static final int notification_template_media = 2131427457;
		public static final int notification_template_media_custom = 2131427458;
		public static final int notification_template_part_chronometer = 2131427459;
		public static final int notification_template_part_time = 2131427460;

		private layout() {
		}
	}

	public static final class string {
		public static final int status_bar_notification_info_overflow = 2131624147;

		private string() {
		}
	}

	public static final class style {
		public static final int TextAppearance_Compat_Notification = 2131689686;
		public static final int TextAppearance_Compat_Notification_Info = 2131689687;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131689688;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131689689;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689690;
		public static final int TextAppearance_Compat_Notification_Media = 2131689691;
		public static final int TextAppearance_Compat_Notification_Time = 2131689692;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131689693;
		public static final int TextAppearance_Compat_Notification_Title = 2131689694;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131689695;
		public static final int Widget_Compat_NotificationActionContainer = 2131689795;
		public static final int Widget_Compat_NotificationActionText = 2131689796;

		private style() {
		}
	}

	public static final class styleable {
		/**
		 * <p>
		 * Includes the following attributes:
		 * </p>
		 *
		 * <table>
		 *
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>
		 * {@link # FontFamily_fontProviderAuthority com.shockwave.pdfium:fontProviderAuthority}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>{@link # FontFamily_fontProviderCerts
		 * com.shockwave.pdfium:fontProviderCerts}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>{@link # FontFamily_fontProviderFetchStrategy
		 * com.shockwave.pdfium:fontProviderFetchStrategy}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>{@link # FontFamily_fontProviderFetchTimeout
		 * com.shockwave.pdfium:fontProviderFetchTimeout}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>
		 * {@link # FontFamily_fontProviderPackage com.shockwave.pdfium:fontProviderPackage}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>{@link # FontFamily_fontProviderQuery
		 * com.shockwave.pdfium:fontProviderQuery}</code></td>
		 * <td></td>
		 * </tr>
		 * </table>
		 *
		 * @see # FontFamily_fontProviderAuthority
		 * @see # FontFamily_fontProviderCerts
		 * @see # FontFamily_fontProviderFetchStrategy
		 * @see # FontFamily_fontProviderFetchTimeout
		 * @see # FontFamily_fontProviderPackage
		 * @see # FontFamily_fontProviderQuery
		 */
		public static final int[] FontFamily =
				{0x7f030170, 0x7f030171, 0x7f030172, 0x7f030173, 0x7f030174, 0x7f030175};
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontProviderAuthority} attribute's value can
		 * be found in the {@link # FontFamily} array.
		 *
		 * @attr name com.shockwave.pdfium:fontProviderAuthority
		 */
		public static final int FontFamily_fontProviderAuthority = 0;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontProviderCerts} attribute's value can be
		 * found in the {@link # FontFamily} array.
		 *
		 * @attr name com.shockwave.pdfium:fontProviderCerts
		 */
		public static final int FontFamily_fontProviderCerts = 1;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontProviderFetchStrategy} attribute's value
		 * can be found in the {@link # FontFamily} array.
		 *
		 * @attr name com.shockwave.pdfium:fontProviderFetchStrategy
		 */
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontProviderFetchTimeout} attribute's value
		 * can be found in the {@link # FontFamily} array.
		 *
		 * @attr name com.shockwave.pdfium:fontProviderFetchTimeout
		 */
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontProviderPackage} attribute's value can
		 * be found in the {@link # FontFamily} array.
		 *
		 * @attr name com.shockwave.pdfium:fontProviderPackage
		 */
		public static final int FontFamily_fontProviderPackage = 4;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontProviderQuery} attribute's value can be
		 * found in the {@link # FontFamily} array.
		 *
		 * @attr name com.shockwave.pdfium:fontProviderQuery
		 */
		public static final int FontFamily_fontProviderQuery = 5;
		/**
		 * <p>
		 * Includes the following attributes:
		 * </p>
		 *
		 * <table>
		 *
		 * <tr>
		 * <th>Attribute</th>
		 * <th>Description</th>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>
		 * {@link # FontFamilyFont_font com.shockwave.pdfium:font}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>{@link # FontFamilyFont_fontStyle
		 * com.shockwave.pdfium:fontStyle}</code></td>
		 * <td></td>
		 * </tr>
		 *
		 * <tr>
		 * <td><code>{@link # FontFamilyFont_fontWeight
		 * com.shockwave.pdfium:fontWeight}</code></td>
		 * <td></td>
		 * </tr>
		 * </table>
		 *
		 * @see # FontFamilyFont_font
		 * @see # FontFamilyFont_fontStyle
		 * @see # FontFamilyFont_fontWeight
		 */
		public static final int[] FontFamilyFont = {0x7f03016f, 0x7f030176, 0x7f030177};
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# font} attribute's value can be found in the
		 * {@link # FontFamilyFont} array.
		 *
		 * @attr name com.shockwave.pdfium:font
		 */
		public static final int FontFamilyFont_font = 0;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontStyle} attribute's value can be found in
		 * the {@link # FontFamilyFont} array.
		 *
		 * @attr name com.shockwave.pdfium:fontStyle
		 */
		public static final int FontFamilyFont_fontStyle = 1;
		/**
		 * <p>
		 * This symbol is the offset where the
		 * {@link com.shockwave.pdfium.R.attr# fontWeight} attribute's value can be found in
		 * the {@link # FontFamilyFont} array.
		 *
		 * @attr name com.shockwave.pdfium:fontWeight
		 */
		public static final int FontFamilyFont_fontWeight = 2;

		private styleable() {
		}
	}
}
