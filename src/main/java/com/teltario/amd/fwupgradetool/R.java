package com.teltario.amd.fwupgradetool;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int asus_stat_sys_warning = 2130837504;
        public static final int ic_notify_wifidisplay = 2130837505;
        public static final int stat_sys_sync = 2130837506;
    }

    public static final class id {
        public static final int instruction = 2131099648;
        public static final int ok = 2131099649;
    }

    public static final class layout {
        public static final int manual_dialog = 2130968576;
    }

    public static final class mipmap {
        public static final int app_icon_beta = 2130903040;
        public static final int app_icon_release = 2130903041;
    }

    public static final class string {
        public static final int aircast_firmware_upgrade_tool_title = 2131034113;
        public static final int app_name = 2131034112;
        public static final int check_later = 2131034124;
        public static final int check_ok = 2131034123;
        public static final int dialog_info_confirm_user_to_download_fw = 2131034117;
        public static final int dialog_info_disconnect = 2131034125;
        public static final int dialog_info_manual_firmware_update_instruction = 2131034134;
        public static final int dialog_info_remind_user_to_start_to_upgrade_fw = 2131034122;
        public static final int info_fw_download_completed = 2131034119;
        public static final int info_fw_download_fail = 2131034121;
        public static final int info_fw_update_fail_and_reset_dongle = 2131034129;
        public static final int info_fw_update_success = 2131034127;
        public static final int info_remind_user_to_update_fw = 2131034116;
        public static final int manual_section_title = 2131034135;
        public static final int notification_download_in_progress = 2131034131;
        public static final int notification_remind_user_to_update_fw = 2131034115;
        public static final int notification_update_in_progress = 2131034133;
        public static final int ticker_downloading = 2131034130;
        public static final int ticker_notification_fw_download_completed = 2131034118;
        public static final int ticker_notification_fw_download_fail = 2131034120;
        public static final int ticker_notification_fw_update_fail = 2131034128;
        public static final int ticker_notification_fw_update_success = 2131034126;
        public static final int ticker_remind_user_to_update_fw = 2131034114;
        public static final int ticker_updating = 2131034132;
    }
}
