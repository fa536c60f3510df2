/*
 * Checks three Utils helpers on files in a temporary folder: md5() gives an upper-case hex digest,
 * unzip() writes only inside the target folder and leaves files that already exist, and
 * searchFile() finds the .sbin file whose name starts with a prefix.
 */
package com.teltario.amd.fwupgradetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes UTF-8 text into a new file and returns that file, for the tests to pass on or
     * compare.
     */
    private File write(File folder, String name, String content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void md5IsTheUpperCaseHexDigest() throws Exception {
        // The expected value is the upper-case hex form of the MD5 of the three bytes abc.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.md5(write(temp.getRoot(), "abc", "abc").getPath()));
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolderMakesTheirFoldersAndKeepsExistingFiles() throws Exception {
        File zip = temp.newFile("fw.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One entry tries to climb out with "..", one collides with a file that already
            // exists, one needs a subfolder and one is new; each holds "zipped " and its name.
            for (String name : new String[] {"../outside.sbin", "existing.sbin", "folder/nested.sbin", "new.sbin"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("zipped " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        File folder = temp.newFolder("out");
        write(folder, "existing.sbin", "already here");

        Utils.unzip(zip, folder);

        // The escaping entry would land in the temporary root, one level above the target folder.
        assertFalse(new File(temp.getRoot(), "outside.sbin").exists());
        // The file that already existed keeps its content and is not overwritten.
        assertEquals("already here", read(new File(folder, "existing.sbin")));
        // The missing subfolder is created for the nested entry.
        assertEquals("zipped folder/nested.sbin", read(new File(folder, "folder/nested.sbin")));
        assertEquals("zipped new.sbin", read(new File(folder, "new.sbin")));
    }

    @Test
    public void searchFileFindsTheSbinWithThePrefix() throws Exception {
        File folder = temp.getRoot();
        // Same prefix but not .sbin, so it must be skipped; the 1.0.8 file has another prefix.
        write(folder, "AsusMiracastDongle_AB_1.0.9_0612.txt", "");
        write(folder, "AsusMiracastDongle_AB_1.0.8_0530.sbin", "");
        File sbin = write(folder, "AsusMiracastDongle_AB_1.0.9_0612.sbin", "");

        assertEquals(sbin, Utils.searchFile(folder, "AsusMiracastDongle_AB_1.0.9_"));
        // A prefix that no file has gives null.
        assertNull(Utils.searchFile(folder, "AsusMiracastDongle_AB_1.1.0_"));
    }
}
