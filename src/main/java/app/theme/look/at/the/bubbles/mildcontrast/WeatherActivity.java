/*
 * Shows the stored current weather and forecast as text, and lets the user set the temperature
 * unit and the location city, both written to the system settings through WeatherSettings.
 * onCreate fills the form from the settings and the stored weather, then draws the text. save
 * writes the unit, then either clears the location or searches the typed city on a new thread and
 * stores the first match. After each change it starts WidgetUpdateService, and it redraws its own
 * text from whatever WeatherManager holds.
 */
package app.theme.look.at.the.bubbles.mildcontrast;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.DayForecast;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

import util.WeatherManager;
import util.WeatherSettings;

import java.util.List;

/**
 * The weather screen, opened from the widget's weather area: shows the fetched weather and
 * forecast, and sets the weather location and the temperature unit.
 */
public class WeatherActivity extends Activity {

    private EditText cityText;
    private RadioButton celsiusButton;
    private TextView weatherText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        cityText = findViewById(R.id.city);
        celsiusButton = findViewById(R.id.unit_c);
        weatherText = findViewById(R.id.weather);

        // An unset unit reads as "F", so the Fahrenheit button stays checked until Celsius has
        // been saved.
        boolean celsius = "C".equals(WeatherSettings.getTempUnit(getContentResolver()));
        ((RadioButton) findViewById(celsius ? R.id.unit_c : R.id.unit_f)).setChecked(true);
        // A chosen location shows its city, so that saving only the unit keeps it.
        CurrentWeather weather = WeatherManager.getInstance(this).getCurrentWeather();
        if (weather != null && !TextUtils.isEmpty(WeatherSettings.getLocationId(getContentResolver()))) {
            cityText.setText(weather.weather.location.getCity());
        }
        findViewById(R.id.save).setOnClickListener(v -> save());
        showWeather();
    }

    /** 显示当前天气和预报 */
    private void showWeather() {
        // Both values come from WeatherManager's last fetch and nothing is fetched here, so the
        // text is only as new as the last fetch.
        CurrentWeather weather = WeatherManager.getInstance(this).getCurrentWeather();
        WeatherForecast forecast = WeatherManager.getInstance(this).getForecast();
        // Without current weather only the no-data text shows, even when a forecast is stored.
        if (weather == null) {
            weatherText.setText(R.string.weather_no_data_1);
            return;
        }
        String text = weather.weather.location.getCity() + ": " + weather.weather.currentCondition.getCondition()
                + ", " + formatTemp(weather.weather.temperature.getTemp());
        if (forecast != null) {
            // Each forecast day adds one line after the current-weather line, so three days give
            // four lines in all.
            for (DayForecast day : forecast.getForecast()) {
                text += "\n" + day.getStringDate() + ": " + day.weather.currentCondition.getCondition()
                        + ", " + formatTemp(day.forecastTemp.min) + " / " + formatTemp(day.forecastTemp.max);
            }
        }
        weatherText.setText(text);
    }

    /**
     * Stored temperatures are in °F, and the unit is read from the settings on each call. For
     * example, 53.6 is cut to 53 by the int cast and prints as "53°F", or in Celsius becomes
     * round(21 * 5 / 9f) = round(11.67) = 12, printed "12°C".
     */
    private String formatTemp(float temp) {
        String unit = WeatherSettings.getTempUnit(getContentResolver());
        return WeatherSettings.convertTemp((int) temp, unit.equals("C")) + "°" + unit;
    }

    /** 保存单位和位置；位置为空时改用设备位置 */
    private void save() {
        WeatherSettings.setTempUnit(getContentResolver(), celsiusButton.isChecked() ? "C" : "F");
        // Surrounding spaces are trimmed, so a field holding only blanks counts as empty.
        final String city = cityText.getText().toString().trim();
        // An empty city needs no search, so the location is cleared and the widget and text are
        // redrawn right away on this thread.
        if (TextUtils.isEmpty(city)) {
            WeatherSettings.setLocationId(getContentResolver(), "");
            WidgetUpdateService.refresh(this);
            showWeather();
            return;
        }
        final WeatherClient client = WeatherManager.getInstance(this).getClient();
        // The client is null when the weather library could not be built. Then only the no-data
        // text is shown and the location is left as it was, though the unit has already been
        // saved.
        if (client == null) {
            weatherText.setText(R.string.weather_no_data_1);
            return;
        }
        // The weather library searches in the caller's thread, so the search runs off the main thread.
        new Thread(() -> client.searchCity(city, new WeatherClient.CityEventListener() {
            @Override
            public void onCityListRetrieved(List<City> cities) {
                // An unknown city leaves the stored location unchanged and only reports that the
                // city was not found.
                if (cities.isEmpty()) {
                    runOnUiThread(() -> weatherText.setText(R.string.city_not_found));
                    return;
                }
                // Only the first match is kept. Storing it and starting the service run on the
                // search thread, while the text change is posted to the UI thread.
                WeatherSettings.setLocationId(getContentResolver(), cities.get(0).getId());
                WidgetUpdateService.refresh(WeatherActivity.this);
                runOnUiThread(() -> showWeather());
            }

            @Override
            public void onWeatherError(WeatherLibException e) {
                // Library errors and connection errors both end with the no-data text.
                onConnectionError(e);
            }

            @Override
            public void onConnectionError(Throwable t) {
                runOnUiThread(() -> weatherText.setText(R.string.weather_no_data_1));
            }
        })).start();
    }
}
