/*
 * Builds the status-bar notifications and system-alert dialogs for a firmware download-and-upgrade
 * flow run by a Service. Nearly every show method first clears the app's notifications, then posts
 * one for the current stage. Ongoing stages (new firmware, downloading, updating) go through
 * startForeground, so the service stays in the foreground while they show. Finished results go
 * through NotificationManager.notify. The dialogs report the user's choice by sending a message to
 * a Handler the caller passes in, and keep their instances in two fields so dismissDialogs can
 * close them. release clears the manager and context that the other methods use, so it belongs
 * last.
 */
package com.teltario.amd.fwupgradetool;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

public class NotificationCenter {
    /**
     * Separate ids give each stage its own slot: a notify or startForeground with an id already
     * shown replaces that notification, and cancel only touches that id.
     */
    private static final int NOTIFICATION_ID_INFO = 2000;
    private static final int NOTIFICATION_ID_DOWNLOAD_FW = 2001;
    private static final int NOTIFICATION_ID_UPLOAD_FW = 2002;
    private static final int NOTIFICATION_ID_RESULT = 2003;

    /**
     * Set just before show and cleared by the dialog's dismiss listener, so it is non-null only
     * while the dialog is open.
     */
    private AlertDialog mDownloadFwDialog;
    private AlertDialog mUpdateFwDialog;

    private NotificationManager mNotificationManager;
    private Context mContext;
    private Service mService;

