/*
 * Runs a firmware-upgrade workflow for a network dongle as a started Android service, driven by
 * one Handler whose message codes move it from a version check, through download, to upload. A
 * version-check thread queries the dongle and the server over Wi-Fi, then posts a stop, an
 * automatic-upgrade notice or a manual-instruction notice. Broadcasts from notifications and
 * dialogs become further handler messages. Download and upload run on worker threads that report
 * back by posting messages. Google Analytics events record each outcome, and STOP_SERVICE ends the
 * service, whose onDestroy stops the download thread and deletes downloaded files.
 */
package com.teltario.amd.fwupgradetool;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;

public class AMDFwUpgradeService extends Service {
    private static final String TAG = "AMDFwUpgradeService";

    /**
     * Message codes handled by AMDFUSHandler.handleMessage; each value must stay distinct because
     * the switch dispatches on it. Worker threads, the broadcast receiver, and dialogs given
     * mHandler all post them.
     */
    public static final int START_SERVICE = 0;
    public static final int NEW_FW_AVAILABLE = 1;
    public static final int NEW_FW_AVAILABLE_NOTIFICATION_CLICKED = 2;
    public static final int START_DOWNLOAD_FW = 3;
    public static final int DOWNLOAD_FW_SUCCESS = 4;
    public static final int DOWNLOAD_FW_FAIL = 5;
    public static final int FW_DOWNLOAD_FINISHED_NOTIFICATION_CLICKED = 6;
    public static final int START_UPDATE_FW = 7;
    public static final int UPDATE_FW_SUCCESS = 8;
    public static final int UPDATE_FW_FAIL = 9;
    public static final int MIRACAST_DISCONNECTED = 10;
    public static final int STOP_SERVICE = 11;
    public static final int NEW_FW_AVAILABLE_FOR_102 = 12;
    public static final int NEW_FW_AVAILABLE_FOR_102_NOTIFICATION_CLICKED = 13;

    /**
     * Read only by MIRACAST_DISCONNECTED, to decide whether a transfer was under way; set by
     * NEW_FW_AVAILABLE, START_DOWNLOAD_FW, DOWNLOAD_FW_SUCCESS and START_UPDATE_FW.
     */
    private enum State {
        NOTIFY_NEW_FW_ARRIVAL,
        DOWNLOADING_FW,
        DOWNLOAD_FW_FINISHED,
        UPLOADING_FW,
        IDLE
    };
    private State mState = State.IDLE;

    private static final boolean ENABLE_GA = true;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    private AnalyticsObserver mAnalyticsObserver;

    /**
     * STOP_SERVICE reads both of these; a value still at 1 when the service stops means the user
     * never acted, and a matching analytics event is sent.
     */
    private int mNewFwAvailableNotiClickedState = 0; // 0: No notification, 1: Notification shown, 2: Notification clicked
    private int mStartUpdateFwState = 0; // 0: No click, 1: NO, 2: YES
    /**
     * A non-zero value marks a download whose outcome is not yet reported; onDownloadTime and the
     * final failure reset it, and MIRACAST_DISCONNECTED checks it.
     */
    private long mDlStartTime = 0; // 0, No records current time

    private NotificationCenter mNotificationCenter = null;

    private String mDongleIp = null;
    private FwVersion mServerLatestFwVersion = null;

    private DownloadFwThread mDownloadFwThread = null;
    /**
     * Counts automatic retries; reset to 0 by START_DOWNLOAD_FW and also used to scale the retry
     * delay and label the timing event.
     */
    private int mDownloadRetryCount = 0;
    private static final int AUTO_REDOWNLOAD_COUNT = 5;
    private File mNewFwBinaryFile = null;

    @SuppressLint("HandlerLeak")
    private AMDFUSHandler mHandler = null;

