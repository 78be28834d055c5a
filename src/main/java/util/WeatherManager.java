/*
 * Holds one weather client built for OpenWeatherMap with the standard HTTP client, along with its
 * config and the last current weather and forecast. The fetch callbacks write results here, and
 * the widget and weather screen read them. These results are therefore shared across threads
 * through this object.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.StandardHttpClient;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapProviderType;

/**
 * One per process: the weather client with its config, and the last current weather and
 * forecast that were fetched.
 */
public class WeatherManager {

    /**
     * Created lazily by getInstance. The client is attached to the application context, not to an
     * activity that was passed in.
     */
    private static WeatherManager instance;

    private final WeatherConfig config = new WeatherConfig();
    private WeatherClient client;
    /**
     * Volatile because fetch callbacks write these fields on worker threads while the UI thread
     * reads them.
     */
    private volatile CurrentWeather currentWeather;
    private volatile WeatherForecast forecast;

    private WeatherManager(Context context) {
        try {
            client = new WeatherClient.ClientBuilder().attach(context)
                    .httpClient(StandardHttpClient.class)
                    .provider(new OpenweathermapProviderType())
                    .config(config)
                    .build();
        } catch (WeatherProviderInstantiationException e) {
            // refreshWeather checks for a missing client.
            client = null;
        }
    }

    /**
     * Synchronized so that two threads asking first at the same time cannot build two clients.
     */
    public static synchronized WeatherManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the same config object that was given to the client builder.
     */
    public WeatherConfig getConfig() {
        return config;
    }

    public WeatherClient getClient() {
        // Null when the provider could not be built, so callers must check it before use.
        return client;
    }

    public CurrentWeather getCurrentWeather() {
        return currentWeather;
    }

    public void setCurrentWeather(CurrentWeather currentWeather) {
        this.currentWeather = currentWeather;
    }

    public WeatherForecast getForecast() {
        return forecast;
    }

    public void setForecast(WeatherForecast forecast) {
        this.forecast = forecast;
    }
}
