package com.mivorio.dev230101.app214428;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the host's part in tests: it runs the services that the code starts, as Android would,
 * records local broadcasts and serves HTTP on 127.0.0.1.
 */
final class AndroidHost {

    private AndroidHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each test has a new application; drops the LocalBroadcastManager (and its receivers) of an
     * earlier one.
     */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The last part of each action, in the order received.
     */
    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    static Intent last(List<Intent> intents, String name) {
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getAction().endsWith("." + name)) {
                return intents.get(i);
            }
        }
        fail("no " + name + " in " + names(intents));
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work that finishes on other threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    static Intent nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        return intent;
    }

    static Service create(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().get();
    }

    /**
     * Hands the intent to an IntentService's worker method.
     */
    static void handle(Service service, Intent intent) throws Exception {
        Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    /**
     * Creates the next service that the code started, hands it its intent and delivers what it
     * broadcast.
     */
    static Service runNext() throws Exception {
        Intent intent = nextStarted();
        Service service = create(intent);
        handle(service, intent);
        idle();
        return service;
    }

    static HttpServer serve(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Answers every request with the body; with a latch, it sends half of the body, then waits for
     * the latch before the rest.
     */
    static HttpHandler answer(final int code, final String contentType, final byte[] body, final CountDownLatch halfway) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = halfway != null ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (halfway != null) {
                    halfway.await();
                }
                out.write(body, half, body.length - half);
            } catch (Exception e) {
                // The client stopped reading
            }
        };
    }
}
