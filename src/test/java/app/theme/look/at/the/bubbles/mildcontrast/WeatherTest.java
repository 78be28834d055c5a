/*
 * Robolectric tests of weather fetched from the server that WidgetHost uses. They cover the
 * chosen-location path, the device-location path, the no-provider and error states with recovery
 * by the periodic alarm, the weather screen's text and saving, and the icon rules. Settings are
 * written through WeatherSettings before the widget is placed, and each face's last text is read
 * as the weather area.
 */
package app.theme.look.at.the.bubbles.mildcontrast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import util.WeatherIcons;
import util.WeatherSettings;

/** Weather from the OpenWeatherMap stand-in, on the face and on the weather screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    // London: light rain at 12 °C, 53.6 °F; Paris: broken clouds at 59 °F; Berlin: clear at 20 °C.
    private static final String LONDON = "2643743";

    private WidgetHost host;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        host = new WidgetHost();
        locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void choose(String locationId, String unit) {
        // Both settings are written straight to the system settings, as the weather screen saves
        // them.
        WeatherSettings.setLocationId(host.app.getContentResolver(), locationId);
        WeatherSettings.setTempUnit(host.app.getContentResolver(), unit);
    }

    /** The weather area's text, drawn last on a face: the temperature or the state. */
    private static String weather(WidgetHost.Frame face) {
        // Relies on the weather text being the last text drawn on a face.
        return face.texts.get(face.texts.size() - 1);
    }

    @Test
    public void chosenLocationShowsItsIconAndTemperatureInTheChosenUnit() {
        choose(LONDON, "C");
        host.place();
        // The fetched 53.6 °F is cut to 53 and converted: round((53 - 32) * 5 / 9f) = round(11.67)
        // = 12, giving "12°C".
        assertEquals("12°C", weather(host.last()));
        assertTrue(host.last().bitmaps.contains("drawable/weather_rain"));

        choose(LONDON, "F");
        host.send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // In Fahrenheit the same value is only cut to 53, giving "53°F".
        assertEquals("53°F", weather(host.last()));
    }

    @Test
    public void withoutChosenLocationTheDeviceLocationFindsTheCity() {
        // Every provider gets the same location, since the provider the widget picks depends on
        // the library's default criteria.
        for (String provider : locations.getAllProviders()) {
            Location near = new Location(provider);
            near.setLatitude(48.9);
            near.setLongitude(2.4);
            near.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(near);
        }
        host.place();
        // The city found from the location has its weather fetched: 59 °F with the clouds icon.
        assertEquals("59°F", weather(host.last()));
        assertTrue(host.last().bitmaps.contains("drawable/weather_clouds"));
    }

    @Test
    public void withoutAnyLocationProviderTheFaceSaysSo() {
        for (String provider : locations.getAllProviders()) {
            // With every provider disabled, getBestProvider for enabled providers finds none, so
            // the face reports no location.
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        host.place();
        assertEquals("No location", weather(host.last()));
    }

    @Test
    public void loadingThenNoDataOnErrorsUntilThePeriodicRefreshFetchesAgain() throws Exception {
        // Location id "1" returns no weather, so the first face shows the loading text and the
        // last shows the no-data text.
        choose("1", "F");
        host.place();
        assertEquals("Loading…", weather(host.frames.get(0)));
        assertEquals("No weather data", weather(host.last()));

        choose(LONDON, "F");
        // The socket is closed at once, so nothing listens on that port and requests sent through
        // it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            WidgetHost.useProxyPort(closed.getLocalPort());
        }
        host.send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("No weather data", weather(host.last()));

        // Pointing back to the server and firing the scheduled alarm's intent starts the service
        // with the refresh action, which forces a fetch; idle lets it run.
        WidgetHost.useProxyPort(WidgetHost.server.getPort());
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.idle();
        assertEquals("53°F", weather(host.last()));
    }

    /** Saves the city as typed, then waits for the search that runs off the main thread. */
    private void save(WeatherActivity screen, String city, BooleanSupplier done) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.city)).setText(city);
        screen.findViewById(R.id.save).performClick();
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper so that posts
        // from the search thread run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        host.idle();
    }

    private String locationId() {
        return WeatherSettings.getLocationId(host.app.getContentResolver());
    }

    @Test
    public void screenShowsWeatherAndForecastAndSavesCityAndUnit() throws Exception {
        choose(LONDON, "F");
        host.place();
        WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        TextView shown = screen.findViewById(R.id.weather);
        String[] lines = shown.getText().toString().split("\n");
        // One current-weather line plus three forecast days.
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].startsWith("London: Rain, 53°F"));
        assertTrue(lines[3], lines[3].endsWith("Clear, 41°F / 51°F"));

        save(screen, "Atlantis", () -> shown.getText().toString().equals("City not found"));
        assertEquals("City not found", shown.getText().toString());
        // An unknown city leaves the stored location as it was.
        assertEquals(LONDON, locationId());

        ((RadioButton) screen.findViewById(R.id.unit_c)).setChecked(true);
        // The wait ends once a service start is queued, which the search callback does after it
        // stores the city.
        save(screen, "Berlin", () -> shadowOf(host.app).peekNextStartedService() != null);
        assertEquals("2950159", locationId());
        // Celsius was checked before this save, so the new city's weather shows in °C.
        assertEquals("20°C", weather(host.last()));
        assertTrue(host.last().bitmaps.contains("drawable/weather_clear"));

        // An empty city is handled without a search, so there is nothing to wait for, and the
        // location is cleared to "".
        save(screen, "", () -> true);
        assertEquals("", locationId());
    }

    @Test
    public void iconsFollowTheConditionGroupsThenTheConditionText() {
        assertEquals(R.drawable.weather_thunderstorm, WeatherIcons.getIcon("Thunderstorm", 211));
        assertEquals(R.drawable.weather_drizzle, WeatherIcons.getIcon("Drizzle", 300));
        // 599 and 600 check the edge between the rain and snow groups.
        assertEquals(R.drawable.weather_rain, WeatherIcons.getIcon("Rain", 599));
        assertEquals(R.drawable.weather_snow, WeatherIcons.getIcon("Snow", 600));
        assertEquals(R.drawable.weather_fog, WeatherIcons.getIcon("Mist", 701));
        assertEquals(R.drawable.weather_clear, WeatherIcons.getIcon("Clear", 800));
        assertEquals(R.drawable.weather_clouds, WeatherIcons.getIcon("Clouds", 804));
        // Id 0 is outside every group, so the text decides: "light snow" contains "snow".
        assertEquals(R.drawable.weather_snow, WeatherIcons.getIcon("Light snow", 0));
        // Null text matches no keyword and falls back to clouds.
        assertEquals(R.drawable.weather_clouds, WeatherIcons.getIcon(null, 0));
    }
}
