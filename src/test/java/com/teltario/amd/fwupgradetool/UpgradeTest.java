/*
 * Checks whole upgrade jobs: each test sets fields of a fresh Start, runs one session and compares
 * what it saw with lines built from the app's string resources. Other tests also check the bytes
 * the dongle received, the download folder, or the service's log lines. only() and withoutHits()
 * cut the seen lines down to what a test asserts. serverWith() builds a download server folder in
 * a temporary directory, so a test can give the app a chosen image or a digest that does not
 * match.
 */
package com.teltario.amd.fwupgradetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The jobs, each from the start as the system and the user drive the app. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The entry name of the firmware image inside the zip on the server.
     */
    private static final String SBIN = "AsusMiracastDongle_AB_1.0.9_0612.sbin";
    /**
     * HIT and TO frame the line the analytics tracker logs for an event sent under the app's
     * tracking id.
     */
    private static final String HIT = "analytics: sent event ";
    private static final String TO = " to YOUR_GA_TRACKING_ID_ENG";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Start start = new Start();

    /**
     * Matches the "title: text" form in which Start reports a notification.
     */
    private String notification(int text) {
        return "notification: " + app.getString(R.string.aircast_firmware_upgrade_tool_title) + ": " + app.getString(text);
    }

    private String dialog(int message, String answer) {
        return "dialog: " + app.getString(message) + " [" + answer + "]";
    }

    private static List<String> only(List<String> seen, String prefix) {
        List<String> lines = new ArrayList<>();
        for (String line : seen) {
            if (line.startsWith(prefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Removes every analytics line and keeps the rest in order.
     */
    private static List<String> withoutHits(List<String> seen) {
        List<String> lines = new ArrayList<>(seen);
        lines.removeAll(only(seen, "analytics: "));
        return lines;
    }

    /**
     * Read from the sample server's zip, so the test compares the uploaded bytes with the served
     * ones.
     */
    private static byte[] sampleImage() throws Exception {
        try (ZipFile zip = new ZipFile("stubs/sample/pub/Vendor/Accessory/MeMo_Pad/AirCast/AB_1-0-9.zip");
             InputStream in = zip.getInputStream(zip.getEntry(SBIN))) {
            return in.readAllBytes();
        }
    }

    /** A download server folder with one firmware zip holding image; md5 null: the zip's own. */
    private File serverWith(byte[] image, String md5) throws Exception {
        File root = temp.newFolder();
        File zip = new File(root, "pub/Vendor/Accessory/MeMo_Pad/AirCast/AB_1-0-9.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(SBIN));
            out.write(image);
        }
        // The index holds one plain-text line in the "zip name, then digest" form that
        // FwVersionTest parses.
        File index = new File(root, "pub/Vendor/LiveUpdate/Release/Accessories/Tablet_Mobile_Accessories/index.zip");
        index.getParentFile().mkdirs();
        // With md5 null, the line carries the upper-case MD5 of the zip file itself, so the
        // download checks out.
        String line = "AB_1-0-9.zip " + (md5 != null ? md5 : Utils.md5(zip.getPath())) + "\n";
        Files.write(index.toPath(), line.getBytes(StandardCharsets.UTF_8));
        return root;
    }

    @Test
    public void upgradesTheDongleWithTheSampleFirmware() throws Exception {
        List<String> seen = start.run();

        // With the default dongle AB_1.0.8 and the sample server's 1.0.9, the job runs through
        // download and update, and both dialogs get ok.
        assertEquals(Arrays.asList(
                notification(R.string.notification_remind_user_to_update_fw),
                notification(R.string.notification_download_in_progress),
                notification(R.string.ticker_notification_fw_download_completed),
                notification(R.string.notification_update_in_progress),
                notification(R.string.ticker_notification_fw_update_success)),
                only(seen, "notification: "));
        assertEquals(Arrays.asList(
                dialog(R.string.dialog_info_confirm_user_to_download_fw, "ok"),
                dialog(R.string.dialog_info_remind_user_to_start_to_upgrade_fw, "ok")),
                only(seen, "dialog: "));
        assertArrayEquals(sampleImage(), start.dongle.receivedImage());
        // After a successful upgrade, no downloaded file is left in the folder.
        assertEquals(0, Utils.getDownloadFileFolder(app).list().length);
        assertEquals("end: the service stopped", seen.get(seen.size() - 1));
    }

    @Test
    public void laterStartsNothingAndTheServiceStopsWhenTheDisplayDisconnects() throws Exception {
        // answers is read when run() starts, so an answer added here is used at the first
        // two-button dialog.
        start.answers.add("later");

        List<String> seen = start.run();

        assertEquals(Arrays.asList(
                "Miracast display connected",
                notification(R.string.notification_remind_user_to_update_fw),
                dialog(R.string.dialog_info_confirm_user_to_download_fw, "later"),
                "Miracast display disconnected",
                "end: the service stopped"),
                withoutHits(seen));
    }

    private void assertStopsWithoutNotification(String hit) throws Exception {
        // The switch is on from the connection, so the hit that explains the stop is logged rather
        // than dropped.
        start.usageData.set(0, "on");

        List<String> seen = start.run();

        assertTrue(seen.contains(HIT + hit + TO));
        assertEquals(Arrays.asList("Miracast display connected", "end: the service stopped"), withoutHits(seen));
    }

    @Test
    public void noUpgradeNeededStopsWithoutNotification() throws Exception {
        // The dongle already has the server's 1.0.9, so no upgrade is offered.
        start.dongleVersion = "AB_1.0.9_2.1.0_0612";
        assertStopsWithoutNotification("wfd_connected/get_fw_ver/AB_1.0.9");
    }

    @Test
    public void noWifiStopsWithoutNotification() throws Exception {
        start.wifi = "off";
        assertStopsWithoutNotification("wfd_connected/network_state/no_network");
    }

    @Test
    public void mobileDataOnlyStopsWithoutNotification() throws Exception {
        start.wifi = "mobile";
        // Mobile data alone is reported the same way as no network.
        assertStopsWithoutNotification("wfd_connected/network_state/no_network");
    }

    @Test
    public void wrongMd5IsRetriedFiveTimesThenTheDownloadFails() throws Exception {
        // A digest that does not match the zip, so every download fails its check.
        start.serverFolder = serverWith(sampleImage(), "0123456789ABCDEF0123456789ABCDEF");

        List<String> seen = start.run();

        assertEquals(Arrays.asList(
                notification(R.string.notification_remind_user_to_update_fw),
                notification(R.string.notification_download_in_progress),
                notification(R.string.ticker_notification_fw_download_fail)),
                only(seen, "notification: "));
        List<String> failures = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AMDFUS Handler")) {
            if (item.msg.startsWith("DOWNLOAD_FW_FAIL")) {
                failures.add(item.msg);
            }
        }
        // Six failure lines: the first attempt and the five retries that the test name counts.
        assertEquals(6, failures.size());
        assertEquals("end: the service stopped", seen.get(seen.size() - 1));
    }

    @Test
    public void dongleAnswerFailedShowsUpdateFailed() throws Exception {
        // An empty image gives a zip whose digest matches, so the download succeeds and the upload
        // sends an empty NewImage part.
        start.serverFolder = serverWith(new byte[0], null);

        List<String> seen = start.run();

        List<String> notifications = only(seen, "notification: ");
        assertEquals(notification(R.string.ticker_notification_fw_update_fail),
                notifications.get(notifications.size() - 1));
        // The part arrived, so the received image is empty rather than null; the download folder
        // is still emptied after the failure.
        assertEquals(0, start.dongle.receivedImage().length);
        assertEquals(0, Utils.getDownloadFileFolder(app).list().length);
    }

    @Test
    public void oldDongleGetsTheManualUpgradeScreen() throws Exception {
        // A dongle this old is sent to the manual instruction screen, and no dialog is shown.
        start.dongleVersion = "AB_1.0.2_2.0.0_0401";

        List<String> seen = start.run();

        assertEquals(Arrays.asList(
                "Miracast display connected",
                notification(R.string.notification_remind_user_to_update_fw),
                "screen: " + app.getString(R.string.dialog_info_manual_firmware_update_instruction,
                        app.getString(R.string.manual_section_title)) + " [ok]",
                "end: the service stopped"),
                withoutHits(seen));
    }

    @Test
    public void disconnectWhileDownloadingShowsTheDialogAndLogsTheHit() throws Exception {
        // The first two-button dialog gets disconnect; the disconnection dialog after it has one
        // button, so it gets ok.
        start.answers.add("disconnect");
        // The switch is on, so the hit that marks the interrupted job is logged.
        start.usageData.set(0, "on");

        List<String> seen = start.run();

        assertEquals(Arrays.asList(
                dialog(R.string.dialog_info_confirm_user_to_download_fw, "disconnect"),
                dialog(R.string.dialog_info_disconnect, "ok")),
                only(seen, "dialog: "));
        assertTrue(seen.contains(HIT + "fw_process/fw_dl_completed/disconnected(miracast)" + TO));
        assertEquals("end: the service stopped", seen.get(seen.size() - 1));
    }

    @Test
    public void analyticsFollowTheUsageDataSwitch() throws Exception {
        // usageData becomes [off, on]: off is used at the connection and on before the
        // notification tap, so only the hit after the tap is logged.
        start.usageData.add("on"); // off at the start, on before the user taps
        start.answers.add("later");

        List<String> seen = start.run();

        assertFalse(seen.contains(HIT + "wfd_connected/get_fw_ver/AB_1.0.8" + TO));
        assertTrue(seen.contains(HIT + "new_fw_available/updating_way/auto" + TO));
    }
}
