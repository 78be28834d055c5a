/*
 * Library listener for a current-weather fetch: a result is stored in WeatherManager and marks the
 * update as succeeded, an error marks it failed, and both cases redraw the widget.
 * ForecastCallback and CityCallback also route their errors here.
 */
package util;

import android.content.Context;

import app.theme.look.at.the.bubbles.mildcontrast.ClockWidgetProvider;

import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.exception.WeatherLibException;
import com.survivingwithandroid.weather.lib.model.CurrentWeather;

/**
 * Keeps the fetched current weather and redraws the widget with it. On an error the widget
 * shows the no-data text.
 */
public class CurrentWeatherCallback implements WeatherClient.WeatherEventListener {

    private final Context context;

    public CurrentWeatherCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onWeatherRetrieved(CurrentWeather weather) {
        WeatherManager.getInstance(context).setCurrentWeather(weather);
        // The weather and the state are both set before refreshWidget is called.
        ClockWidgetProvider.setState(ClockWidgetProvider.UpdateState.SUCESSED);
        ClockWidgetProvider.refreshWidget(context);
    }

    @Override
    public void onWeatherError(WeatherLibException e) {
        onConnectionError(e);
    }

    @Override
    public void onConnectionError(Throwable t) {
        // The last stored weather is left in place; only the state changes to failed before the
        // redraw.
        ClockWidgetProvider.setState(ClockWidgetProvider.UpdateState.FAILED);
        ClockWidgetProvider.refreshWidget(context);
    }
}
