/*
 * Stores a fetched forecast in WeatherManager for the weather screen; a result does not redraw the
 * widget. Errors go to a new CurrentWeatherCallback, so a failed forecast marks the update failed
 * and redraws, just as a failed current-weather fetch does.
 */
package util;

import android.content.Context;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.WeatherForecast;

/**
 * Keeps the fetched forecast for the weather screen. Errors are handled as for the current
 * weather.
 */
public class ForecastCallback implements WeatherClient.ForecastWeatherEventListener {

    private final Context context;

    public ForecastCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(WeatherForecast forecast) {
        // Replaces the stored forecast, which is read the next time the weather screen draws its
        // text.
        WeatherManager.getInstance(context).setForecast(forecast);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        new CurrentWeatherCallback(context).onConnectionError(e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        new CurrentWeatherCallback(context).onConnectionError(t);
    }
}