    /**
     * Turns broadcasts into handler messages so the workflow runs on the handler's thread; the
     * disconnect message is delayed 300 ms. The debug-cancel action instead stops the download
     * thread directly on the receiver's thread.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION_MIRACAST_DISPLAY_DISCONNECTED.equals(intent.getAction())) {
                mHandler.sendEmptyMessageDelayed(MIRACAST_DISCONNECTED, 300);
            } else if (Constants.ACTION_NEW_FW_AVAILABLE.equals(intent.getAction())) {
                mHandler.obtainMessage(NEW_FW_AVAILABLE_NOTIFICATION_CLICKED).sendToTarget();
            } else if (Constants.ACTION_NEW_FW_AVAILABLE_FOR_102.equals(intent.getAction())) {
                mHandler.obtainMessage(NEW_FW_AVAILABLE_FOR_102_NOTIFICATION_CLICKED).sendToTarget();
            } else if (Constants.ACTION_FW_INSTRUCTION_FINISHED.equals(intent.getAction())) {
                Log.e(TAG, "mBroadcastReceiver: ACTION_FW_INSTRUCTION_FINISHED");
                mHandler.obtainMessage(STOP_SERVICE).sendToTarget();
            } else if (Constants.ACTION_FW_DOWNLOAD_FINISHED.equals(intent.getAction())) {
                mHandler.obtainMessage(FW_DOWNLOAD_FINISHED_NOTIFICATION_CLICKED).sendToTarget();
            } else if (Constants.ACTION_DEBUG_CANCEL_FW_DOWNLOAD_THREAD.equals(intent.getAction())) {
                releaseDownloadFwThread();
            }
        }
    };

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();

        // The observer re-reads the analytics opt-in setting whenever the observed content
        // changes, so opt-out follows that setting while the service runs.
        mAnalyticsObserver = new AnalyticsObserver(new Handler());
        AnalyticsReflectionUtility.registerContentObserver(this, mAnalyticsObserver);

        mGaInstance = GoogleAnalytics.getInstance(this);
        // The tracker ID and debug logging are chosen by build type, so non-user builds log
        // analytics activity.
        mGaTracker = mGaInstance.getTracker(Constants.IS_USER_BUILD ? "YOUR_GA_TRACKING_ID_USER" : "YOUR_GA_TRACKING_ID_ENG");
        boolean isEnable = AnalyticsReflectionUtility.getEnableAsusAnalytics(this);
        mGaInstance.setAppOptOut(!isEnable);
        mGaInstance.setDebug(!Constants.IS_USER_BUILD);
        // The GA service manager's dispatch period is in seconds, so queued hits are sent every
        // four hours.
        GAServiceManager.getInstance().setDispatchPeriod(14400);

        // Created on the thread running onCreate, so every handleMessage call runs on the main
        // looper.
        if (mHandler == null) {
            mHandler = new AMDFUSHandler();
        }

        mNotificationCenter = new NotificationCenter(getApplicationContext(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        if (mHandler != null) {
            // Each start command posts START_SERVICE, which registers the receiver and launches a
            // fresh version check.
            mHandler.obtainMessage(START_SERVICE).sendToTarget();
        }

        // According the document, the system will not recreate unless there are pending intents to deliver
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started via startService()
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();

        // The download thread is interrupted and joined before files are deleted, so a running
        // download is not still writing while its files are removed.
        releaseDownloadFwThread();

        // Drops any pending delayed retry; with mHandler null, worker threads skip their posts
        // because they check it first.
        mHandler.removeMessages(DOWNLOAD_FW_FAIL);
        mHandler = null;

        // Removes every downloaded or unzipped firmware file when the service ends.
        Utils.deleteAllFiles(getApplicationContext());

        mNotificationCenter.release();
        mNotificationCenter = null;

        unregisterReceiver(mBroadcastReceiver);

        AnalyticsReflectionUtility.unregisterContentObserver(this, mAnalyticsObserver);
    }

    /**
     * Handles every message code in one switch on the main thread; fields of the service are
     * changed here, so their updates keep a single order.
     */
    class AMDFUSHandler extends Handler {
        private static final String HANDLER_TAG = "AMDFUS Handler";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SERVICE: {
                    Log.d(HANDLER_TAG, "START_SERVICE");

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Constants.ACTION_MIRACAST_DISPLAY_DISCONNECTED);
                    filter.addAction(Constants.ACTION_NEW_FW_AVAILABLE);
                    filter.addAction(Constants.ACTION_NEW_FW_AVAILABLE_FOR_102);
                    filter.addAction(Constants.ACTION_FW_INSTRUCTION_FINISHED);
                    filter.addAction(Constants.ACTION_FW_DOWNLOAD_FINISHED);
                    filter.addAction(Constants.ACTION_DEBUG_CANCEL_FW_DOWNLOAD_THREAD);
                    // Only senders holding the given permission can deliver these actions; the
                    // null scheduler makes onReceive run on the main thread.
                    registerReceiver(mBroadcastReceiver, filter, Constants.PERMISSION_SEND_FW_UPGRADE_ACTION, null);

                    // The check does network work, so it runs off the main thread and answers by
                    // posting a message.
                    new CheckLatestFwAvailableThread().start();
                    break;
                }

