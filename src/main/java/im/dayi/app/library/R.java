package im.dayi.app.library;

public final class R
{
	public final static class anim
	{
		public static final int fade_in = 0x7f040002;
		public static final int fade_out = 0x7f040003;
		public static final int pushin_frombottom = 0x7f04000e;
		public static final int pushin_fromleft = 0x7f04000f;
		public static final int pushin_fromright = 0x7f040010;
		public static final int pushin_fromtop = 0x7f040011;
		public static final int pushout_tobottom = 0x7f040012;
		public static final int pushout_toleft = 0x7f040013;
		public static final int pushout_toright = 0x7f040014;
		public static final int pushout_totop = 0x7f040015;
		public static final int rotate = 0x7f040017;
		public static final int scale_in = 0x7f040018;
		public static final int scale_out = 0x7f040019;
		public static final int widget_loading_progress_round = 0x7f04002a;
	}

	public final static class attr
	{
		public static final int actionBarDivider = 0x7f010054;
		public static final int actionBarItemBackground = 0x7f010055;
		public static final int actionBarSize = 0x7f010053;
		public static final int actionBarSplitStyle = 0x7f010051;
		public static final int actionBarStyle = 0x7f010050;
		public static final int actionBarTabBarStyle = 0x7f01004d;
		public static final int actionBarTabStyle = 0x7f01004c;
		public static final int actionBarTabTextStyle = 0x7f01004e;
		public static final int actionBarWidgetTheme = 0x7f010052;
		public static final int actionButtonStyle = 0x7f010080;
		public static final int actionDropDownStyle = 0x7f01007f;
		public static final int actionMenuTextAppearance = 0x7f010056;
		public static final int actionMenuTextColor = 0x7f010057;
		public static final int actionModeBackground = 0x7f01005a;
		public static final int actionModeCloseButtonStyle = 0x7f010059;
		public static final int actionModeCloseDrawable = 0x7f01005c;
		public static final int actionModePopupWindowStyle = 0x7f01005e;
		public static final int actionModeShareDrawable = 0x7f01005d;
		public static final int actionModeSplitBackground = 0x7f01005b;
		public static final int actionModeStyle = 0x7f010058;
		public static final int actionOverflowButtonStyle = 0x7f01004f;
		public static final int activityChooserViewStyle = 0x7f01008c;
		public static final int background = 0x7f010000;
		public static final int backgroundSplit = 0x7f010001;
		public static final int backgroundStacked = 0x7f010039;
		public static final int buttonStyleSmall = 0x7f01005f;
		public static final int customNavigationLayout = 0x7f01003a;
		public static final int displayOptions = 0x7f010034;
		public static final int divider = 0x7f010002;
		public static final int dividerVertical = 0x7f01007e;
		public static final int dropDownListViewStyle = 0x7f010082;
		public static final int dropdownListPreferredItemHeight = 0x7f010084;
		public static final int expandActivityOverflowButtonDrawable = 0x7f010041;
		public static final int height = 0x7f010003;
		public static final int homeAsUpIndicator = 0x7f010081;
		public static final int homeLayout = 0x7f01003b;
		public static final int icon = 0x7f010037;
		public static final int iconifiedByDefault = 0x7f01004a;
		public static final int indeterminateProgressStyle = 0x7f01003d;
		public static final int initialActivityCount = 0x7f010040;
		public static final int itemPadding = 0x7f01003f;
		public static final int listPopupWindowStyle = 0x7f01008b;
		public static final int listPreferredItemHeightSmall = 0x7f010078;
		public static final int listPreferredItemPaddingLeft = 0x7f010079;
		public static final int listPreferredItemPaddingRight = 0x7f01007a;
		public static final int logo = 0x7f010038;
		public static final int navigationMode = 0x7f010033;
		public static final int popupMenuStyle = 0x7f010083;
		public static final int preserveIconSpacing = 0x7f010049;
		public static final int progressBarPadding = 0x7f01003e;
		public static final int progressBarStyle = 0x7f01003c;
		public static final int queryHint = 0x7f01004b;
		public static final int selectableItemBackground = 0x7f010060;
		public static final int spinnerDropDownItemStyle = 0x7f010069;
		public static final int subtitle = 0x7f010036;
		public static final int subtitleTextStyle = 0x7f010004;
		public static final int textAppearanceLargePopupMenu = 0x7f010062;
		public static final int textAppearanceListItemSmall = 0x7f01007b;
		public static final int textAppearanceSearchResultSubtitle = 0x7f010077;
		public static final int textAppearanceSearchResultTitle = 0x7f010076;
		public static final int textAppearanceSmallPopupMenu = 0x7f010063;
		public static final int textColorSearchUrl = 0x7f010074;
		public static final int title = 0x7f010035;
		public static final int titleTextStyle = 0x7f010005;
		public static final int windowActionBar = 0x7f010087;
		public static final int windowActionBarOverlay = 0x7f010088;
		public static final int windowActionModeOverlay = 0x7f010089;
		public static final int windowMinWidthMajor = 0x7f01007c;
		public static final int windowMinWidthMinor = 0x7f01007d;
		public static final int windowNoTitle = 0x7f010086;
	}

	public final static class bool
	{
	}

	public final static class color
	{
	}

	public final static class dimen
	{
	}

	public final static class drawable
	{
		public static final int ic_launcher = 0x7f020109;
		public static final int progress_1 = 0x7f020166;
		public static final int progress_2 = 0x7f020167;
		public static final int progress_3 = 0x7f020168;
		public static final int progress_4 = 0x7f020169;
		public static final int progress_5 = 0x7f02016a;
		public static final int progress_6 = 0x7f02016b;
		public static final int progress_7 = 0x7f02016c;
		public static final int progress_8 = 0x7f02016d;
		public static final int widget_loading_bg = 0x7f020399;
	}

	public final static class id
	{
		public static final int disableHome = 0x7f0d005a;
		public static final int edit_query = 0x7f0d0077;
		public static final int homeAsUp = 0x7f0d005b;
		public static final int listMode = 0x7f0d0057;
		public static final int loading_tip = 0x7f0d0360;
		public static final int normal = 0x7f0d0058;
		public static final int showCustom = 0x7f0d005c;
		public static final int showHome = 0x7f0d005d;
		public static final int showTitle = 0x7f0d005e;
		public static final int tabMode = 0x7f0d0059;
		public static final int title = 0x7f0d0217;
		public static final int useLogo = 0x7f0d005f;
		public static final int widget_dialog_loading_image = 0x7f0d035f;
		public static final int wrap_content = 0x7f0d0060;
	}

	public final static class integer
	{
	}

	public final static class layout
	{
		public static final int widget_dialog_loading = 0x7f0300e1;
	}

	public final static class string
	{
		public static final int app_name = 0x7f060099;
	}

	public final static class style
	{
		public static final int customDialog = 0x7f080083;
		public static final int customProgressDialog = 0x7f080084;
	}

	public final static class styleable
	{
	}
}
