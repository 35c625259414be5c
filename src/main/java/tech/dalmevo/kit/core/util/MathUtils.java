package tech.dalmevo.kit.core.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Returns value limited to the range min..max.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
