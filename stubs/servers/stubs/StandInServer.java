// Base of the stand-in servers in stubs/: an HTTP server on loopback whose answers can be held
// back, as over a slow link, while the start makes something happen in the meantime.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

abstract class StandInServer {
    final HttpServer mServer;
    private volatile CountDownLatch mHold = new CountDownLatch(0);

    StandInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    /** Holds the answers back until go(). */
    public void hold() {
        mHold = new CountDownLatch(1);
    }

    public void go() {
        mHold.countDown();
    }

    public void stop() {
        mServer.stop(0);
    }

    void awaitGo() {
        try {
            mHold.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
