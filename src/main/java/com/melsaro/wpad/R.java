package com.melsaro.wpad;

public final class R {

	public static final class attr {}

	public static final class drawable {
		public static final int wiimote_icon = 0x7f020000;
	}

	public static final class id {
		public static final int Connect = 0x7f060006;
		public static final int Donate = 0x7f060008;
		public static final int Exit = 0x7f060007;
		public static final int LED1 = 0x7f060000;
		public static final int LED2 = 0x7f060001;
		public static final int LED3 = 0x7f060002;
		public static final int LED4 = 0x7f060003;
		public static final int LinearLayout = 0x7f060009;
		public static final int LogView = 0x7f06000b;
		public static final int Rumble = 0x7f060004;
		public static final int ScrollView = 0x7f06000a;
		public static final int Target = 0x7f060005;
	}

	public static final class layout {
		public static final int command_bar = 0x7f030000;
		public static final int main = 0x7f030001;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
	}

}
