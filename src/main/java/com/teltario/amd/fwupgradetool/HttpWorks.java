/*
 * Carries out the tool's HTTP exchanges. Two POSTs go to CGI scripts on the dongle at a given IP:
 * one reads its firmware version and one uploads a firmware image as multipart form data. Two GETs
 * save a fixed index text file and a named firmware binary into the folder from
 * Utils.getDownloadFileFolder. Each method builds its own client or connection and keeps no
 * fields, so the calls share no state and can run in any order. Failures are printed and turned
 * into a null or unknown result rather than thrown.
 */
package com.teltario.amd.fwupgradetool;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpWorks {
    private static final String TAG = "HttpWorks";

    /** Get the version of the dongle
     *
     *  Usage: use this call when P2P group is formed and IP is known.
     *
     * @param context Context
     * @param dongleIp IP of the dongle
     * @return FwVersion the version of the dongle
     */
    public static FwVersion httpPostGetVersion(Context context, String dongleIp) {
        // we're returning a FwVersion class
        FwVersion fwVersion = null;

        // A fresh client is used for each call; the POST carries no body, and the script's whole
        // reply text is handed to FwVersion.parseDongleVersion.
        HttpClient dongle_client = new DefaultHttpClient();
        HttpPost dongle_postRequest = new HttpPost("http://" + dongleIp + "/cgi-bin/get-version.sh");

        try {

            HttpResponse response = dongle_client.execute(dongle_postRequest);

            HttpEntity entity = response.getEntity();

            // post result
            InputStream content = entity.getContent();

            // The reply is read 128 chars at a time until read returns -1, so any length is
            // appended piecewise; for example, 300 chars arrive as 128, 128 and 44.
            char[] buffer = new char[128];
            StringBuilder out = new StringBuilder();

            // InputStream to String
            Reader in = new InputStreamReader(content, "UTF-8");
            try {
                for (;;) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            } finally {
                // Parsing sits in finally, so the version is built from whatever was read even if
                // a read throws partway; that exception still reaches the catches below, and
                // fwVersion keeps the parsed value.
                in.close();
                // we have the response now
                if (out.toString() != null) {
                    // get the FwVersion class generated, and return it
                    fwVersion = FwVersion.parseDongleVersion(out.toString());
                    Log.v(TAG, "out.toString(): " + out.toString());
                }
            }

        } catch (ClientProtocolException e) {
            // On a protocol or I/O failure, Utils.deleteAllFiles is called and the method returns
            // null unless parsing already ran in the finally block.
            Utils.deleteAllFiles(context);
            e.printStackTrace();
        } catch (IOException e) {
            Utils.deleteAllFiles(context);
            e.printStackTrace();
        }

        return fwVersion;
    }

    /** Upload AMD firmware
     *
     * @param context Context
     * @param dongleIp IP of the dongle
     * @param fwBinaryFile AMD firmware binary file
     * @return 0 on success, 1 on failure, 2 for an unrecognized response
     */
    public static int httpPostUpload(Context context, String dongleIp, File fwBinaryFile) {

        HttpClient dongle_client = new DefaultHttpClient();
        // The query string is fixed: the reset key is sent twice, with values factory and auto,
        // plus fail=reset.
        HttpPost dongle_postRequest = new HttpPost("http://" + dongleIp + "/cgi-bin/upload.sh?reset=factory&reset=auto&fail=reset");

        // Stays unknown unless the reply text contains one of the two markers checked below.
        int uploadResult = Constants.FW_UPGRADE_RESULT_UNKNOWN;

        // Declared outside the try so that whatever was read before a failure is still classified;
        // an empty builder gives the unknown result.
        StringBuilder out = new StringBuilder();
        try {

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // AMD firmware
            Log.v(TAG, "fwBinaryFile: " + fwBinaryFile.getAbsolutePath() + ", exists=" + fwBinaryFile.exists());
            // If the file is missing, the request is still sent, with an empty multipart body.
            if (fwBinaryFile.exists()) {
                entity.addPart("NewImage", new FileBody(fwBinaryFile));
                Log.d(TAG, "AMD fw src exists.");
            }
            dongle_postRequest.setEntity(entity);

            // send the POST request to dongle
            HttpResponse response = dongle_client.execute(dongle_postRequest);

            HttpEntity result = response.getEntity();

            // post result
            InputStream content = result.getContent();

            char[] buffer = new char[128];
            // InputStream to String
            Reader in = new InputStreamReader(content, "UTF-8");
            try {
                for (;;) {
                    int rsz = in.read(buffer, 0, buffer.length);
                    if (rsz < 0)
                        break;
                    out.append(buffer, 0, rsz);
                }
            } finally {
                in.close();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Classification is by plain substring matches on the returned text.
        String uploadResponse = out.toString();

        // When Log.DEBUG is set, the raw reply is written to the private app file
        // AMDFUS_upload_response, replacing any earlier copy.
        if (Log.DEBUG) {
            // Write uploadResponse to a file for debug
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput("AMDFUS_upload_response", Context.MODE_PRIVATE);
                fos.write(uploadResponse.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Success response
        if (uploadResponse.contains("innerHTML=\"SUCCESS\"")) {
            // FAILED is only looked for when SUCCESS is absent, so a reply containing both markers
            // counts as success.
            uploadResult = Constants.FW_UPGRADE_RESULT_SUCCESS;

        // Fail response
        } else if (uploadResponse.contains("innerHTML=\"FAILED\"")) {
            uploadResult = Constants.FW_UPGRADE_RESULT_FAIL;
        }

        return uploadResult;
    }

    /** Download index file(TXT) from Asus Server through Internet
     *
     * @param context Context
     */
    public static void httpGetIndexFileFromAsusServer(Context context) {
        URL url = null;
        HttpURLConnection connection = null;
        File file = null;
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;

        try {
            // The URL is fixed in Constants; the only result is index.txt in the download folder,
            // and nothing is returned to the caller.
            url = new URL(Constants.INDEX_FILE_DOWNLOAD_PATH);

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // get location to store the index file
            file = new File(Utils.getDownloadFileFolder(context), "index.txt");
            // Opening the stream truncates any earlier index.txt, so a failed download leaves an
            // empty or partial file.
            fileOutput = new FileOutputStream(file);

            // The body is read through url.openStream in 1 KB chunks and written as raw bytes.
            inputStream = new BufferedInputStream(url.openStream());

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If an earlier step failed before these streams were opened, the
                // NullPointerException from close is caught and printed.
                fileOutput.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /** Download firmware file(BIN) from Asus Server through Internet
     *
     * @param context Context
     * @param fileName Firmware file name
     * @param notificationCenter NotificationCenter showing the download progress
     * @return File object of downloaded firmware file
     */
    public static File httpGetFwFileFromAsusServer(Context context, String fileName,
                                                   NotificationCenter notificationCenter) {

        // The same fileName names both the local file in the download folder and the path under
        // the server's firmware folder.
        File file = new File(Utils.getDownloadFileFolder(context), fileName);
        URL url = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;

        int progress = 0;
        int lastProgress = 0;

        try {
            // The local file is created, and any existing copy truncated, before the URL is even
            // built.
            fileOutput = new FileOutputStream(file);

            url = new URL(Constants.FW_DOWNLOAD_FOLDER_PATH + fileName);

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");

            // To handle "user-cancel-my-process" situation
            if (Thread.currentThread().isInterrupted()) {
                // Cancellation is checked once before connecting and again after each chunk; it
                // depends on the caller interrupting this thread, and the thrown exception lands
                // in the generic catch, which returns null.
                throw new Exception("Fw download cancelled");
            }

            connection.connect();

            inputStream = new BufferedInputStream(url.openStream());

            // The total size comes from the Content-Length header and is used only for the
            // percentage.
            int realContentLength = connection.getContentLength();
            int downloadTotal = 0;
            Log.v(TAG, "getContentLength() = " + realContentLength);

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);

                downloadTotal += bufferLength;

                // The product is computed in long so that downloadTotal*100 cannot overflow int.
                // Below 100 it is raised by one, so 1024 of 200000 bytes shows 1 instead of 0,
                // 199000 shows 100, and the full 200000 stays at 100.
                progress = (int) ((long) downloadTotal * 100 / realContentLength);
                if (progress < 100) {
                    progress += 1;
                }

                // Update progress notification in notification bar
                if (progress > lastProgress) {
                    // The notification is updated only when the percentage rises, so there are at
                    // most about 100 updates however many chunks arrive.
                    lastProgress = progress;
                    notificationCenter.updateFwDownloadingNotification(progress);
                }

                // To handle "user-cancel-my-process" situation
                if (Thread.currentThread().isInterrupted()) {
                    throw new Exception("Fw download cancelled");
                }
            }

            Log.v(TAG, "Finish: " + file.getName());

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Every failure path returns null, but a partly written file stays on disk.
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            try {
                fileOutput.close();
            } catch (Exception e) {
                // ignore
            }
        }

        return file;
    }

}