    NotificationCenter(Context context, Service service) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mService = service;
    }

    public void showNewFwNotification() {
        // cancelAll runs before posting so only the notification for the current stage remains.
        cancelAllNotification();

        Notification.Builder builder = new Notification.Builder(mContext);

        Intent intent = new Intent(Constants.ACTION_NEW_FW_AVAILABLE);
        // Tapping the notification sends a broadcast with ACTION_NEW_FW_AVAILABLE; request code 0
        // and flags 0 are passed unchanged to getBroadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        builder.setSmallIcon(R.drawable.asus_stat_sys_warning)
                .setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                .setTicker(mContext.getString(R.string.ticker_remind_user_to_update_fw))
                .setContentText(mContext.getString(R.string.notification_remind_user_to_update_fw))
                .setStyle(new Notification.BigTextStyle().bigText(mContext.getString(R.string.info_remind_user_to_update_fw)))
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true);
        // Ongoing with autoCancel off, so the user cannot clear it; startForeground posts it under
        // the info id and marks the service as foreground.
        mService.startForeground(NOTIFICATION_ID_INFO, builder.build());
    }

    /**
     * Same as showNewFwNotification except that the tap broadcast carries
     * ACTION_NEW_FW_AVAILABLE_FOR_102.
     */
    public void showNewFwNotificationFor102() {
        cancelAllNotification();

        Notification.Builder builder = new Notification.Builder(mContext);

        Intent intent = new Intent(Constants.ACTION_NEW_FW_AVAILABLE_FOR_102);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        builder.setSmallIcon(R.drawable.asus_stat_sys_warning)
                .setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                .setTicker(mContext.getString(R.string.ticker_remind_user_to_update_fw))
                .setContentText(mContext.getString(R.string.notification_remind_user_to_update_fw))
                .setStyle(new Notification.BigTextStyle().bigText(mContext.getString(R.string.info_remind_user_to_update_fw)))
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true);
        mService.startForeground(NOTIFICATION_ID_INFO, builder.build());
    }
    public void showFwDownloadingNotification() {
        cancelAllNotification();

        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                .setContentText(mContext.getString(R.string.notification_download_in_progress))
                .setStyle(null)
                .setTicker(mContext.getString(R.string.ticker_downloading))
                .setProgress(100, 0, true)
                .setContentIntent(null)
                .setAutoCancel(false)
                .setOngoing(true);
        mService.startForeground(NOTIFICATION_ID_DOWNLOAD_FW, builder.build());
    }

    /**
     * Skips cancelAll and rebuilds the same notification with a determinate bar, posting it under
     * the download id so it replaces the foreground one in place. The bar's maximum is 100, so
     * percentage is read out of 100; for example 42 fills 42 of 100.
     */
    public void updateFwDownloadingNotification(int percentage) {
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                .setContentText(mContext.getString(R.string.notification_download_in_progress))
                .setStyle(null)
                .setTicker(mContext.getString(R.string.ticker_downloading))
                .setProgress(100, percentage, false)
                .setContentIntent(null)
                .setAutoCancel(false)
                .setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_FW, builder.build());
    }

    public void showFwDownloadFinishNotification(boolean isSuccess) {
        cancelAllNotification();

        Notification.Builder builder = new Notification.Builder(mContext);
        // Success and failure use different ids. Success stays ongoing in the download slot, and a
        // tap broadcasts ACTION_FW_DOWNLOAD_FINISHED. Failure goes to the result slot with
        // autoCancel, so a tap removes it.
        if (isSuccess) {
            Intent intent = new Intent(Constants.ACTION_FW_DOWNLOAD_FINISHED);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

            builder.setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                    .setContentText(mContext.getString(R.string.ticker_notification_fw_download_completed))
                    .setStyle(new Notification.BigTextStyle().bigText(mContext.getString(R.string.info_fw_download_completed)))
                    .setTicker(mContext.getString(R.string.ticker_notification_fw_download_completed))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setProgress(0, 0, false)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_FW, builder.build());
        } else {
            // The failure content intent is an Intent with no action; it exists so the
            // notification is tappable and autoCancel can clear it.
            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

            builder.setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                    .setContentText(mContext.getString(R.string.ticker_notification_fw_download_fail))
                    .setStyle(new Notification.BigTextStyle().bigText(mContext.getString(R.string.info_fw_download_fail)))
                    .setTicker(mContext.getString(R.string.ticker_notification_fw_download_fail))
                    .setSmallIcon(R.drawable.asus_stat_sys_warning)
                    .setProgress(0, 0, false)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID_RESULT, builder.build());
        }
    }

    public void showFwUpdatingNotification() {
        cancelAllNotification();
        // The download slot is also cancelled by id; a successful download leaves an ongoing
        // notification there.
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_FW);

        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.stat_sys_sync)
                .setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                .setTicker(mContext.getString(R.string.ticker_updating))
                .setContentText(mContext.getString(R.string.notification_update_in_progress))
                .setStyle(null)
                .setProgress(100, 0, true)
                .setContentIntent(null)
                .setAutoCancel(false)
                .setOngoing(true);
        // Moves the foreground notification to the upload id with an indeterminate bar.
        mService.startForeground(NOTIFICATION_ID_UPLOAD_FW, builder.build());
    }

    public void showResultNotification(int result) {
        cancelAllNotification();

        // Title, no progress bar, autoCancel and an empty-intent tap action are shared by every
        // result. The switch then adds the icon and the text for the result.
        Notification.Builder builder = new Notification.Builder(mContext);
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        builder.setContentTitle(mContext.getString(R.string.aircast_firmware_upgrade_tool_title))
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        switch (result) {
            case Constants.FW_UPGRADE_RESULT_SUCCESS:
                builder.setSmallIcon(R.drawable.ic_notify_wifidisplay)
                        .setTicker(mContext.getString(R.string.ticker_notification_fw_update_success))
                        .setContentText(mContext.getString(R.string.ticker_notification_fw_update_success))
                        .setStyle(new Notification.BigTextStyle().bigText(mContext.getString(R.string.info_fw_update_success)));
                break;
            case Constants.FW_UPGRADE_RESULT_FAIL:
                builder.setSmallIcon(R.drawable.asus_stat_sys_warning)
                        .setTicker(mContext.getString(R.string.ticker_notification_fw_update_fail))
                        .setContentText(mContext.getString(R.string.ticker_notification_fw_update_fail))
                        .setStyle(new Notification.BigTextStyle().bigText(mContext.getString(R.string.info_fw_update_fail_and_reset_dongle)));
                break;
            // An unknown result reuses the failure ticker and text but sets no expanded big-text
            // style.
            case Constants.FW_UPGRADE_RESULT_UNKNOWN:
                builder.setSmallIcon(R.drawable.asus_stat_sys_warning)
                        .setTicker(mContext.getString(R.string.ticker_notification_fw_update_fail))
                        .setContentText(mContext.getString(R.string.ticker_notification_fw_update_fail))
                        .setStyle(null);
                break;
            default:
                break;
        }
        mNotificationManager.notify(NOTIFICATION_ID_RESULT, builder.build());
    }

    /**
     * cancelAll removes every notification this app has posted, including any from other classes,
     * not only the four ids above.
     */
    public void cancelAllNotification() {
        mNotificationManager.cancelAll();
    }

    public void showDownloadFwDialog(final Handler handler) {
        // The theme wrapper gives the dialog a device-default light dialog style when built from a
        // non-activity context.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.aircast_firmware_upgrade_tool_title);
        builder.setMessage(R.string.dialog_info_confirm_user_to_download_fw);
        // Not cancelable, so back or an outside touch cannot close it; the user must pick a
        // button.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.check_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only posts START_DOWNLOAD_FW to the caller's Handler; the download itself is
                // handled wherever that handler processes it.
                handler.obtainMessage(AMDFwUpgradeService.START_DOWNLOAD_FW).sendToTarget();
            }
        });
        // The empty listener still makes "later" a working button; pressing it just dismisses the
        // dialog.
        builder.setNegativeButton(R.string.check_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field here keeps dismissDialogs from acting on a dialog that is
                // already closed.
                mDownloadFwDialog = null;
            }
        });
        mDownloadFwDialog = builder.create();
        // TYPE_SYSTEM_ALERT lets the dialog show above other apps without an activity; Android
        // requires the system-alert-window permission for this window type.
        mDownloadFwDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDownloadFwDialog.show();
    }

    /**
     * Same pattern as showDownloadFwDialog, but OK posts START_UPDATE_FW.
     */
    public void showUpdateFwDialog(final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.aircast_firmware_upgrade_tool_title);
        builder.setMessage(R.string.dialog_info_remind_user_to_start_to_upgrade_fw);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.check_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.obtainMessage(AMDFwUpgradeService.START_UPDATE_FW).sendToTarget();
            }
        });
        builder.setNegativeButton(R.string.check_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mUpdateFwDialog = null;
            }
        });
        mUpdateFwDialog = builder.create();
        mUpdateFwDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mUpdateFwDialog.show();
    }

    public void showMiracastDisconnectedDialog(final Handler handler) {
        // Clears notifications and the two tracked dialogs first, so the disconnect notice is the
        // only thing left on screen.
        cancelAllNotification();
        dismissDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.aircast_firmware_upgrade_tool_title);
        builder.setMessage(R.string.dialog_info_disconnect);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, null);
        // This dialog is not stored in a field, so dismissDialogs does not close it; only its OK
        // button does.
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * Each dismiss fires that dialog's dismiss listener, which sets its field back to null.
     */
    public void dismissDialogs() {
        if (mDownloadFwDialog != null) {
            mDownloadFwDialog.dismiss();
        }
        if (mUpdateFwDialog != null) {
            mUpdateFwDialog.dismiss();
        }
    }

    /**
     * Cancels the info, download and upload ids but not the result id, so a finished-result
     * notification stays visible after release. The null check makes a second call skip the
     * cancels.
     */
    public void release() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID_INFO);
            mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_FW);
            mNotificationManager.cancel(NOTIFICATION_ID_UPLOAD_FW);
        }
        dismissDialogs();
        mNotificationManager = null;
        mContext = null;
    }
}
