package com.prinodor.wallpaper.maki.free;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int hazebottom = 2131099657;
        public static final int hazetop = 2131099656;
        public static final int sleetbottom = 2131099655;
        public static final int snowbottom = 2131099651;
        public static final int snowtop = 2131099650;
        public static final int stormbottom = 2131099653;
        public static final int stormtop = 2131099652;
        public static final int sunnybottom = 2131099649;
        public static final int sunnytop = 2131099648;
        public static final int thunderstormbottom = 2131099654;
    }

    public static final class drawable {
        public static final int chanceofsnow = 2130837504;
        public static final int chanceofthunderstorm = 2130837505;
        public static final int cloudy = 2130837506;
        public static final int fog = 2130837507;
        public static final int fogmist = 2130837508;
        public static final int foreground = 2130837509;
        public static final int foreground_snow = 2130837510;
        public static final int hazedust = 2130837511;
        public static final int icon = 2130837512;
        public static final int icy = 2130837513;
        public static final int overlay = 2130837514;
        public static final int partlycloudy = 2130837515;
        public static final int rain = 2130837516;
        public static final int rain_drop = 2130837517;
        public static final int sleet = 2130837518;
        public static final int smoke = 2130837519;
        public static final int snow = 2130837520;
        public static final int snow_single = 2130837521;
        public static final int storm = 2130837522;
        public static final int sunny = 2130837523;
        public static final int thunderstorm = 2130837524;
    }

    public static final class id {
        public static final int TextView01 = 2131165184;
    }

    public static final class layout {
        public static final int additional_preferences = 2130903040;
        public static final int main = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int description = 2131034113;
    }

    public static final class xml {
        public static final int wallpaper = 2130968576;
        public static final int wallpaper_settings = 2130968577;
    }
}
