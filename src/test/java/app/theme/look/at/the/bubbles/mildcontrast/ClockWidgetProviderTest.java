/*
 * Robolectric tests that place the widget through WidgetHost and check the faces it pushes. They
 * cover the background, time and date patterns under the 12/24-hour setting and the Chinese
 * locale, one redraw per time broadcast, the battery text, the targets of the tap areas, and what
 * removing the last widget releases. Each test gets a new host, and the default locale is restored
 * afterwards.
 */
package app.theme.look.at.the.bubbles.mildcontrast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetProviderTest {

    /**
     * Saved before any test changes it, so tearDown can restore it for the tests that follow.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Taken before the face is drawn, so together with the current time it covers the minute the
     * face may show.
     */
    private final Date start = new Date();
    private WidgetHost host;

    @Before
    public void setUp() throws Exception {
        host = new WidgetHost();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Whether the last face shows the time in this pattern, at the start or now, should a minute turn. */
    private boolean shows(String pattern) {
        // SimpleDateFormat without a locale uses the default one, so after Locale.setDefault the
        // expected text is in that locale too.
        return host.last().texts.contains(new SimpleDateFormat(pattern).format(start))
                || host.last().texts.contains(new SimpleDateFormat(pattern).format(new Date()));
    }

    private void setHourFormat(String format) {
        // Writes the system 12/24-hour setting; "24" or "12" decides the clock style of the next
        // face.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, format);
    }

    @Test
    public void placingTheWidgetPushesOneFaceWithBackgroundTimeAndDate() {
        setHourFormat("24");
        host.place();
        assertTrue(host.service != null);
        assertTrue(host.last().bitmaps.contains("drawable/widget_bg_1"));
        assertTrue(shows("HH") && shows("mm") && shows("EEE") && shows("MMM") && shows("yyyy"));
    }

    @Test
    public void clockFollowsTheHourSettingAndTheChineseLocale() {
        setHourFormat("24");
        host.place();
        // With the 24-hour setting the face has no AM/PM marker.
        assertFalse(shows("a"));

        setHourFormat("12");
        // An update broadcast makes the widget draw a new face with the changed setting.
        host.send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertTrue(shows("hh") && shows("a"));

        Locale.setDefault(Locale.CHINA);
        host.send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // In the Chinese locale the month shows as a number followed by 月, and the weekday is
        // spelled in full.
        assertTrue(shows("MM月") && shows("EEEE"));
    }

    @Test
    public void serviceRedrawsOnMinuteTicksAndTimeChanges() {
        host.place();
        for (String action : new String[]{Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            // Each broadcast must push exactly one face, counted against the frames that were
            // pushed before it.
            int pushed = host.frames.size();
            host.app.sendBroadcast(new Intent(action));
            host.idle();
            assertEquals(action, pushed + 1, host.frames.size());
        }
    }

    private void setBattery(int level) {
        // With scale 100 the level is already the percentage: 57 * 100 / 100 = 57, shown as "57%".
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        host.idle();
    }

    @Test
    public void batteryLevelReachesTheFaceAndZeroDrawsNothing() {
        host.place();
        setBattery(57);
        assertTrue(host.last().texts.contains("57%"));
        setBattery(0);
        // A level of 0 leaves no percent sign anywhere in the face's texts.
        assertFalse(host.last().texts.toString().contains("%"));
    }

    /** Taps an area of the last face and returns the activity that this started, if any. */
    private Intent tap(int area) {
        // The face's views are inflated into a throwaway parent, so the area's click runs its
        // pending intent.
        host.last().views.apply(host.app, new FrameLayout(host.app)).findViewById(area).performClick();
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void clockAreasOpenTheClockAppAndTheWeatherAreaTheWeatherScreen() throws Exception {
        host.place();
        // With no activity for the show-alarms intent the clock area gets no intent, so a tap
        // starts nothing.
        assertNull(tap(R.id.widget_clock));
        assertEquals(WeatherActivity.class.getName(), tap(R.id.widget_weather).getComponent().getClassName());

        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "com.android.deskclock";
        clock.activityInfo.name = "DeskClock";
        // Registering an activity makes the intent resolvable, and a new host is then placed so
        // the face is built with the clock intent.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), clock);
        host = new WidgetHost();
        host.place();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(R.id.widget_clock).getAction());
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(R.id.widget_clock1).getAction());
    }

    @Test
    public void removingTheLastWidgetFreesTheBitmapAndStopsServiceAndRefresh() {
        host.place();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // Placing the widget schedules exactly one alarm, the periodic weather refresh.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ImageView face = host.last().views.apply(host.app, new FrameLayout(host.app)).findViewById(R.id.widget);
        Bitmap bitmap = ((BitmapDrawable) face.getDrawable()).getBitmap();

        host.send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // Disabling must recycle the face bitmap, stop the service and cancel the alarm.
        assertTrue(bitmap.isRecycled());
        assertNull(host.service);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
