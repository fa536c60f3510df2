/*
 * Checks how FwVersion reads the dongle's version answer, whether a server version counts as an
 * upgrade, and how it picks server versions for the dongle's SKU from index text. The index text
 * comes either as a string or as index.txt in the app's download folder. The dongle helper wraps a
 * version code in the two-line answer that the dongle's get-version script gives, so each test
 * starts from the text the app receives.
 */
package com.teltario.amd.fwupgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FwVersionTest {

    private static FwVersion dongle(String version) {
        return FwVersion.parseDongleVersion("Firmware Version: " + version + "\nHardware Version: 1.0\n");
    }

    @Test
    public void parsesTheDongleAnswerAndRejectsAMalformedOne() {
        // Only the SKU and the first three numbers are kept, so AB_1.0.8_2.1.0_0530 prints as
        // AB_1.0.8; a code with two numbers, such as AB_1.0, gives null.
        FwVersion version = dongle("AB_1.0.8_2.1.0_0530");
        assertEquals("AB_1.0.8", version.toString());

        assertNull(dongle("AB_1.0_2.1.0_0530"));
        assertNull(FwVersion.parseDongleVersion("<html>Not Found</html>"));
    }

    @Test
    public void upgradesOnlyToANewerServerVersion() {
        FwVersion dongle = dongle("AB_1.0.8_2.1.0_0530");
        // Parts compare as numbers, not text: 10 beats 8 here, although "10" sorts before "8" as a
        // string.
        assertTrue(FwVersion.needFwUpgrade(dongle, dongle("AB_1.0.10_2.1.0_0612")));
        assertTrue(FwVersion.needFwUpgrade(dongle, dongle("AB_1.1.0_2.1.0_0612")));
        assertFalse(FwVersion.needFwUpgrade(dongle, dongle("AB_1.0.8_2.1.0_0612")));
        assertFalse(FwVersion.needFwUpgrade(dongle, dongle("AB_1.0.7_2.1.0_0612")));
        assertFalse(FwVersion.needFwUpgrade(dongle, null));
        // A server version with another major number is not an upgrade even when it is higher:
        // 0.9.0 to 1.0.9 gives false.
        assertFalse(FwVersion.needFwUpgrade(dongle("AB_0.9.0_2.1.0_0530"), dongle("AB_1.0.9_2.1.0_0612")));
    }

    @Test
    public void findsTheLatestVersionForTheSkuInTheIndexText() {
        // Each line is a zip name with dashes for dots, then a field that the version keeps after
        // a colon. The CD line is another SKU and AB_2-0 has another major and only two numbers,
        // so neither is listed.
        String index = "AB_1-0-9.zip aaa\nCD_1-0-12.zip bbb\nAB_1-0-10.zip ccc\nAB_2-0.zip ddd\n";
        List<FwVersion> versions = FwVersion.listServerFwVersionBySku(index, dongle("AB_1.0.8_2.1.0_0530"));
        // Matches keep the index order; the latest is picked by number, 1.0.10 over 1.0.9.
        assertEquals("[AB_1.0.9:aaa, AB_1.0.10:ccc]", versions.toString());
        assertEquals("AB_1.0.10:ccc",
                FwVersion.findLatestServerFwVersion(index, dongle("AB_1.0.8_2.1.0_0530")).toString());
    }

    @Test
    public void readsTheDownloadedIndexByTheDonglesMajorVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The context overloads read index.txt from the download folder, so the file is written
        // there first.
        try (FileWriter index = new FileWriter(new File(Utils.getDownloadFileFolder(context), "index.txt"))) {
            index.write("AB_1-0-9.zip aaa\nAB_1-1-0-1.zip bbb\nAB_2-0-3.zip ccc\nAB_2-0-1-5.zip ddd\nCD_1-0-12.zip eee\n");
        }

        // major 1: three codes with major 1
        assertEquals("[AB_1.0.9:aaa]",
                FwVersion.listServerFwVersionBySku(context, dongle("AB_1.0.8_2.1.0_0530")).toString());
        // other majors: four codes with the same major
        assertEquals("AB_2.0.1:ddd",
                FwVersion.findLatestServerFwVersion(context, dongle("AB_2.0.0_2.1.0_0530")).toString());
        // An index with no line for the dongle's SKU gives null.
        assertNull(FwVersion.findLatestServerFwVersion(context, dongle("EF_1.0.8_2.1.0_0530")));
    }
}
