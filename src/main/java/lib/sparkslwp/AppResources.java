/*
 * Holds fixed integer identifiers, one per named resource string, as static constants in the
 * nested ResourceIds class so code can refer to a resource by name instead of by its raw number.
 * Every value starts with the same 0x7f05 high half and differs only in the low half, which runs
 * from 0x0000 to 0x0092 with no gaps and no two fields sharing a value. Apart from billing_key,
 * each field is a compile-time constant. Code that reads one has the number copied in when it is
 * compiled, so changing a value here also needs those callers rebuilt.
 */
package lib.sparkslwp;

public final class AppResources {

	/**
	 * Names mostly follow alphabetical order with capitalized names first, and values mostly rise
	 * along the declaration order, but not everywhere, as noted below. A new entry must take a
	 * number no other field uses.
	 */
	public static final class ResourceIds {

		public static final int Antialiasing = 0x7f050000;
		public static final int Color = 0x7f050001;
		public static final int Color1 = 0x7f050002;
		public static final int Color2 = 0x7f050003;
		public static final int Color3 = 0x7f050004;
		public static final int Color4 = 0x7f050005;
		public static final int Color5 = 0x7f050006;
		public static final int Depth = 0x7f050007;
		public static final int Dynamic = 0x7f050008;
		public static final int Dynamic_color1 = 0x7f050009;
		public static final int Dynamic_color2 = 0x7f05000a;
		public static final int Dynamic_shape = 0x7f05000b;
		/**
		 * FPS sits in alphabetical place between Dynamic_shape and Flashing, but its value
		 * 0x7f050067 comes right after spark_quantity (0x7f050066), so declaration order does not
		 * predict the value here.
		 */
		public static final int FPS = 0x7f050067;
		public static final int Flashing = 0x7f05000c;
		public static final int Gyroscope = 0x7f05000d;
		public static final int Honeycomb = 0x7f05000e;
		public static final int Leather1 = 0x7f05000f;
		public static final int Leather2 = 0x7f050010;
		public static final int No = 0x7f050011;
		public static final int Paper = 0x7f050012;
		public static final int Roof = 0x7f050013;
		public static final int Scale = 0x7f050014;
		public static final int Scheme = 0x7f050015;
		public static final int Scheme1 = 0x7f050016;
		public static final int Scheme2 = 0x7f050017;
		public static final int Scheme3 = 0x7f050018;
		public static final int Scheme4 = 0x7f050019;
		public static final int Scheme5 = 0x7f05001a;
		public static final int Sensitivity = 0x7f05001b;
		public static final int ShadowFocus = 0x7f05001c;
		public static final int ShadowShift = 0x7f05001d;
		public static final int Shadows = 0x7f05001e;
		public static final int Size = 0x7f05001f;
		public static final int Solid = 0x7f050020;
		public static final int Sparks1 = 0x7f050021;
		public static final int Sparks2 = 0x7f050022;
		public static final int Sparks3 = 0x7f050023;
		public static final int Sparks4 = 0x7f050024;
		public static final int Sparks5 = 0x7f050025;
		public static final int Static = 0x7f050026;
		public static final int Texture1 = 0x7f050027;
		public static final int Texture2 = 0x7f050028;
		public static final int Texture3 = 0x7f050029;
		public static final int Texture4 = 0x7f05002a;
		public static final int Texture5 = 0x7f05002b;
		public static final int Touch = 0x7f05002c;
		public static final int Transparency = 0x7f05002d;
		public static final int Type1 = 0x7f05002e;
		public static final int Type2 = 0x7f05002f;
		public static final int Type3 = 0x7f050030;
		public static final int Type4 = 0x7f050031;
		public static final int Type5 = 0x7f050032;
		public static final int Velocity = 0x7f050033;
		public static final int about = 0x7f050034;
		public static final int apply = 0x7f050035;
		public static final int background = 0x7f050036;
		public static final int butterfly_color = 0x7f050037;
		public static final int butterfly_type_1 = 0x7f050038;
		public static final int butterfly_type_2 = 0x7f050039;
		public static final int butterfly_type_3 = 0x7f05003a;
		public static final int butterfly_type_4 = 0x7f05003b;
		public static final int butterfly_type_5 = 0x7f05003c;
		public static final int butterfly_type_6 = 0x7f05003d;
		public static final int butterfly_type_7 = 0x7f05003e;
		public static final int butterfly_type_8 = 0x7f05003f;

		/**
		 * Declaration order and value order agree again from here: buy is 0x7f050040, directly
		 * after butterfly_type_8 at 0x7f05003f.
		 */
		public static final int buy = 0x7f050040;
		public static final int buy_pro = 0x7f050041;

