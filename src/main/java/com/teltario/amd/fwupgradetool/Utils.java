/*
 * Static file helpers for firmware packages. They compute an uppercase hex MD5 of a file and
 * extract a zip archive into a folder, skipping entries that exist or would land outside it. They
 * also find a .sbin file in the app's download folder and delete plain files there. md5 and unzip
 * catch their own exceptions and only print them, so callers learn of failure through md5's empty
 * result or missing extracted files.
 */
package com.teltario.amd.fwupgradetool;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    /**
     * Indexed by a 4-bit value, 0 to 15, to turn each nibble of the digest into one uppercase hex
     * character.
     */
    private static char[] hexDigits = "0123456789ABCDEF".toCharArray();
    private static final int UNZIP_BUFFER_SIZE = 4096;

    public static String md5(final String file_path) {
        // Stays the initial empty string when opening or reading the file fails, because the
        // exception is caught below.
        String result = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file_path);
            byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
            MessageDigest md = MessageDigest.getInstance("MD5");
            int length;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder(32);
            for (byte b : bytes) {
                // Bytes are signed, so (b >> 4) is masked with 0x0f to keep only the high nibble.
                // For example, 0xA7 (-89) gives 0xA, then 7, and appends "A7". A 16-byte MD5
                // digest yields 32 characters.
                sb.append(hexDigits[(b >> 4) & 0x0f]).append(hexDigits[b & 0x0f]);
            }
            result = sb.toString();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final IOException ignored) {
            }
        }
        return result;
    }

    public static void unzip(final File srcZipFile, final File destDir) {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fis = new FileInputStream(srcZipFile);
            bis = new BufferedInputStream(fis);
            zis = new ZipInputStream(bis);
            // loop zip entries
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                final String zipEntryName = zipEntry.getName();
                File target = new File(destDir, zipEntryName);
                // skip entries that would land outside the destination folder
                if (!target.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Files or folders already present are left as they are, so running again over the
                // same folder never overwrites earlier output.
                if (target.exists()) {
                    continue;
                }
                if (!zipEntry.isDirectory()) {
                    int len;
                    byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
                    // Parent folders are created here because a file entry may come before the
                    // entry for its folder.
                    target.getParentFile().mkdirs();
                    fos = new FileOutputStream(target);
                    bos = new BufferedOutputStream(fos, UNZIP_BUFFER_SIZE);
                    // read returns -1 at the end of the current entry, not the whole archive, so
                    // each file gets only its own bytes.
                    while ((len = zis.read(buffer, 0, UNZIP_BUFFER_SIZE)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                    // Closed for each entry so the next entry opens a fresh stream; the finally
                    // block closes whichever streams are still set.
                    bos.close();
                } else {
                    target.mkdirs();
                }
            }
        } catch (final  FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
                if (zis != null) {
                    zis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (final IOException ignored) {
            }
        }
    }

    public static File getDownloadFileFolder(final Context context) {
        // An app-specific folder on external storage, under the standard Downloads directory name.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static File searchFile(final File fileFolder, final String fileName) {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean isAccept;
                // matches() tests the whole path, so only names ending in ".sbin" are accepted.
                if (file.getAbsolutePath().matches(".*\\.sbin")) {
                    isAccept = true;
                } else {
                    isAccept = false;
                }
                return isAccept;
            }
        };
        File[] files = fileFolder.listFiles(fileFilter);
        // Returns the first accepted file whose name contains fileName, for example "v2" matches
        // "fw_v2.sbin". listFiles gives no fixed order, so with several matches any one may be
        // returned; null means none matched.
        for (final File f : files) {
            if (f.getName().contains(fileName)) {
                if (f.exists()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Removes plain files directly in the download folder; subfolders and their contents are left,
     * and failed deletes are ignored.
     */
    public static void deleteAllFiles(final Context context) {
        File fileFolder = getDownloadFileFolder(context);
        if (fileFolder.isDirectory()) {
            File[] files = fileFolder.listFiles();
            for (File file : files) {
                if (file.exists()) {
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static void deleteFile(final Context context, final String fileName) {
        File fileFolder = getDownloadFileFolder(context);
        if (fileFolder.isDirectory()) {
            // The name is joined to the folder path with "/"; a name that is a folder is left in
            // place.
            File file = new File(fileFolder + "/" + fileName);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Same rule for any path: only an existing non-directory is deleted, and the result of delete
     * is not checked.
     */
    public static void deleteFile(final String filename) {
        File file = new File(filename);
        if (file.exists()) {
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }
}