                case NEW_FW_AVAILABLE: {
                    Log.d(HANDLER_TAG, "NEW_FW_AVAILABLE");
                    // The version-check thread passes the dongle IP as the message object;
                    // UploadFwThread later uses it.
                    mDongleIp = (String) msg.obj;
                    mNotificationCenter.showNewFwNotification();
                    mNewFwAvailableNotiClickedState = 1;
                    mState = State.NOTIFY_NEW_FW_ARRIVAL;
                    break;
                }

                case NEW_FW_AVAILABLE_NOTIFICATION_CLICKED: {
                    Log.d(HANDLER_TAG, "NEW_FW_AVAILABLE_NOTIFICATION_CLICKED");
                    // The handler is passed so the dialog can post the user's choice back into
                    // this switch.
                    mNotificationCenter.showDownloadFwDialog(mHandler);
                    mNewFwAvailableNotiClickedState = 2;
                    mGaTracker.sendEvent("new_fw_available", "updating_way", "auto", null);
                    break;
                }

                case START_DOWNLOAD_FW: {
                    Log.d(HANDLER_TAG, "START_DOWNLOAD_FW");
                    mNotificationCenter.showFwDownloadingNotification();
                    mState = State.DOWNLOADING_FW;
                    // Retries restart from 0 for each user-started download; the start time is
                    // taken after the thread starts and feeds onDownloadTime.
                    mDownloadRetryCount = 0;
                    startDownloadFwThread(getApplicationContext(),
                                          mServerLatestFwVersion,
                                          mNotificationCenter);
                    mDlStartTime =  System.currentTimeMillis();
                    break;
                }

                case DOWNLOAD_FW_SUCCESS: {
                    Log.d(HANDLER_TAG, "DOWNLOAD_FW_SUCCESS");
                    releaseDownloadFwThread();
                    // The instanceof test alone already rejects null; the file is kept for
                    // START_UPDATE_FW.
                    if (msg.obj != null && msg.obj instanceof File) {
                        mNewFwBinaryFile = (File) msg.obj;
                    }
                    if (mNotificationCenter != null) {
                        mNotificationCenter.showFwDownloadFinishNotification(true);
                    }

                    mState = State.DOWNLOAD_FW_FINISHED;
                    mGaTracker.sendEvent("fw_process", "fw_dl_completed",
                                        "success", null);
                    // Value 1 means the download succeeded but the user has not yet agreed to
                    // update; if the service stops in this state, STOP_SERVICE reports "no".
                    mStartUpdateFwState = 1;
                    // Sends the download duration and clears mDlStartTime, so a later disconnect
                    // does not report this download again.
                    onDownloadTime(mDlStartTime);

                    break;
                }

                case DOWNLOAD_FW_FAIL: {
                    Log.d(HANDLER_TAG, "DOWNLOAD_FW_FAIL: " + mDownloadRetryCount);
                    // Post-increment compares the old count: failures seen with counts 0 through 4
                    // restart the thread, so the sixth failure, with count 5, gives up, allowing
                    // six attempts in all.
                    if (mDownloadRetryCount++ < AUTO_REDOWNLOAD_COUNT) {
                        startDownloadFwThread(getApplicationContext(),
                                              mServerLatestFwVersion,
                                              mNotificationCenter);
                    } else {
                        // Release download thread
                        releaseDownloadFwThread();

                        // Show download finish (fail) notification
                        if (mNotificationCenter != null) {
                            mNotificationCenter.showFwDownloadFinishNotification(false);
                        }

                        // Cleared so a later disconnect message does not report a download
                        // outcome.
                        mDlStartTime = 0;

                        mGaTracker.sendEvent("fw_process", "fw_dl_completed",
                                "fail", null);

                        // Passing false keeps the last notification visible while the service
                        // stops.
                        stopForeground(false);
                        stopSelf();
                    }

                    break;
                }

                case FW_DOWNLOAD_FINISHED_NOTIFICATION_CLICKED: {
                    Log.d(HANDLER_TAG, "FW_DOWNLOAD_FINISHED_NOTIFICATION_CLICKED");
                    mNotificationCenter.showUpdateFwDialog(mHandler);
                    break;
                }