		public static final int close = 0x7f050042;
		/**
		 * The common_ entries take consecutive values from 0x7f050043 up to 0x7f050056 for
		 * common_signin_button_text_long.
		 */
		public static final int common_google_play_services_enable_button = 0x7f050043;
		public static final int common_google_play_services_enable_text = 0x7f050044;
		public static final int common_google_play_services_enable_title = 0x7f050045;
		public static final int common_google_play_services_install_button = 0x7f050046;
		public static final int common_google_play_services_install_text_phone = 0x7f050047;
		public static final int common_google_play_services_install_text_tablet = 0x7f050048;
		public static final int common_google_play_services_install_title = 0x7f050049;
		public static final int common_google_play_services_notification_ticker = 0x7f05004a;
		public static final int common_google_play_services_unknown_issue = 0x7f05004b;
		public static final int common_google_play_services_unsupported_text = 0x7f05004c;
		public static final int common_google_play_services_unsupported_title = 0x7f05004d;
		public static final int common_google_play_services_update_button = 0x7f05004e;
		public static final int common_google_play_services_update_text = 0x7f05004f;
		public static final int common_google_play_services_update_title = 0x7f050050;
		public static final int common_google_play_services_updating_text = 0x7f050051;
		public static final int common_google_play_services_updating_title = 0x7f050052;
		public static final int common_google_play_services_wear_update_text = 0x7f050053;
		public static final int common_open_on_phone = 0x7f050054;
		public static final int common_signin_button_text = 0x7f050055;

		public static final int common_signin_button_text_long = 0x7f050056;
		public static final int created_by = 0x7f050057;
		public static final int flower_color = 0x7f050058;
		public static final int generate_butterflies = 0x7f050059;

		public static final int hide_app = 0x7f05005a;

		public static final int more = 0x7f05005b;
		public static final int number_of_butterflies = 0x7f05005c;
		public static final int paid_man = 0x7f05005d;
		public static final int paid_man_title = 0x7f05005e;
		public static final int paid_option_title = 0x7f05005f;

		public static final int rate = 0x7f050060;
		public static final int remove_ads = 0x7f050061;

		public static final int show_app = 0x7f050062;
		public static final int show_butterflies = 0x7f050063;
		public static final int show_flower = 0x7f050064;
		public static final int sky_color = 0x7f050065;
		public static final int spark_quantity = 0x7f050066;
		/**
		 * The underscore names are numbered by string order, not numeric order. _1 is 0x7f050068
		 * and _10 follows at 0x7f050069, while _2 only gets 0x7f050073 after _19, so the digits in
		 * a name say nothing about where its value falls.
		 */
		public static final int _1 = 0x7f050068;
		public static final int _10 = 0x7f050069;
		public static final int _11 = 0x7f05006a;
		public static final int _12 = 0x7f05006b;
		public static final int _13 = 0x7f05006c;
		public static final int _14 = 0x7f05006d;
		public static final int _15 = 0x7f05006e;
		public static final int _16 = 0x7f05006f;
		public static final int _17 = 0x7f050070;
		public static final int _18 = 0x7f050071;
		public static final int _19 = 0x7f050072;
		public static final int _2 = 0x7f050073;
		public static final int _20 = 0x7f050074;
		public static final int _21 = 0x7f050075;
		public static final int _22 = 0x7f050076;
		public static final int _23 = 0x7f050077;
		public static final int _24 = 0x7f050078;
		public static final int _25 = 0x7f050079;
		public static final int _26 = 0x7f05007a;
		public static final int _27 = 0x7f05007b;
		public static final int _28 = 0x7f05007c;
		public static final int _29 = 0x7f05007d;
		public static final int _3 = 0x7f05007e;
		public static final int _30 = 0x7f05007f;
		public static final int _4 = 0x7f050080;
		public static final int _5 = 0x7f050081;
		public static final int _6 = 0x7f050082;
		public static final int _7 = 0x7f050083;
		public static final int _8 = 0x7f050084;
		public static final int _9 = 0x7f050085;
		/**
		 * accept through team_name go back to alphabetical order after the numbered run and
		 * continue the values from 0x7f050086.
		 */
		public static final int accept = 0x7f050086;
		public static final int app_name = 0x7f050087;
		public static final int create_calendar_message = 0x7f050089;
		public static final int create_calendar_title = 0x7f05008a;

		/**
		 * billing_key is a blank final that gets its value in the static block, so it is not a
		 * compile-time constant. Readers load it at run time, which initializes ResourceIds first,
		 * and it cannot be used as a case label in a switch.
		 */
		public static final int billing_key;

		public static final int decline = 0x7f05008b;

		public static final int how_to = 0x7f05008c;

		public static final int license = 0x7f05008d;
		public static final int sepport_dev_msg = 0x7f05008e;
		public static final int store_picture_message = 0x7f05008f;
		public static final int store_picture_title = 0x7f050090;
		public static final int support_developer = 0x7f050091;
		public static final int team_name = 0x7f050092;

		static {
			// 0x7f050088 fills the slot between app_name (0x7f050087) and create_calendar_message
			// (0x7f050089), which keeps the values contiguous.
			billing_key = 0x7f050088;
		}
	}
}
