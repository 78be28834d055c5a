package app.theme.weather.pref;

/**
 * The weather location that the user chose, as the weather request takes it: "" for none.
 */
public class WeatherLocationPreference {

    public static String getLocation(String locationId) {
        return locationId == null ? "" : locationId;
    }
}
