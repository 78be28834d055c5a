package util;

import android.content.res.Resources;

/**
 * Screen sizes read from the system display metrics, so they can be used in static initialisers
 * where no context is at hand.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
