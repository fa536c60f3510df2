/*
 * Turns the dongle's reported version text and the server index listings into FwVersion values,
 * each holding a SKU, three numeric version parts and an optional md5. parseDongleVersion first
 * validates the text with isFwVersionFormatValid and then pulls out the SKU and the first dotted
 * triple. listServerFwVersionBySku keeps the index lines that begin with that SKU, reading either
 * a given string or index.txt in the download folder. findLatestServerFwVersion then picks the
 * highest entry, and needFwUpgrade compares that entry against the dongle version.
 */
package com.teltario.amd.fwupgradetool;

import android.content.Context;
import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class FwVersion {
    private static final String TAG = "FwVersion";
    private static final String START_OF_FW_VERSION = "Firmware Version: ";
    private static final String END_OF_FW_VERSION = "Hardware";
    private static final int VERSION_CODE_LENGTH = 3;

    public String sku;
    public String md5;
    /**
     * Defaults to 0.0.0, and needFwUpgrade returns false for any major part below 1, so an
     * unfilled version never triggers an upgrade.
     */
    public int[] version = {0, 0, 0};

    @Override
    public String toString() {
        // For example, SKU "AB", version 1.2.3 and md5 "ff" give "AB_1.2.3:ff". A null SKU prints
        // "??", and a null md5 drops the colon part entirely.
        String result = "";
        result += sku != null ? sku : "??";
        result += "_";
        result += version[0] + "." + version[1] + "." + version[2];
        result += md5 != null? ":" + md5 : "";
        return result;
    }

    /**
     * Compares major, then minor, then patch, and answers true only when the server value is
     * strictly greater. Dongle 1.4.9 against server 1.5.0 gives true because 5 > 4. An equal or
     * older server version, such as dongle 2.0.0 against server 1.9.9, falls through to the
     * force-upgrade property.
     */
    public static boolean needFwUpgrade(FwVersion dongleFwVer, FwVersion serverLatestFwVer) {
        boolean needUpgrade = true;

        Log.d(TAG, "dongle version: " + dongleFwVer);
        Log.d(TAG, "server version: " + serverLatestFwVer);

        if (dongleFwVer == null || serverLatestFwVer == null) {
            needUpgrade = false;
        } else if (serverLatestFwVer.version[0] < 1 || dongleFwVer.version[0] < 1) {
            needUpgrade = false;
        } else if (serverLatestFwVer.version[0] > dongleFwVer.version[0] ||
                serverLatestFwVer.version[0] == dongleFwVer.version[0] &&
                        serverLatestFwVer.version[1] > dongleFwVer.version[1] ||
                serverLatestFwVer.version[0] == dongleFwVer.version[0] &&
                        serverLatestFwVer.version[1] == dongleFwVer.version[1] &&
                        serverLatestFwVer.version[2] > dongleFwVer.version[2]) {
            needUpgrade = true;
        } else {
            // server is not newer: upgrade only when forced
            needUpgrade = SystemProperties.getBoolean(Constants.PROPERTY_FORCE_UPGRADE, false);
        }

        return needUpgrade;
    }

    /**
     * The argument must not be null, because indexOf is called on it. The version is the text
     * between "Firmware Version: " and "Hardware", minus the one character just before "Hardware".
     */
    public static boolean isFwVersionFormatValid(String str) {
        boolean valid = false;
        int start = str.indexOf(START_OF_FW_VERSION);
        int end = str.indexOf(END_OF_FW_VERSION);

        if (start >= 0 && end >= 0) {
            String versionStr = str.substring(start + START_OF_FW_VERSION.length(), end - 1);
            Log.d(TAG, "Dongle Version: " + versionStr);
            String[] s = versionStr.split("_");
            // The text needs exactly four underscore-separated fields: two capital letters, two
            // dotted numeric triples, and at least four digits. "AB_1.2.3_4.5.6_1234" passes.
            if (s.length == 4
                    && s[0].matches("[A-Z]{2}")
                    && s[1].matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    && s[2].matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    && s[3].matches("[0-9]{4,}")) {

                valid = true;
            }
        } else {
            Log.e(TAG, "isFwVersionFormatValid string parse fail");
            valid = false;
        }

        return valid;
    }

    /**
     * Returns null when the text fails validation or when parsing throws, since any exception is
     * only printed. Only the SKU and the first triple are kept; the second triple and the digit
     * field are ignored.
     */
    public static FwVersion parseDongleVersion(String str) {
        FwVersion version = null;
        try {
            if (isFwVersionFormatValid(str)) {
                int start = str.indexOf(START_OF_FW_VERSION);
                int end = str.indexOf(END_OF_FW_VERSION);

                String versionStr = str.substring(start + START_OF_FW_VERSION.length(), end - 1);
                version = new FwVersion();
                String[] s = versionStr.split("_");
                version.sku = s[0];
                // The dot is escaped because split takes a regex. The validation above guarantees
                // three parts, so indexes 0 to 2 exist.
                String[] versionCode = s[1].split("\\.");
                for (int i = 0; i < VERSION_CODE_LENGTH; ++i) {
                    version.version[i] = Integer.parseInt(versionCode[i]);
                    Log.v(TAG, "(Dongle) code-" + i + ": " + version.version[i]);
                }
                Log.d(TAG, "FwVersion parsed: " + version.sku + "_" + version.version[0] + "." + version.version[1] + "." + version.version[2]);
            } else {
                // The version is still null here, so this log always prints null.
                Log.d(TAG, "(Dongle) FwVersion parsed: " + version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public static FwVersion findLatestServerFwVersion(String indexContent,
                                                      FwVersion dongleFwVer) {
        return findLatestServerFwVersion(
                listServerFwVersionBySku(indexContent, dongleFwVer));
    }

    /**
     * Ties keep the entry listed first, and an empty list returns null. Between 1.2.9 and 1.3.0,
     * the higher minor part wins, so 1.3.0 is kept.
     */
    public static FwVersion findLatestServerFwVersion(ArrayList<FwVersion> listServerFwVer) {
        FwVersion latestFwVer = null;

        for (FwVersion fwVer : listServerFwVer) {
            if (latestFwVer == null) {
                latestFwVer = fwVer;
                continue;
            }

            if (fwVer.version[0] > latestFwVer.version[0]) {
                latestFwVer = fwVer;
            } else if (fwVer.version[0] == latestFwVer.version[0] &&
                    fwVer.version[1] > latestFwVer.version[1]) {
                latestFwVer = fwVer;
            } else if (fwVer.version[0] == latestFwVer.version[0] &&
                    fwVer.version[1] == latestFwVer.version[1] &&
                    fwVer.version[2] > latestFwVer.version[2]) {
                latestFwVer = fwVer;
            }
        }
        return latestFwVer;
    }

    /**
     * Lines are expected as SKU, underscore, dash-separated codes, ".zip", a space, then the md5.
     * "AB_1-2-3.zip ff" yields 1.2.3 with md5 "ff". dongleFwVer and its SKU must be non-null.
     */
    public static ArrayList<FwVersion> listServerFwVersionBySku(
            String indexFileContent, FwVersion dongleFwVer) {
        BufferedReader reader = new BufferedReader(new StringReader(indexFileContent));
        String line;
        ArrayList<FwVersion> listServerFwVer = new ArrayList<FwVersion>();

        try {
            while ((line = reader.readLine()) != null) {
                // skip until to match the SKU
                if (!line.startsWith(dongleFwVer.sku)) {
                    continue;
                }

                int start = (dongleFwVer.sku + "_").length();
                int end = line.indexOf(".zip");
                String[] versionCode = line.substring(start, end).split("-");
                // With no space, indexOf gives -1, so the md5 becomes the whole line.
                String md5 = line.substring(line.indexOf(" ") + 1);

                // Entries without exactly three codes are dropped here, with no check on the major
                // version.
                if (versionCode.length != VERSION_CODE_LENGTH) {
                    continue;
                }

                FwVersion serverFwVer = new FwVersion();
                serverFwVer.sku = dongleFwVer.sku;
                serverFwVer.version[0] = Integer.parseInt(versionCode[0]);
                serverFwVer.version[1] = Integer.parseInt(versionCode[1]);
                serverFwVer.version[2] = Integer.parseInt(versionCode[2]);
                serverFwVer.md5 = md5;
                listServerFwVer.add(serverFwVer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listServerFwVer;
    }

    public static FwVersion findLatestServerFwVersion(Context context,
                                                      FwVersion dongleFwVer) {
        return findLatestServerFwVersion(
                listServerFwVersionBySku(context, dongleFwVer));
    }

    /**
     * Reads index.txt from the download folder and also filters by the dongle's major version. If
     * the file is missing, the resulting IOException is caught and an empty list is returned.
     */
    public static ArrayList<FwVersion> listServerFwVersionBySku(
            Context context, FwVersion dongleFwVer) {
        String line;
        ArrayList<FwVersion> listServerFwVer = new ArrayList<FwVersion>();

        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(
                    new FileReader(Utils.getDownloadFileFolder(context) + "/index.txt"));

            while ((line = reader.readLine()) != null) {
                // skip until to match the SKU
                if (!line.startsWith(dongleFwVer.sku)) {
                    continue;
                }

                int start = (dongleFwVer.sku + "_").length();
                int end = line.indexOf(".zip");
                String[] versionCode = line.substring(start, end).split("-");
                String md5 = line.substring(line.indexOf(" ") + 1);

                // A 1.x dongle keeps only three-code entries with major 1, such as "AB_1-2-3.zip".
                // A 2.x dongle keeps only four-code entries with major 2, such as
                // "AB_2-0-1-5.zip".
                if (dongleFwVer.version[0] == 1) {
                    // dongle major version 1: matching entries have
                    // 3 version codes with major version 1
                    if (versionCode.length != VERSION_CODE_LENGTH
                            || Integer.parseInt(versionCode[0]) != 1) {
                        continue;
                    }
                } else {
                    // other dongle major versions: matching entries have
                    // 4 version codes with the same major version
                    if (!(Integer.parseInt(versionCode[0]) == dongleFwVer.version[0]
                            && versionCode.length == 4)) {
                        continue;
                    }
                }

                FwVersion serverFwVer = new FwVersion();
                serverFwVer.sku = dongleFwVer.sku;
                serverFwVer.version[0] = Integer.parseInt(versionCode[0]);
                serverFwVer.version[1] = Integer.parseInt(versionCode[1]);
                // A fourth code is parsed but never stored. Two entries that differ only in that
                // code therefore compare equal, and the first one listed wins in
                // findLatestServerFwVersion.
                serverFwVer.version[2] = Integer.parseInt(versionCode[2]);
                serverFwVer.md5 = md5;
                Log.v(TAG, "listServerFwVersionBySKU: " + serverFwVer.toString());
                listServerFwVer.add(serverFwVer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                // The reader is still null if opening the file failed. The resulting
                // NullPointerException is caught just below.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return listServerFwVer;
    }
}
