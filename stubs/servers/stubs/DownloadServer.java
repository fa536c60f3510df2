// Stand-in for the vendor's download server (it can't be had here): serves the files of a
// folder by URL path on a free loopback port. The JVM's http.proxyHost/http.proxyPort point
// the vendor's host names at it, so the app's URLs stay as they are.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DownloadServer extends StandInServer {
    private final File mFolder;

    public DownloadServer(File folder) throws IOException {
        super(0);
        mFolder = folder;
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        awaitGo();
        File file = new File(mFolder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
