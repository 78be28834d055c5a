/*
 * Picks a drawable for a weather condition, first by numeric condition group and then, for ids
 * outside the groups, by keywords in the condition text.
 */
package util;

import app.theme.look.at.the.bubbles.mildcontrast.R;

import java.util.Locale;

/**
 * Maps OpenWeatherMap conditions to the widget's weather icons.
 */
public class WeatherIcons {

    /** 按天气 id 分组选择图标，id 不在分组内时按天气描述选择 */
    public static int getIcon(String condition, int weatherId) {
        // The groups are 2xx thunderstorm, 3xx drizzle, 5xx rain, 6xx snow, 7xx fog, exactly 800
        // clear, and 801 to 899 clouds. Ids such as 0, 4xx or 900 and above fall through to the
        // text.
        if (weatherId >= 200 && weatherId < 300) {
            return R.drawable.weather_thunderstorm;
        } else if (weatherId >= 300 && weatherId < 400) {
            return R.drawable.weather_drizzle;
        } else if (weatherId >= 500 && weatherId < 600) {
            return R.drawable.weather_rain;
        } else if (weatherId >= 600 && weatherId < 700) {
            return R.drawable.weather_snow;
        } else if (weatherId >= 700 && weatherId < 800) {
            return R.drawable.weather_fog;
        } else if (weatherId == 800) {
            return R.drawable.weather_clear;
        } else if (weatherId > 800 && weatherId < 900) {
            return R.drawable.weather_clouds;
        }
        // The text is lower-cased with the root locale, so matching does not depend on the device
        // locale. Null matches nothing and ends as clouds.
        String text = condition == null ? "" : condition.toLowerCase(Locale.ROOT);
        // Earlier checks win, so "thunder with rain" gives thunderstorm and "rain and drizzle"
        // gives drizzle.
        if (text.contains("thunder")) {
            return R.drawable.weather_thunderstorm;
        } else if (text.contains("drizzle")) {
            return R.drawable.weather_drizzle;
        } else if (text.contains("rain")) {
            return R.drawable.weather_rain;
        } else if (text.contains("snow")) {
            return R.drawable.weather_snow;
        } else if (text.contains("fog") || text.contains("mist") || text.contains("haze")) {
            return R.drawable.weather_fog;
        } else if (text.contains("clear")) {
            return R.drawable.weather_clear;
        }
        return R.drawable.weather_clouds;
    }
}
