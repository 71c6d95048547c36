/*
 * Holds the integer resource identifiers this library uses: styleable attribute arrays with their
 * index constants, drawables and dimensions.
 */
package lib.colorpicker;

@SuppressWarnings("all")
public final class Res {
	/**
	 * Each array lists the attribute IDs passed to obtainStyledAttributes; each Name_attr constant
	 * is that attribute's position in the array, e.g. ColorButton_borderSize = 2 reads the third
	 * entry.
	 */
	public static final class StyleableRes {
		public static final int[] AutoSizedTextUniformSizeUtil = { 0x7f010005 };
		public static final int AutoSizedTextUniformSizeUtil_autoSizedTextViewArray = 0;
		/**
		 * Index constants follow array order, not name order: text is 1 while isBold is 2.
		 */
		public static final int[] AutoSizedTextView = { 0x010100af, 0x7f010001, 0x7f010006, 0x7f010007 };
		public static final int AutoSizedTextView_android_gravity = 0;
		public static final int AutoSizedTextView_isBold = 2;
		public static final int AutoSizedTextView_isItalic = 3;
		public static final int AutoSizedTextView_text = 1;
		public static final int[] ButtonLayout = { 0x7f010000 };
		public static final int ButtonLayout_backgroundColor = 0;
		/**
		 * Its first value equals ButtonLayout's only entry and its second equals
		 * AutoSizedTextView's second, so backgroundColor and text name the same attributes across
		 * those styleables.
		 */
		public static final int[] ColorButton = { 0x7f010000, 0x7f010001, 0x7f010008 };
		public static final int ColorButton_backgroundColor = 0;
		public static final int ColorButton_borderSize = 2;
		public static final int ColorButton_text = 1;
	}

	public static final class DrawableRes {
		public static final int rgb = 0x7f02002b;
		public static final int shadow = 0x7f02002c;
	}

	public static final class DimenRes {
		public static final int hue_panel_width = 0x7f070000;
		public static final int palette_circle_tracker_radius = 0x7f070001;
		public static final int panel_spacing = 0x7f070002;
		public static final int preferred_height = 0x7f070003;
		public static final int rectangle_tracker_offset = 0x7f070004;
	}
}
