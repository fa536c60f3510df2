// Stand-in for the AirCast dongle (a device, not rebuilt here): the two CGI scripts of its
// web server that the app calls, on 127.0.0.1 port 80 as HttpWorks builds their URLs.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Dongle extends StandInServer {
    private final String mFirmwareVersion;
    private volatile byte[] mReceivedImage;

    /** @param firmwareVersion what get-version.sh reports: SKU_a.b.c_x.y.z_build */
    public Dongle(String firmwareVersion) throws IOException {
        super(80);
        mFirmwareVersion = firmwareVersion;
        mServer.createContext("/cgi-bin/get-version.sh", this::getVersion);
        mServer.createContext("/cgi-bin/upload.sh", this::upload);
        mServer.start();
    }

    /** The NewImage file of the last upload, or null when none came. */
    public byte[] receivedImage() {
        return mReceivedImage;
    }

    private void getVersion(HttpExchange exchange) throws IOException {
        answer(exchange, "Firmware Version: " + mFirmwareVersion + "\nHardware Version: 1.0\n");
    }

    private void upload(HttpExchange exchange) throws IOException {
        awaitGo();
        byte[] image = null;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            String boundary = contentType.split("boundary=")[1].split(";")[0];
            MultipartStream parts = new MultipartStream(exchange.getRequestBody(),
                    boundary.getBytes(StandardCharsets.US_ASCII), 4096, null);
            for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
                String headers = parts.readHeaders();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                parts.readBodyData(data);
                if (headers.contains("name=\"NewImage\"")) {
                    image = data.toByteArray();
                }
            }
        } catch (RuntimeException | IOException e) {
            image = null;
        }
        mReceivedImage = image;
        String status = image != null && image.length > 0 ? "SUCCESS" : "FAILED";
        answer(exchange, "<html><body><div id=\"status\"></div><script>"
                + "document.getElementById(\"status\").innerHTML=\"" + status + "\";"
                + "</script></body></html>\n");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
