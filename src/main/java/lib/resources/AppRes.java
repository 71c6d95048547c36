/*
 * Compile-time integer IDs for the app's string resources, grouped under StringRes for lookups
 * such as Context.getString.
 */
package lib.resources;

/**
 * As static final ints these values are inlined into code that uses them, so if resource IDs are
 * regenerated, callers must be rebuilt together with this table.
 */
@SuppressWarnings("all")
public final class AppRes {
	/**
	 * Entries follow name order, not ID order: accept and the calendar, decline, store and support
	 * entries carry IDs above the whole common_ group.
	 */
	public static final class StringRes {
		public static final int accept = 2131034246;
		/**
		 * From enable_button through signin_button_text_long the common_ entries take consecutive
		 * IDs, one apart each.
		 */
		public static final int common_google_play_services_enable_button = 2131034179;
		public static final int common_google_play_services_enable_text = 2131034180;
		public static final int common_google_play_services_enable_title = 2131034181;
		public static final int common_google_play_services_install_button = 2131034182;
		public static final int common_google_play_services_install_text_phone = 2131034183;
		public static final int common_google_play_services_install_text_tablet = 2131034184;
		public static final int common_google_play_services_install_title = 2131034185;
		public static final int common_google_play_services_notification_ticker = 2131034186;
		public static final int common_google_play_services_unknown_issue = 2131034187;
		public static final int common_google_play_services_unsupported_text = 2131034188;
		public static final int common_google_play_services_unsupported_title = 2131034189;
		public static final int common_google_play_services_update_button = 2131034190;
		public static final int common_google_play_services_update_text = 2131034191;
		public static final int common_google_play_services_update_title = 2131034192;
		public static final int common_google_play_services_updating_text = 2131034193;
		public static final int common_google_play_services_updating_title = 2131034194;
		public static final int common_google_play_services_wear_update_text = 2131034195;
		public static final int common_open_on_phone = 2131034196;
		public static final int common_signin_button_text = 2131034197;
		public static final int common_signin_button_text_long = 2131034198;
		/**
		 * These later IDs are not contiguous: gaps lie after accept and after decline.
		 */
		public static final int create_calendar_message = 2131034249;
		public static final int create_calendar_title = 2131034250;
		public static final int decline = 2131034251;
		/**
		 * A separate entry from support_developer below, with its own ID.
		 */
		public static final int sepport_dev_msg = 2131034254;
		public static final int store_picture_message = 2131034255;
		public static final int store_picture_title = 2131034256;
		public static final int support_developer = 2131034257;
	}
}