                case START_UPDATE_FW: {
                    Log.d(HANDLER_TAG, "START_UPDATE_FW");
                    mNotificationCenter.showFwUpdatingNotification();
                    // Uploads the file saved by DOWNLOAD_FW_SUCCESS to the IP saved by
                    // NEW_FW_AVAILABLE; the thread reports back with UPDATE_FW_SUCCESS or
                    // UPDATE_FW_FAIL.
                    new UploadFwThread(getApplicationContext(), mDongleIp, mNewFwBinaryFile).start();
                    mState = State.UPLOADING_FW;
                    mGaTracker.sendEvent("fw_process", "start_update_fw", "yes", null);
                    mStartUpdateFwState = 2;
                    break;
                }

                case UPDATE_FW_SUCCESS: {
                    Log.d(HANDLER_TAG, "UPDATE_FW_SUCCESS");
                    mNotificationCenter.showResultNotification(Constants.FW_UPGRADE_RESULT_SUCCESS);
                    // Success and failure both end the service once the result notification is
                    // shown.
                    if (mHandler != null) {
                        mHandler.obtainMessage(STOP_SERVICE).sendToTarget();
                    }
                    break;
                }

                case UPDATE_FW_FAIL: {
                    Log.d(HANDLER_TAG, "UPDATE_FW_FAIL");
                    mNotificationCenter.showResultNotification(Constants.FW_UPGRADE_RESULT_FAIL);
                    if (mHandler != null) {
                        mHandler.obtainMessage(STOP_SERVICE).sendToTarget();
                    }
                    break;
                }

                case MIRACAST_DISCONNECTED: {
                    Log.d(HANDLER_TAG, "MIRACAST_DISCONNECTED - mState: " + mState.toString());
                    // The dialog appears only while downloading or uploading; the service stops in
                    // every case.
                    if (mNotificationCenter != null &&
                        (mState == State.DOWNLOADING_FW || mState == State.UPLOADING_FW)) {
                        mNotificationCenter.showMiracastDisconnectedDialog(mHandler);
                    }

                    if (mDlStartTime != 0) {
                        mGaTracker.sendEvent("fw_process", "fw_dl_completed",
                                "disconnected(miracast)", null);
                    }

                    // Uses this handler's own obtainMessage, so the stop is posted even though the
                    // code does not go through mHandler.
                    obtainMessage(STOP_SERVICE).sendToTarget();
                    break;
                }

                case STOP_SERVICE: {
                    Log.d(HANDLER_TAG, "STOP_SERVICE");
                    // Reports actions the user left unfinished before the service stops.
                    if (mNewFwAvailableNotiClickedState == 1) {
                        mGaTracker.sendEvent("new_fw_available", "notification_no_clicked", null, null);
                    }
                    if (mStartUpdateFwState == 1) {
                        mGaTracker.sendEvent("fw_process", "start_update_fw", "no", null);
                    }

                    stopForeground(false);
                    stopSelf();
                    break;
                }

                case NEW_FW_AVAILABLE_FOR_102: {
                    Log.d(HANDLER_TAG, "NEW_FW_AVAILABLE_FOR_102");
                    // Unlike NEW_FW_AVAILABLE, this path leaves mState, mDongleIp and
                    // mServerLatestFwVersion unchanged, because the upgrade is done manually.
                    mNotificationCenter.showNewFwNotificationFor102();
                    mNewFwAvailableNotiClickedState = 1;
                    break;
                }

