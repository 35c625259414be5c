package tech.dalmevo.kit.ui.util;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Whether the screen is on and the device interactive.
     */
    public static boolean isScreenOn(@NonNull Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
