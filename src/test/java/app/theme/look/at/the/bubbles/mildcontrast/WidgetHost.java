/*
 * Drives ClockWidgetProvider under Robolectric as a launcher would. A new host resets the
 * provider's static fields and the WeatherManager singleton, starts the shared weather server once
 * per JVM and routes plain HTTP to it through the proxy properties, and replaces the
 * AppWidgetManager's service with a proxy that captures each updateAppWidgetProvider call. send
 * and place deliver broadcasts and then call idle, which pumps the main looper, starts and stops
 * WidgetUpdateService as the app asks and drains the service's worker. Each captured update
 * becomes a Frame in frames, which last reads back.
 */
package app.theme.look.at.the.bubbles.mildcontrast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import owm.OpenWeatherMapServer;
import util.WeatherManager;

/**
 * Plays the launcher that hosts the widget: sends the provider its broadcasts, runs the service
 * it starts and records each face pushed, with the texts and bitmaps drawn for it. Weather
 * requests reach the OpenWeatherMap stand-in through the JVM's proxy settings.
 */
class WidgetHost {

    /**
     * One captured update: the RemoteViews pushed, the texts drawn on the provider's canvas since
     * the previous frame on that same canvas, and the widget bitmap's description at that moment.
     */
    static class Frame {
        RemoteViews views;
        List<String> texts = new ArrayList<>();
        String bitmaps;
    }

    /**
     * Static so that one server and its port serve every host in the JVM; the first host creates
     * it, and nothing here stops it.
     */
    static OpenWeatherMapServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * record is synchronized and this list is copy-on-write, so a reader iterating frames is not
     * disturbed by an update recorded at the same time.
     */
    final List<Frame> frames = new CopyOnWriteArrayList<>();
    ServiceController<WidgetUpdateService> service;
    /**
     * The canvas last read from the provider and how many of its drawn-text events have already
     * gone into a frame; record uses the pair so that each frame holds only new texts.
     */
    private Canvas canvas;
    private int textsSeen;

    WidgetHost() throws Exception {
        // The widget's state is static and outlives a test's application.
        ReflectionHelpers.setStaticField(ClockWidgetProvider.class, "state", ClockWidgetProvider.UpdateState.UNKOWN);
        ReflectionHelpers.setStaticField(ClockWidgetProvider.class, "lastLocation", "");
        ReflectionHelpers.setStaticField(ClockWidgetProvider.class, "clickIntentReady", false);
        ReflectionHelpers.setStaticField(ClockWidgetProvider.class, "widgetBitmap", null);
        ReflectionHelpers.setStaticField(ClockWidgetProvider.class, "widgetCanvas", null);
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);
        ClockWidgetProvider.batteryLevel = 0;
        if (server == null) {
            server = new OpenWeatherMapServer(0, Paths.get("stubs", "owm", "cities.tsv"));
        }
        // The server was created with port 0, so the OS chose a free port, and it is read back
        // here.
        useProxyPort(server.getPort());
        Class<?> type = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        // Every call on the interface returns null and is otherwise ignored; only
        // updateAppWidgetProvider is recorded, and its second argument is the RemoteViews.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app), "mService",
                Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        record((RemoteViews) args[1]);
                    }
                    return null;
                }));
    }

    static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Texts are taken from the canvas's shadow history starting at textsSeen, which restarts at 0
     * whenever the provider has swapped in a new static canvas. For example, with 5 texts in the
     * history and 3 already seen, the frame gets texts 3 and 4, and textsSeen becomes 5.
     * widgetCanvas and widgetBitmap must be non-null when an update is pushed.
     */
    private synchronized void record(RemoteViews views) {
        Canvas current = ReflectionHelpers.getStaticField(ClockWidgetProvider.class, "widgetCanvas");
        if (current != canvas) {
            canvas = current;
            textsSeen = 0;
        }
        ShadowCanvas shadow = Shadow.extract(canvas);
        Frame frame = new Frame();
        frame.views = views;
        for (; textsSeen < shadow.getTextHistoryCount(); textsSeen++) {
            frame.texts.add(shadow.getDrawnTextEvent(textsSeen).text);
        }
        Bitmap bitmap = ReflectionHelpers.getStaticField(ClockWidgetProvider.class, "widgetBitmap");
        // Robolectric keeps a bitmap's drawing history as its description, so frames can be
        // compared by text.
        frame.bitmaps = shadowOf(bitmap).getDescription();
        frames.add(frame);
    }

    /**
     * The intent names the provider explicitly and carries widget id 1. idle then runs before
     * returning, so the provider's reaction and any service it starts have finished.
     */
    void send(String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, ClockWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        idle();
    }

    /**
     * Adding a widget: ENABLED first, then UPDATE, and each is fully idled before the next.
     */
    void place() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    /** Runs the main thread, the services started or stopped and the service's worker. */
    void idle() {
        // Five rounds cover chains in which the main looper starts the service, the worker posts
        // back to the main thread, and so on; work still queued after the fifth round stays
        // pending.
        for (int round = 0; round < 5; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // One instance is created and reused for later start intents until a stop destroys
                // it, as Android keeps a single running service.
                if (service == null) {
                    service = Robolectric.buildService(WidgetUpdateService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 0);
            }
            // Only one stopped-service record is consumed per round.
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            if (service != null) {
                // Reads the service's private HandlerThread field named thread and runs its queued
                // tasks, so work posted to the worker has finished when the round ends.
                HandlerThread thread = ReflectionHelpers.getField(service.get(), "thread");
                shadowOf(thread.getLooper()).idle();
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when no update has been pushed yet.
     */
    Frame last() {
        return frames.get(frames.size() - 1);
    }
}
