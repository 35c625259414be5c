package tech.dalmevo.kit.ui.util;

import android.content.Context;

public class Utils {

    /**
     * Scales dp by the display density, e.g. 50dp is 150px at density 3.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
