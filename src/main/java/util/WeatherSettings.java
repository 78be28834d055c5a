package util;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.survivingwithandroid.weather.lib.WeatherClient;

/**
 * The weather location and temperature unit, kept in the system settings, and the rules that
 * go with them.
 */
public class WeatherSettings {

    private static final String KEY_LOCATION_ID = "weather_location_id";
    private static final String KEY_TEMP_UNIT = "weather_temp_unit";

    /** 选定位置的城市 id，未选定时为 null 或空 */
    public static String getLocationId(ContentResolver resolver) {
        return Settings.System.getString(resolver, KEY_LOCATION_ID);
    }

    public static void setLocationId(ContentResolver resolver, String locationId) {
        Settings.System.putString(resolver, KEY_LOCATION_ID, locationId);
    }

    /** 温度单位 "C" 或 "F"，未设置时为 "F" */
    public static String getTempUnit(ContentResolver resolver) {
        String unit = Settings.System.getString(resolver, KEY_TEMP_UNIT);
        return unit == null ? "F" : unit;
    }

    public static void setTempUnit(ContentResolver resolver, String unit) {
        Settings.System.putString(resolver, KEY_TEMP_UNIT, unit);
    }

    /**
     * The best enabled location provider for the weather library's default criteria, the same
     * ones that searchCityByLocation uses; null when there is none.
     */
    public static String getLocationProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.getBestProvider(WeatherClient.createDefaultCriteria(), true);
    }

    /**
     * Weather is fetched in imperial units, so the value is in °F: it is turned into °C when
     * asked and kept otherwise.
     */
    public static int convertTemp(int temp, boolean toCelsius) {
        return toCelsius ? Math.round((temp - 32) * 5 / 9f) : temp;
    }
}
