package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part in the tests: running the main looper while the app's worker threads go on,
 * receiving its local broadcasts, running the services it starts, and serving what it downloads.
 */
final class Host {

    private Host() {
    }

    /** Collects the local broadcasts of the actions given, as a screen's receiver would. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without this category, broadcasts sent with the default category would not match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about 5 s. Each round idles the main looper so
     * posts from worker threads get delivered. The final assert fails the test if the condition
     * never held.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    static void await(final List<Intent> received, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.size() >= count;
            }
        });
        // Exactly the count is expected, so an extra broadcast fails the test.
        assertEquals(count, received.size());
    }

    /**
     * Runs the next service of the class that the app starts, past those the test does not
     * follow.
     */
    static <T extends Service> T runStarted(Class<T> service) throws Exception {
        // Started services of other classes are taken off the queue and dropped. An empty queue is
        // polled for up to about 5 s.
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (next.getComponent().getClassName().equals(service.getName())) {
                // Flags 0 and start id 1, as for a first start.
                return Robolectric.buildService(service, next).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(service.getName() + " was not started");
    }

    /** A server on loopback, as a track's host. */
    static HttpServer serve() throws IOException {
        // Port 0 takes a free port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    /** Serves the body with the type given at the path, and gives its URL. */
    static String host(HttpServer server, String path, final String type, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The body length is known, so the response is sent with a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
