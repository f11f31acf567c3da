package com.lanvafen.app;

public final class R {

    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f10001d;
        public static int launch_url = 0x7f100056;
        public static int host_name = 0x7f100053;
        public static int no_app_found = 0x7f1000be;
        public static int download_started = 0x7f100046;
        public static int download_saved = 0x7f100045;
        public static int download_failed = 0x7f100043;
        public static int download_permission_denied = 0x7f100044;
        public static int microphone_permission_title = 0x7f10007f;
        public static int microphone_permission_message = 0x7f10007e;
        public static int camera_permission_message = 0x7f10002c;
        public static int permission_continue = 0x7f1000ca;
        public static int permission_later = 0x7f1000cb;
        public static int open_settings = 0x7f1000c4;
        public static int voice_channel_name = 0x7f1000e1;
        public static int voice_notification_title = 0x7f1000e4;
        public static int voice_notification_text = 0x7f1000e3;
        public static int voice_action_leave = 0x7f1000dc;
        public static int voice_action_mic_on = 0x7f1000de;
        public static int voice_action_mic_off = 0x7f1000dd;
        public static int voice_action_sound_on = 0x7f1000e0;
        public static int voice_action_sound_off = 0x7f1000df;
        public static int voice_state_mic_on = 0x7f1000e6;
        public static int voice_state_mic_off = 0x7f1000e5;
        public static int voice_state_sound_on = 0x7f1000e8;
        public static int voice_state_sound_off = 0x7f1000e7;
        public static int voice_notification_state = 0x7f1000e2;
        public static int update_available_title = 0x7f1000d9;
        public static int update_available_message = 0x7f1000d8;
        public static int update_now = 0x7f1000db;
        public static int update_later = 0x7f1000da;
        public static int offline_title = 0x7f1000c3;
        public static int offline_message = 0x7f1000c2;
        public static int retry = 0x7f1000ce;
        public static int notification_channel_name = 0x7f1000bf;
        public static int message_channel_name = 0x7f10007d;
        public static int team_channel_name = 0x7f1000d6;
        public static int tournament_channel_name = 0x7f1000d7;
        public static int announcement_channel_name = 0x7f10001c;
        public static int notification_permission_title = 0x7f1000c1;
        public static int notification_permission_message = 0x7f1000c0;
        public static int project_id = 0x7f1000cc;
        public static int google_app_id = 0x7f10004f;
        public static int gcm_defaultSenderId = 0x7f10004d;
        public static int google_storage_bucket = 0x7f100051;
        public static int google_api_key = 0x7f10004e;
        public static int google_crash_reporting_api_key = 0x7f100050;
        public static int provider_authority = 0x7f1000cd;
    }

    public static final class color {
        private color() { }
        public static int black = 0x7f050021;
        public static int white = 0x7f05031c;
        public static int lanvafen_black = 0x7f050316;
        public static int lanvafen_burgundy = 0x7f050317;
        public static int lanvafen_red = 0x7f05031a;
        public static int lanvafen_white = 0x7f05031b;
        public static int lanvafen_muted = 0x7f050318;
        public static int lanvafen_progress_track = 0x7f050319;
        public static int purple_200 = 0x7f050303;
        public static int purple_500 = 0x7f050304;
        public static int purple_700 = 0x7f050305;
        public static int teal_200 = 0x7f050312;
        public static int teal_700 = 0x7f050313;
    }

    public static final class style {
        private style() { }
        public static int Theme_LanvaFen = 0x7f110274;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int lanvafen_logo = 0x7f0700fc;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() { }
        public static int data_extraction_rules = 0x7f130001;
        public static int backup_rules = 0x7f130000;
        public static int filepaths = 0x7f130002;
    }
}