                case NEW_FW_AVAILABLE_FOR_102_NOTIFICATION_CLICKED: {
                    Log.d(HANDLER_TAG, "NEW_FW_AVAILABLE_FOR_102_NOTIFICATION_CLICKED");
                    mNewFwAvailableNotiClickedState = 2;
                    mGaTracker.sendEvent("new_fw_available", "updating_way", "manual", null);
                    // Start manual upgrade instruction screen
                    Intent intent = new Intent().setClass(getApplicationContext(),
                                            AMDFwManualUpgradeInstruction.class).addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The new-task flag is needed to start an activity from a service context.
                    startActivity(intent);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Decides, off the main thread, whether the dongle needs new firmware and which path to offer,
     * then ends by posting one message.
     */
    class CheckLatestFwAvailableThread extends Thread {
        /**
         * Shadows the service's field of the same name; the IP reaches the service only as the
         * NEW_FW_AVAILABLE message object.
         */
        private String mDongleIp;

        public CheckLatestFwAvailableThread() {
        }

        @Override
        public void run() {
            // Without Wi-Fi, the service records the event and stops.
            if (NetworkUtils.isWifiConnected(getApplicationContext())) {
                mDongleIp = NetworkUtils.getDongleIpAddress(getApplicationContext());
                if (mDongleIp == null) {
                    if (mHandler != null) {
                        mHandler.obtainMessage(STOP_SERVICE).sendToTarget();
                    }
                } else {
                    FwVersion dongleFwVersion = HttpWorks.httpPostGetVersion(getApplicationContext(),
                                                                             mDongleIp);
                    FwVersion serverLatestFwVersion = null;
                    // The server index is fetched only if the dongle answered, but index.txt is
                    // deleted on both paths.
                    if (dongleFwVersion != null) { // Only check FW version of server if dongle responds
                        HttpWorks.httpGetIndexFileFromAsusServer(getApplicationContext());
                        serverLatestFwVersion = FwVersion.findLatestServerFwVersion(getApplicationContext(),
                                                                                    dongleFwVersion);
                    }
                    Utils.deleteFile(getApplicationContext(), "index.txt");

                    boolean needFwUpgrade = FwVersion.needFwUpgrade(dongleFwVersion,
                                                                    serverLatestFwVersion);
                    if (dongleFwVersion == null) {
                        mGaTracker.sendEvent("wfd_connected", "get_fw_ver", "null", null);
                    } else {
                        mGaTracker.sendEvent("wfd_connected", "get_fw_ver", dongleFwVersion.toString(), null);
                    }

                    // For example, dongle version 1.0.2 or 1.0.5 takes the manual
                    // NEW_FW_AVAILABLE_FOR_102 path, while 1.0.6 or 1.1.0 takes the automatic
                    // path.
                    if (needFwUpgrade == false) {
                        if (mHandler != null) {
                            mHandler.obtainMessage(STOP_SERVICE).sendToTarget();
                        }
                    } else {
                        // Dongle FW versions before 1.0.6 do not support auto upgrade
                        if (dongleFwVersion.version[0] == 1 &&
                            dongleFwVersion.version[1] == 0 &&
                            dongleFwVersion.version[2] < 6) {
                            if (mHandler != null) {
                                mHandler.obtainMessage(NEW_FW_AVAILABLE_FOR_102).sendToTarget();
                            }
                        } else {
                            // Stored on the service before the message is posted, so a later
                            // START_DOWNLOAD_FW finds the version to download.
                            mServerLatestFwVersion = serverLatestFwVersion;
                            if (mHandler != null) {
                                mHandler.obtainMessage(NEW_FW_AVAILABLE, mDongleIp).sendToTarget();
                            }
                        }
                    }
                }
            } else {
                // Record the missing Wi-Fi connection in GA
                mGaTracker.sendEvent("wfd_connected", "network_state", "no_network", null);
                mHandler.obtainMessage(STOP_SERVICE).sendToTarget();
            }
        }
    }

    /**
     * Stops any running download thread first, so a retry does not run alongside the attempt it
     * replaces.
     */
    private void startDownloadFwThread(Context context,
                                       FwVersion version,
                                       NotificationCenter nc) {
        releaseDownloadFwThread();

        mDownloadFwThread = new DownloadFwThread(context, version, nc);
        mDownloadFwThread.start();
    }

    /**
     * Interrupts the thread and blocks the caller until run returns; the field is cleared only
     * when the thread was alive and not yet interrupted.
     */
    private void releaseDownloadFwThread() {
        if (mDownloadFwThread != null && mDownloadFwThread.isAlive()) {
            if (!mDownloadFwThread.isInterrupted()) { // Interrupt
                mDownloadFwThread.interrupt();
                try { // Join
                    mDownloadFwThread.join();
                } catch (InterruptedException e) {
                }
                mDownloadFwThread = null;
            }
        }
    }

    /**
     * Downloads the firmware zip, checks its MD5, unzips it and finds the binary; it reports
     * success or a delayed failure to mHandler.
     */
    class DownloadFwThread extends Thread {
        private Context mContext = null;
        private NotificationCenter mNotificationCenter;
        private FwVersion mFwVersion = null;
        public DownloadFwThread(Context context,
                                FwVersion fwVersion,
                                NotificationCenter notificationCenter) {
            mContext = context;
            mFwVersion = fwVersion;
            mNotificationCenter = notificationCenter;
        }

        @Override
        public void run() {
            File fwFile;
            try {
                // The zip name is built from sku and version; for example, sku "AB" with version
                // {1,0,6} gives "AB_1-0-6.zip".
                String fwDownloadFileName = mFwVersion.sku
                                            + "_"
                                            + mFwVersion.version[0]
                                            + "-"
                                            + mFwVersion.version[1]
                                            + "-"
                                            + mFwVersion.version[2]
                                            + ".zip";
                fwFile = HttpWorks.httpGetFwFileFromAsusServer(mContext,
                                                               fwDownloadFileName,
                                                               mNotificationCenter);
                // Every failure is thrown as an exception, so one catch block handles cleanup and
                // the retry.
                if (fwFile == null || !fwFile.exists()) {
                    throw new Exception("No file downloaded");
                }
                String md5Checksum = Utils.md5(fwFile.getAbsolutePath());
                Log.v(TAG, "md5Checksum: " + md5Checksum);
                // The comparison ignores case, so upper-case and lower-case hex digests match.
                if (!md5Checksum.equalsIgnoreCase(mFwVersion.md5)) {
                    throw new Exception("MD5 checksum no match");
                }

                Utils.unzip(fwFile, Utils.getDownloadFileFolder(mContext));
                // The binary is found by prefix; for version {1,0,6} the prefix ends in the sku
                // and "_1.0.6_", using dots where the zip name used dashes.
                String fwBinaryFilePrefixFileName = "AsusMiracastDongle_"
                                                    + mFwVersion.sku
                                                    + "_"
                                                    + mFwVersion.version[0]
                                                    + "."
                                                    + mFwVersion.version[1]
                                                    + "."
                                                    + mFwVersion.version[2]
                                                    + "_";
                fwFile = Utils.searchFile(Utils.getDownloadFileFolder(mContext),
                                          fwBinaryFilePrefixFileName);
                if (fwFile == null) {
                    throw new Exception("Can not unzip file correctly");
                }

                // Only the zip is removed; the unzipped binary stays for the upload.
                Utils.deleteFile(mContext, fwDownloadFileName);

                Log.d(TAG, "ASUS Miracast Dongle FW download successfully.");
                Log.d(TAG, "File path: " + fwFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                // Clears partial files, then schedules the retry after mDownloadRetryCount × 5000
                // ms, read from the service: 0 ms after the first failure, rising to 25000 ms
                // after the sixth.
                Utils.deleteAllFiles(mContext);
                if (mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(DOWNLOAD_FW_FAIL, mDownloadRetryCount*5000);
                }
                // Returning here keeps the success message from being posted after a failure.
                return;
            }

            // Hand the unzipped FW binary over to the handler
            mHandler.obtainMessage(DOWNLOAD_FW_SUCCESS, fwFile).sendToTarget();
        }
    }

    /**
     * Sends the firmware binary to the dongle and turns the numeric result into a handler message.
     */
    class UploadFwThread extends Thread {
        private Context mContext;
        private String mDongleIp = null;
        private File mNewFwBinaryFile = null;

        public UploadFwThread(Context context,
                              String dongleIp, File newFwBinaryFile) {
            mContext = context;
            mDongleIp = dongleIp;
            mNewFwBinaryFile = newFwBinaryFile;
        }

        @Override
        public void run() {
            int result = HttpWorks.httpPostUpload(mContext, mDongleIp, mNewFwBinaryFile);
            // Any other result is only logged, so no message is posted and the service keeps
            // running until another event stops it.
            if (result == Constants.FW_UPGRADE_RESULT_SUCCESS) {
                if (mHandler != null) {
                    mHandler.obtainMessage(UPDATE_FW_SUCCESS).sendToTarget();
                }
            } else if (result == Constants.FW_UPGRADE_RESULT_FAIL) {
                if (mHandler != null) {
                    mHandler.obtainMessage(UPDATE_FW_FAIL).sendToTarget();
                }
            } else {
                Log.e(TAG, "Upload FW result: UPDATE_FW_UNKNOWN");
            }
        }
    }

    /**
     * The duration is in milliseconds; the retry count is sent as the label, so a download that
     * succeeded on its third attempt is labelled "2".
     */
    public void onDownloadTime(long startTime) {
        long fwDlDuration = System.currentTimeMillis() - startTime;
        mDlStartTime = 0;
        mGaTracker.sendTiming("spending_time", fwDlDuration, "fw_dl_duration", mDownloadRetryCount + "");
    }

    /**
     * Keeps the analytics opt-out in step with the setting read through
     * AnalyticsReflectionUtility.
     */
    private class AnalyticsObserver extends ContentObserver {
        public AnalyticsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean isEnable = AnalyticsReflectionUtility.getEnableAsusAnalytics(AMDFwUpgradeService.this);
            mGaInstance.setAppOptOut(!isEnable);
        }
    }

}
