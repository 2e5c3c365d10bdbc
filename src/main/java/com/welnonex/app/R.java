package com.welnonex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034214;

        private color() {}
    }

    public static final class drawable {
        public static int ic_favorite = 2131165330;
        public static int ic_favorite_border = 2131165331;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_notification = 2131165342;
        public static int ic_repeat = 2131165343;
        public static int ic_repeat_one = 2131165344;
        public static int splash = 2131165420;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int title_activity_main = 2131689661;
        public static int app_name = 2131689500;
        public static int package_name = 2131689648;
        public static int custom_url_scheme = 2131689521;
        public static int notification_channel_name = 2131689638;
        public static int notification_channel_description = 2131689637;
        public static int notification_play = 2131689642;
        public static int notification_pause = 2131689641;
        public static int notification_previous = 2131689643;
        public static int notification_next = 2131689640;
        public static int notification_like = 2131689639;
        public static int notification_unlike = 2131689647;
        public static int notification_repeat_off = 2131689645;
        public static int notification_repeat_one = 2131689646;
        public static int notification_repeat_all = 2131689644;
        public static int download_saved = 2131689523;
        public static int download_failed = 2131689522;
        public static int file_picker_unavailable = 2131689532;
        public static int background_playback_prompt_unavailable = 2131689502;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
        public static int AppTheme_NoActionBar = 2131755020;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }
}
