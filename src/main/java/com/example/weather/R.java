package com.example.weather;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int color_1 = 2131034160;
        public static int ic_launcher_background = 2131034209;
        public static int text_color_1 = 2131034886;
        public static int text_color_2 = 2131034887;
        public static int white = 2131034890;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
    }

    public static final class id {
        private id() {}

        public static int button1 = 2131230821;
        public static int button2 = 2131230822;
        public static int button3 = 2131230823;
        public static int button4 = 2131230824;
        public static int button5 = 2131230825;
        public static int button6 = 2131230826;
        public static int coord = 2131230858;
        public static int description = 2131230874;
        public static int feels_like = 2131230915;
        public static int humidity = 2131230948;
        public static int main = 2131230976;
        public static int pressure = 2131231089;
        public static int temp = 2131231180;
        public static int textView11 = 2131231188;
        public static int textView13 = 2131231189;
        public static int user_data = 2131231223;
        public static int visibility = 2131231233;
        public static int weather = 2131231236;
        public static int wind_deg = 2131231238;
        public static int wind_gust = 2131231239;
        public static int wind_speed = 2131231240;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Weather = 2131755128;
        public static int Theme_Weather = 2131755637;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
