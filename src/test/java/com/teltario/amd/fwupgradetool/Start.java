/*
 * Plays one display session in the JVM. run() sets the network state and the usage-data switch,
 * starts a local download server that becomes the HTTP proxy and, unless the version is empty, a
 * dongle server, then broadcasts the display connection. session() steps the main looper one task
 * at a time; between steps it starts the services and activities the app asked for, reports
 * analytics log lines and new notifications, taps notifications and answers dialogs. Every event
 * goes into seen through see(); the fields are read only when run() starts, so a test may change
 * them first.
 */
package com.teltario.amd.fwupgradetool;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import stubs.Dongle;
import stubs.DownloadServer;

/** The start: Robolectric plays Android, this class plays the system and the user, and the
 *  stand-ins in stubs/ play the dongle and the vendor's download server.
 *  mvn -q test -Dtest=Start [-Ddongle=AB_1.0.8_2.1.0_0530] [-Dserver=stubs/sample]
 *      [-Danswers=ok,later,disconnect] [-Dwifi=off|mobile] [-Danalytics=off,on] */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The dongle's firmware version, SKU_a.b.c_x.y.z_build; empty: no dongle answers. */
    String dongleVersion = System.getProperty("dongle", "AB_1.0.8_2.1.0_0530");
    /** The folder that the download server serves. */
    File serverFolder = new File(System.getProperty("server", "stubs/sample"));
    /** The user's answer at each dialog in turn: ok, later or disconnect; ok when none is left. */
    List<String> answers = list(System.getProperty("answers", ""));
    /** The network: on (Wi-Fi), mobile (mobile data only) or off. */
    String wifi = System.getProperty("wifi", "on");
    /** The usage-data switch when the display connects, then before each notification tap in turn. */
    List<String> usageData = list(System.getProperty("analytics", "off"));

    /**
     * Null when dongleVersion is empty; tests read its receivedImage() after run() returns.
     */
    Dongle dongle;
    private DownloadServer mServer;
    /**
     * run() never clears this, so a second run on the same instance appends to the first one's
     * lines.
     */
    final List<String> seen = new ArrayList<>();
    /**
     * Set only by start(), so runs made from UpgradeTest print nothing.
     */
    private PrintStream mOut;

    @Test
    public void start() throws Exception {
        mOut = System.out;
        run();
    }

    /** Runs one Miracast session and returns what the user saw, in order. */
    List<String> run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Off gives no active network at all; any value other than off or mobile means Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo("off".equals(wifi) ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, "mobile".equals(wifi) ? ConnectivityManager.TYPE_MOBILE
                        : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Uses up the first usageData entry, so the switch is set before the app first sees the
        // connection.
        switchUsageData(app);

        mServer = new DownloadServer(serverFolder);
        // These properties send the app's plain HTTP requests to the download server as proxy; the
        // finally block clears them so later tests are not routed there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
        // With no dongle server, the app's request for the dongle's version gets no answer.
        dongle = dongleVersion.isEmpty() ? null : new Dongle(dongleVersion);
        try {
            app.sendBroadcast(new Intent(Constants.ACTION_MIRACAST_DISPLAY_CONNECTED));
            see("Miracast display connected");
            session(app);
        } finally {
            mServer.stop();
            if (dongle != null) {
                dongle.stop();
            }
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        return seen;
    }

    private void session(Application app) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keyed by identity, so each notification or dialog object is handled once, even when it
        // is reposted or seen again on a later pass.
        Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        ServiceController<AMDFwUpgradeService> service = null;
        String lastNotification = null;
        // ShadowLog keeps every line of the test, so this index makes only the new GAV2 lines get
        // reported.
        int hitsSeen = 0;
        boolean disconnected = false;
        boolean stopped = false;

        while (true) {
            // stopped latches, so destroy() is called once and the dead service's tasks are not
            // run afterwards.
            if (service != null && !stopped && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy(); // as the system does soon after stopSelf()
                stopped = true;
            }
            // one step of the main thread at a time, so that each notification is seen;
            // nothing of the app's runs once its service is gone
            boolean busy = !stopped && !looper.isIdle();
            if (busy) {
                looper.runOneTask();
            }

            // Copied, because app threads may log while the loop reads the list.
            List<ShadowLog.LogItem> hits = new ArrayList<>(ShadowLog.getLogsForTag("GAV2"));
            for (; hitsSeen < hits.size(); hitsSeen++) {
                see("analytics: " + hits.get(hitsSeen).msg);
            }

            // Robolectric only records startService() intents; each one builds a new service
            // controller, which replaces the previous one in service.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service = Robolectric.buildService(AMDFwUpgradeService.class, intent).create().startCommand(0, 1);
                busy = true;
            }
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                showInstruction(intent);
                busy = true;
            }

            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (!handled.add(notification)) {
                    continue;
                }
                busy = true;
                String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                // Repeated posts with the same text, such as progress updates, are reported once.
                if (!text.equals(lastNotification)) {
                    see("notification: " + text);
                    lastNotification = text;
                }
                if (notification.contentIntent != null) {
                    // The next usageData entry takes effect just before the tap, as a user who
                    // changes the setting before tapping would.
                    switchUsageData(app);
                    notification.contentIntent.send();
                }
            }

            // Copied, because answering can show a new dialog while the list is being read.
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (dialog.isShowing() && handled.add(dialog)) {
                    answer(app, (AlertDialog) dialog);
                    busy = true;
                }
            }

            // Anything handled on this pass may have queued more work, so the loop runs again
            // before it decides that the app is idle.
            if (busy) {
                continue;
            }
            // While app threads run, a download or upload may still post to the main thread, so
            // the loop waits rather than ending or moving the clock.
            if (appThreadsAlive()) {
                Thread.sleep(10);
            } else if (stopped) {
                see("end: the service stopped");
                return;
            } else if (looper.getNextScheduledTaskTime().toMillis() > 0) {
                looper.runToNextTask(); // time passes until the app's next delayed step
            } else if (service != null && !disconnected) {
                disconnect(app);
                disconnected = true;
            } else {
                see("end: " + (service == null ? "no service started" : "the service still runs"));
                return;
            }
        }
    }

    private void answer(Application app, AlertDialog dialog) {
        // A one-button dialog always gets ok and uses up no answer; with answers [later], the
        // first two-button dialog gets later and any after it get ok.
        boolean twoButtons = dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
        String answer = twoButtons && !answers.isEmpty() ? answers.remove(0) : "ok";
        see("dialog: " + shadowOf(dialog).getMessage() + " [" + answer + "]");
        // disconnect presses the positive button, as ok does, and then disconnects.
        dialog.getButton("later".equals(answer) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        if ("disconnect".equals(answer)) {
            // the display is gone at once, while the download or upload that OK began is under way;
            // dialogs come only after the dongle answered, so there is one
            mServer.hold();
            dongle.hold();
            disconnect(app);
            // idle() runs the tasks the broadcast queued and idleFor() advances the clock 300 ms,
            // so the app handles the disconnection before the held servers go on.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            looper.idleFor(Duration.ofMillis(300));
            mServer.go();
            dongle.go();
        }
    }

    private void showInstruction(Intent intent) {
        // setup() takes the screen through create, start and resume before the text is read.
        ActivityController<AMDFwManualUpgradeInstruction> screen =
                Robolectric.buildActivity(AMDFwManualUpgradeInstruction.class, intent).setup();
        TextView instruction = screen.get().findViewById(R.id.instruction);
        see("screen: " + instruction.getText() + " [ok]");
        screen.get().findViewById(R.id.ok).performClick();
        // The rest of the lifecycle is driven only if OK finished the screen.
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
    }

    private void disconnect(Application app) {
        app.sendBroadcast(new Intent(Constants.ACTION_MIRACAST_DISPLAY_DISCONNECTED));
        see("Miracast display disconnected");
    }

    private void switchUsageData(Application app) {
        if (!usageData.isEmpty()) {
            // Any value other than on turns the switch off.
            boolean on = "on".equals(usageData.remove(0));
            Settings.System.putInt(app.getContentResolver(), AnalyticsReflectionUtility.getSettingsKey(), on ? 1 : 0);
        }
    }

    /**
     * Threads whose classes are declared inside AMDFwUpgradeService, such as anonymous Thread
     * subclasses, count as the app's workers.
     */
    private static boolean appThreadsAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == AMDFwUpgradeService.class) {
                return true;
            }
        }
        return false;
    }

    private void see(String line) {
        seen.add(line);
        if (mOut != null) {
            mOut.println(line);
        }
    }

    private static List<String> list(String values) {
        // A LinkedList, so remove(0) and add() work, which the fixed-size Arrays.asList list
        // rejects; "" gives an empty list rather than [""], as split would.
        return values.isEmpty() ? new LinkedList<String>() : new LinkedList<>(Arrays.asList(values.split(",")));
    }
}
