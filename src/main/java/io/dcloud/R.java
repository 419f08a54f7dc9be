package io.dcloud;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
		public static final int actionSheetBackground=0x7f020000;
		public static final int actionSheetPadding=0x7f020001;
		public static final int actionSheetStyle=0x7f020002;
		public static final int actionSheetTextSize=0x7f020003;
		public static final int authPlay=0x7f020004;
		public static final int cancelButtonBackground=0x7f020005;
		public static final int cancelButtonMarginTop=0x7f020006;
		public static final int cancelButtonTextColor=0x7f020007;
		public static final int destructiveButtonTextColor=0x7f020009;
		public static final int gifSrc=0x7f020013;
		public static final int otherButtonBottomBackground=0x7f02003f;
		public static final int otherButtonMiddleBackground=0x7f020040;
		public static final int otherButtonSingleBackground=0x7f020041;
		public static final int otherButtonSpacing=0x7f020042;
		public static final int otherButtonTextColor=0x7f020043;
		public static final int otherButtonTitleBackground=0x7f020044;
		public static final int otherButtonTopBackground=0x7f020045;
		public static final int playCount=0x7f020046;
		public static final int titleButtonTextColor=0x7f020047;
	}
	public static final class anim {
		public static final int dcloud_slide_in_from_right=0x7f010000;
		public static final int dcloud_slide_in_from_top=0x7f010001;
		public static final int dcloud_slide_out_to_right=0x7f010002;
		public static final int dcloud_slide_out_to_top=0x7f010003;
		public static final int dcloud_slide_right_in=0x7f010004;
		public static final int dcloud_slide_right_out=0x7f010005;
		public static final int dcloud_slide_static=0x7f010006;
	}
	public static final class color {
		public static final int dadada=0x7f040004;
		public static final int dcloud_slt_about_text_color=0x7f040005;
		public static final int e4e4e4=0x7f040006;
		public static final int ffffff=0x7f040007;
		public static final int image_pick_title_btn_normal=0x7f040008;
		public static final int image_pick_title_btn_pressed=0x7f040009;
		public static final int ime_background=0x7f04000a;
	}
	public static final class dimen {
		public static final int dcloud_wel_base_content_space=0x7f050005;
		public static final int dcloud_wel_base_content_space_2=0x7f050006;
		public static final int dcloud_wel_base_content_text_min_size=0x7f050007;
	}
	public static final class drawable {
		public static final int ad_dcloud_main_skip_bg=0x7f060000;
		public static final int ad_dcloud_main_skip_shape=0x7f060001;
		public static final int dcloud_about_buttons_bg=0x7f060004;
		public static final int dcloud_about_buttons_button_bg=0x7f060005;
		public static final int dcloud_actionsheet_bottom_normal=0x7f060006;
		public static final int dcloud_actionsheet_bottom_pressed=0x7f060007;
		public static final int dcloud_actionsheet_middle_normal=0x7f060008;
		public static final int dcloud_actionsheet_middle_pressed=0x7f060009;
		public static final int dcloud_actionsheet_single_normal=0x7f06000a;
		public static final int dcloud_actionsheet_single_pressed=0x7f06000b;
		public static final int dcloud_actionsheet_top_normal=0x7f06000c;
		public static final int dcloud_actionsheet_top_pressed=0x7f06000d;
		public static final int dcloud_as_bg_ios6=0x7f06000e;
		public static final int dcloud_as_cancel_bt_bg=0x7f06000f;
		public static final int dcloud_as_other_bt_bg=0x7f060010;
		public static final int dcloud_assistan_loc=0x7f060011;
		public static final int dcloud_dialog_shape=0x7f060012;
		public static final int dcloud_dialog_shape_bg=0x7f060013;
		public static final int dcloud_image_pick_mask=0x7f060014;
		public static final int dcloud_image_pick_no_media=0x7f060015;
		public static final int dcloud_image_pick_title_sel=0x7f060016;
		public static final int dcloud_left_arrow=0x7f060017;
		public static final int dcloud_longding_bg=0x7f060018;
		public static final int dcloud_point_dd524d=0x7f060019;
		public static final int dcloud_point_f32720=0x7f06001a;
		public static final int dcloud_recent=0x7f06001b;
		public static final int dcloud_record_border=0x7f06001c;
		public static final int dcloud_record_view_line=0x7f06001d;
		public static final int dcloud_right_arrow=0x7f06001e;
		public static final int dcloud_shadow_left=0x7f06001f;
		public static final int dcloud_shortcut_guide_huawei=0x7f060020;
		public static final int dcloud_shortcut_guide_meizu=0x7f060021;
		public static final int dcloud_shortcut_guide_xiaomi=0x7f060022;
		public static final int dcloud_slt_as_ios7_cancel_bt=0x7f060023;
		public static final int dcloud_slt_as_ios7_other_bt_bottom=0x7f060024;
		public static final int dcloud_slt_as_ios7_other_bt_middle=0x7f060025;
		public static final int dcloud_slt_as_ios7_other_bt_single=0x7f060026;
		public static final int dcloud_slt_as_ios7_other_bt_title=0x7f060027;
		public static final int dcloud_slt_as_ios7_other_bt_top=0x7f060028;
		public static final int dcloud_snow_black=0x7f060029;
		public static final int dcloud_snow_black_progress=0x7f06002a;
		public static final int dcloud_snow_white=0x7f06002b;
		public static final int dcloud_snow_white_progress=0x7f06002c;
		public static final int dcloud_streamapp_about_feedback=0x7f06002d;
		public static final int dcloud_streamapp_about_first_start_short_cut_checkbox=0x7f06002e;
		public static final int dcloud_streamapp_about_first_start_short_cut_cheked=0x7f06002f;
		public static final int dcloud_streamapp_about_first_start_short_cut_normal=0x7f060030;
		public static final int dcloud_streamapp_about_right_arrow=0x7f060031;
		public static final int dcloud_streamapp_about_share=0x7f060032;
		public static final int dcloud_streamapp_about_update=0x7f060033;
		public static final int dcloud_streamapp_icon=0x7f060034;
		public static final int dcloud_streamapp_icon_appdefault=0x7f060035;
		public static final int dcloud_webview_activity_title_bg=0x7f060036;
		public static final int offline_pin=0x7f06004b;
		public static final int offline_pin_round=0x7f06004c;
		public static final int shortcut_permission_guide_bg=0x7f06004e;
		public static final int shortcut_permission_guide_close=0x7f06004f;
		public static final int shortcut_permission_guide_play=0x7f060050;
		public static final int side_bar_bg=0x7f060051;
		public static final int side_bar_close=0x7f060052;
		public static final int side_bar_closebar=0x7f060053;
		public static final int side_bar_custom_menu_item_bg=0x7f060054;
		public static final int side_bar_custom_menu_item_line=0x7f060055;
		public static final int side_bar_custom_menu_item_selected=0x7f060056;
		public static final int side_bar_favorite=0x7f060057;
		public static final int side_bar_home=0x7f060058;
		public static final int side_bar_openbar=0x7f060059;
		public static final int side_bar_refresh=0x7f06005a;
		public static final int side_bar_share=0x7f06005b;
		public static final int sidebar_shortcut=0x7f06005c;
	}
	public static final class id {
		public static final int ad_dcloud_icon=0x7f070009;
		public static final int ad_dcloud_icon_single=0x7f07000a;
		public static final int ad_dcloud_main_img=0x7f07000b;
		public static final int ad_dcloud_main_skip=0x7f07000c;
		public static final int ad_dcloud_name=0x7f07000d;
		public static final int ad_dcloud_root=0x7f07000e;
		public static final int ad_dcloud_splash_bottom_bar=0x7f07000f;
		public static final int ad_dcloud_splash_container=0x7f070010;
		public static final int back=0x7f070013;
		public static final int bottom_content_layout=0x7f070016;
		public static final int cancel=0x7f070017;
		public static final int checkbox=0x7f07001a;
		public static final int close=0x7f07001c;
		public static final int content=0x7f07001d;
		public static final int customLayout=0x7f07001e;
		public static final int dcloud_dialog_btn1=0x7f07001f;
		public static final int dcloud_dialog_btn2=0x7f070020;
		public static final int dcloud_dialog_icon=0x7f070021;
		public static final int dcloud_dialog_msg=0x7f070022;
		public static final int dcloud_dialog_rootview=0x7f070023;
		public static final int dcloud_dialog_title=0x7f070024;
		public static final int dcloud_guide_close=0x7f070025;
		public static final int dcloud_guide_gifview=0x7f070026;
		public static final int dcloud_guide_play=0x7f070027;
		public static final int dcloud_guide_play_layout=0x7f070028;
		public static final int dcloud_guide_tip=0x7f070029;
		public static final int dcloud_iv_loading=0x7f07002a;
		public static final int dcloud_pb_loading=0x7f07002b;
		public static final int dcloud_pd_root=0x7f07002c;
		public static final int dcloud_record_address_view_1=0x7f07002d;
		public static final int dcloud_record_address_view_2=0x7f07002e;
		public static final int dcloud_record_address_view_3=0x7f07002f;
		public static final int dcloud_record_arrow_left=0x7f070030;
		public static final int dcloud_record_arrow_left_layout=0x7f070031;
		public static final int dcloud_record_arrow_right=0x7f070032;
		public static final int dcloud_record_arrow_right_layout=0x7f070033;
		public static final int dcloud_record_arrows=0x7f070034;
		public static final int dcloud_record_line_1=0x7f070035;
		public static final int dcloud_record_line_2=0x7f070036;
		public static final int dcloud_record_scroll_view=0x7f070037;
		public static final int dcloud_record_view_1=0x7f070038;
		public static final int dcloud_record_view_2=0x7f070039;
		public static final int dcloud_tv_loading=0x7f07003a;
		public static final int dcloud_view_seaparator=0x7f07003b;
		public static final int delete=0x7f07003c;
		public static final int favoriteIcon=0x7f07003e;
		public static final int gridGallery=0x7f070040;
		public static final int guide_title=0x7f070041;
		public static final int image=0x7f070044;
		public static final int imgNoMedia=0x7f070047;
		public static final int imgQueue=0x7f070048;
		public static final int imgQueueMask=0x7f070049;
		public static final int leftLayout=0x7f070054;
		public static final int ll_title_bar=0x7f070057;
		public static final int logs=0x7f070058;
		public static final int menu=0x7f07005a;
		public static final int pager=0x7f070061;
		public static final int progressBar=0x7f070065;
		public static final int query_page=0x7f070066;
		public static final int refresh=0x7f070067;
		public static final int rightLayout=0x7f070068;
		public static final int rl_notification=0x7f07006b;
		public static final int root=0x7f07006c;
		public static final int set_priority=0x7f07006d;
		public static final int sideBarButtonsLayout=0x7f07006e;
		public static final int sideBarCloseLayout=0x7f07006f;
		public static final int sideBarFavoriteLayout=0x7f070070;
		public static final int sideBarHomeLayout=0x7f070071;
		public static final int sideBarOpenOrCloseIV=0x7f070072;
		public static final int sideBarOpenOrCloseLayout=0x7f070073;
		public static final int sideBarOpenOrCloseTipIV=0x7f070074;
		public static final int sideBarReFreshLayout=0x7f070075;
		public static final int sideBarShareLayout=0x7f070076;
		public static final int start_manage=0x7f070079;
		public static final int sure=0x7f07007b;
		public static final int tab0=0x7f07007c;
		public static final int tab1=0x7f07007d;
		public static final int tab2=0x7f07007e;
		public static final int tab3=0x7f07007f;
		public static final int text=0x7f070080;
		public static final int text_bar=0x7f070083;
		public static final int time=0x7f070084;
		public static final int title=0x7f070085;
		public static final int titleBtn=0x7f070086;
		public static final int tvTitleText=0x7f070087;
		public static final int webview=0x7f070088;
	}
	public static final class layout {
		public static final int ad_dcloud_main=0x7f090003;
		public static final int ad_dcloud_splash=0x7f090004;
		public static final int dcloud_activity_main_market=0x7f090005;
		public static final int dcloud_custom_alert_dialog_layout=0x7f090006;
		public static final int dcloud_custom_notification=0x7f090007;
		public static final int dcloud_custom_notification_dark=0x7f090008;
		public static final int dcloud_custom_notification_mi=0x7f090009;
		public static final int dcloud_custom_notification_transparent=0x7f09000a;
		public static final int dcloud_custom_notification_white=0x7f09000b;
		public static final int dcloud_dialog=0x7f09000c;
		public static final int dcloud_image_pick_gallery=0x7f09000d;
		public static final int dcloud_image_pick_gallery_item=0x7f09000e;
		public static final int dcloud_loadingview=0x7f09000f;
		public static final int dcloud_main_test_activity=0x7f090010;
		public static final int dcloud_market_fragment_base=0x7f090011;
		public static final int dcloud_record_address=0x7f090012;
		public static final int dcloud_record_default=0x7f090013;
		public static final int dcloud_shortcut_permission_guide_layout=0x7f090014;
		public static final int dcloud_snow_black_progress=0x7f090015;
		public static final int dcloud_snow_white_progress=0x7f090016;
		public static final int dcloud_streamapp_custom_dialog_layout=0x7f090017;
		public static final int side_bar_layout=0x7f090029;
		public static final int webview_layout=0x7f09002a;
	}
	public static final class string {
		/** <p>Name of the application
*/
		public static final int app_name=0x7f0a0003;
		/** <p>Gallery app
*/
		public static final int dcloud_gallery_app_name=0x7f0a000a;
		public static final int stream_my=0x7f0a0027;
	}
	public static final class style {
		public static final int ActionSheetStyleIOS6=0x7f0b0000;
		public static final int ActionSheetStyleIOS7=0x7f0b0001;
		public static final int DCloudTheme=0x7f0b0002;
		public static final int DeviceDefault=0x7f0b0003;
		public static final int DeviceDefault_Light=0x7f0b0004;
		public static final int NotificationText=0x7f0b0005;
		public static final int NotificationText_Dark=0x7f0b0006;
		public static final int NotificationTitle=0x7f0b0007;
		public static final int NotificationTitle_Dark=0x7f0b0008;
		public static final int OpenStreamAppTransferActivityTheme=0x7f0b0009;
		public static final int ThemeNoTitleBar=0x7f0b0014;
		public static final int TranslucentTheme=0x7f0b0015;
		public static final int dcloud_anim_dialog_window_in_out=0x7f0b0018;
		public static final int dcloud_defalut_dialog=0x7f0b0019;
		public static final int featureLossDialog=0x7f0b001a;
		public static final int streamDelete19Dialog=0x7f0b001b;
	}
	public static final class styleable {
		/** Attributes that can be used with a ActionSheet.
	     <p>Includes the following attributes:</p>
	     <table>
	     <colgroup align="left" />
	     <colgroup align="left" />
	     <thead>
	     <tr><th>Attribute</th><th>Description</th></tr>
	     </thead>
	     <tbody>
	     <tr><td><code>{@link #ActionSheet_actionSheetBackground io.dcloud:actionSheetBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_actionSheetPadding io.dcloud:actionSheetPadding}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_actionSheetTextSize io.dcloud:actionSheetTextSize}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_cancelButtonBackground io.dcloud:cancelButtonBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_cancelButtonMarginTop io.dcloud:cancelButtonMarginTop}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_cancelButtonTextColor io.dcloud:cancelButtonTextColor}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_destructiveButtonTextColor io.dcloud:destructiveButtonTextColor}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonBottomBackground io.dcloud:otherButtonBottomBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonMiddleBackground io.dcloud:otherButtonMiddleBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonSingleBackground io.dcloud:otherButtonSingleBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonSpacing io.dcloud:otherButtonSpacing}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonTextColor io.dcloud:otherButtonTextColor}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonTitleBackground io.dcloud:otherButtonTitleBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_otherButtonTopBackground io.dcloud:otherButtonTopBackground}</code></td><td></td></tr>
	     <tr><td><code>{@link #ActionSheet_titleButtonTextColor io.dcloud:titleButtonTextColor}</code></td><td></td></tr>
	     </tbody>
	     </table>
	     @see #ActionSheet_actionSheetBackground
	     @see #ActionSheet_actionSheetPadding
	     @see #ActionSheet_actionSheetTextSize
	     @see #ActionSheet_cancelButtonBackground
	     @see #ActionSheet_cancelButtonMarginTop
	     @see #ActionSheet_cancelButtonTextColor
	     @see #ActionSheet_destructiveButtonTextColor
	     @see #ActionSheet_otherButtonBottomBackground
	     @see #ActionSheet_otherButtonMiddleBackground
	     @see #ActionSheet_otherButtonSingleBackground
	     @see #ActionSheet_otherButtonSpacing
	     @see #ActionSheet_otherButtonTextColor
	     @see #ActionSheet_otherButtonTitleBackground
	     @see #ActionSheet_otherButtonTopBackground
	     @see #ActionSheet_titleButtonTextColor
	   */
		public static final int[] ActionSheet = {
			0x7f020000, 0x7f020001, 0x7f020003, 0x7f020005,
			0x7f020006, 0x7f020007, 0x7f020009, 0x7f02003f,
			0x7f020040, 0x7f020041, 0x7f020042, 0x7f020043,
			0x7f020044, 0x7f020045, 0x7f020047
		};
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#actionSheetBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_actionSheetBackground = 0;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#actionSheetPadding}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_actionSheetPadding = 1;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#actionSheetTextSize}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_actionSheetTextSize = 2;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#cancelButtonBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_cancelButtonBackground = 3;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#cancelButtonMarginTop}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_cancelButtonMarginTop = 4;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#cancelButtonTextColor}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_cancelButtonTextColor = 5;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#destructiveButtonTextColor}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_destructiveButtonTextColor = 6;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonBottomBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonBottomBackground = 7;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonMiddleBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonMiddleBackground = 8;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonSingleBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonSingleBackground = 9;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonSpacing}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonSpacing = 10;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonTextColor}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonTextColor = 11;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonTitleBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonTitleBackground = 12;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#otherButtonTopBackground}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_otherButtonTopBackground = 13;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#titleButtonTextColor}
  attribute's value can be found in the {@link #ActionSheet} array.

  @attr description
  @see #ActionSheet
  */
		public static final int ActionSheet_titleButtonTextColor = 14;
		/** Attributes that can be used with a GIFVIEW.
	     <p>Includes the following attributes:</p>
	     <table>
	     <colgroup align="left" />
	     <colgroup align="left" />
	     <thead>
	     <tr><th>Attribute</th><th>Description</th></tr>
	     </thead>
	     <tbody>
	     <tr><td><code>{@link #GIFVIEW_authPlay io.dcloud:authPlay}</code></td><td></td></tr>
	     <tr><td><code>{@link #GIFVIEW_gifSrc io.dcloud:gifSrc}</code></td><td></td></tr>
	     <tr><td><code>{@link #GIFVIEW_playCount io.dcloud:playCount}</code></td><td></td></tr>
	     </tbody>
	     </table>
	     @see #GIFVIEW_authPlay
	     @see #GIFVIEW_gifSrc
	     @see #GIFVIEW_playCount
	   */
		public static final int[] GIFVIEW = {
			0x7f020004, 0x7f020013, 0x7f020046
		};
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#authPlay}
  attribute's value can be found in the {@link #GIFVIEW} array.

  @attr description
  @see #GIFVIEW
  */
		public static final int GIFVIEW_authPlay = 0;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#gifSrc}
  attribute's value can be found in the {@link #GIFVIEW} array.

  @attr description
  @see #GIFVIEW
  */
		public static final int GIFVIEW_gifSrc = 1;
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#playCount}
  attribute's value can be found in the {@link #GIFVIEW} array.

  @attr description
  @see #GIFVIEW
  */
		public static final int GIFVIEW_playCount = 2;
		/**
		   Attribute to set an actionsheet's style.
		     */
		public static final int[] ActionSheets = {
			0x7f020002
		};
		/**
		  <p>This symbol is the offset where the {@link io.dcloud.R.attr#actionSheetStyle}
  attribute's value can be found in the {@link #ActionSheets} array.

  @attr description
  @see #ActionSheets
  */
		public static final int ActionSheets_actionSheetStyle = 0;
	};
}
