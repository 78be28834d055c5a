package app.theme.look.at.the.bubbles.mildcontrast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Keeps the widget current while it lives: redraws it on each minute tick and on time or
 * time-zone changes, and hands battery changes on. All drawing runs on a worker thread of its
 * own, since the weather library does its HTTP in the caller's thread.
 */
public class WidgetUpdateService extends Service {

    public static final String ACTION_REFRESH_WEATHER = "app.theme.look.at.the.bubbles.mildcontrast.REFRESH_WEATHER";

    private HandlerThread thread;
    private Handler handler;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                        / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                handler.post(() -> ClockWidgetProvider.refreshBattery(WidgetUpdateService.this, level));
            } else {
                handler.post(() -> ClockWidgetProvider.refreshWidget(WidgetUpdateService.this));
            }
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, WidgetUpdateService.class));
    }

    // Every start command redraws the widget.
    public static void refresh(Context context) {
        start(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WidgetUpdateService");
        thread.start();
        handler = new Handler(thread.getLooper());
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();
        handler.post(() -> {
            if (ACTION_REFRESH_WEATHER.equals(action)) {
                // The periodic weather refresh forces a fetch.
                ClockWidgetProvider.refreshWithBattery(this, true, ClockWidgetProvider.batteryLevel);
            } else {
                ClockWidgetProvider.refreshWidget(this);
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
