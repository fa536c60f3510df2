/*
 * Holds the shared constants for the firmware upgrade tool: broadcast action names and the
 * permission that guards them, upgrade result codes, Miracast display actions, and system property
 * names. It also holds the index and firmware download locations. One debug property, read once
 * when the class loads, picks between two sets of those locations.
 */
package com.teltario.amd.fwupgradetool;

import android.os.Build;
import android.os.SystemProperties;

public class Constants {

    public static final String ACTION_NEW_FW_AVAILABLE_FOR_102 = "com.teltario.amd.fwupgradetool.action.NEW_FW_AVAILABLE_FOR_102";
    public static final String ACTION_NEW_FW_AVAILABLE = "com.teltario.amd.fwupgradetool.action.NEW_FW_AVAILABLE";
    public static final String ACTION_FW_DOWNLOAD_FINISHED = "com.teltario.amd.fwupgradetool.action.LATEST_FW_DOWNLOAD_FINISHED";
    public static final String ACTION_DEBUG_CANCEL_FW_DOWNLOAD_THREAD = "com.teltario.amd.fwupgradetool.action.DEBUG_CANCEL_FW_DOWNLOAD_THREAD";
    public static final String ACTION_FW_INSTRUCTION_FINISHED = "com.teltario.amd.fwupgradetool.action.FW_INSTRUCTION_FINISHED";
    // Held only by apps signed like this one (and the system); senders of the actions above need it
    public static final String PERMISSION_SEND_FW_UPGRADE_ACTION = "com.teltario.amd.fwupgradetool.permission.SEND_FW_UPGRADE_ACTION";

    /**
     * The three result codes are distinct ints, so a receiver can tell success, failure and an
     * undetermined outcome apart.
     */
    public static final int FW_UPGRADE_RESULT_SUCCESS = 0;
    public static final int FW_UPGRADE_RESULT_FAIL = 1;
    public static final int FW_UPGRADE_RESULT_UNKNOWN = 2;

    public static final String ACTION_MIRACAST_DISPLAY_CONNECTED = "android.hardware.display.action.MIRACAST_DISPLAY_CONNECTED";
    public static final String ACTION_MIRACAST_DISPLAY_DISCONNECTED = "android.hardware.display.action.MIRACAST_DISPLAY_DISCONNECTED";

    public static final String PROPERTY_FORCE_UPGRADE = "com.teltario.amd.forceupgrade";
    private static final String PROPERTY_DEBUG_UPGRADE = "com.teltario.amd.debugupgrade";
    /**
     * Read once at class initialization because the field is static final, so a later change to
     * the property has no effect until the process restarts.
     */
    private static final boolean DEBUG_UPGRADE =
            SystemProperties.getBoolean(PROPERTY_DEBUG_UPGRADE, false);

    /**
     * Both locations are chosen by the same flag, so the index and the firmware folder always come
     * from the same source.
     */
    public static final String INDEX_FILE_DOWNLOAD_PATH = DEBUG_UPGRADE ?
            "http://203.0.113.10:2943/downloads/[Temp]/AirCast/index.zip" :
            "http://liveupdate.vendor.example/pub/Vendor/LiveUpdate/Release/Accessories/Tablet_Mobile_Accessories/index.zip";
    public static final String FW_DOWNLOAD_FOLDER_PATH = DEBUG_UPGRADE ?
            "http://203.0.113.10:2943/downloads/[Temp]/AirCast/dummyFW/" :
            "http://dlcdn.vendor.example/pub/Vendor/Accessory/MeMo_Pad/AirCast/";

    public static final String PROPERTY_USERDEBUG_BUILD = "ro.debuggable";
    /**
     * True only when Build.TYPE is exactly "user", so userdebug and eng builds give false.
     */
    public static final boolean IS_USER_BUILD =  Build.TYPE.equals("user");
}
