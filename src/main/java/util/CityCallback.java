package util;

import android.content.Context;

import app.theme.look.at.the.bubbles.mildcontrast.ClockWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.City;

import java.util.List;

/**
 * Receives the cities found near the device's location and fetches the weather of the first.
 * No city, or an error, is handled as a failed weather fetch.
 */
public class CityCallback implements WeatherClient.CityEventListener {

    private final Context context;

    public CityCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onCityListRetrieved(List<City> cities) {
        if (cities.isEmpty()) {
            onConnectionError(null);
            return;
        }
        ClockWidgetProvider.refreshWeatherForLocation(context, cities.get(0).getId());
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
