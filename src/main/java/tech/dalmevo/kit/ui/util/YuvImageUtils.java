package tech.dalmevo.kit.ui.util;

import android.support.annotation.NonNull;

/**
 * Clockwise rotations of NV21 frames: a width x height Y plane followed by interleaved VU pairs at
 * half resolution. For 90 and 270 the result is height x width.
 */
public final class YuvImageUtils {

    private YuvImageUtils() {
    }

    @NonNull
    public static byte[] rotateYUV420Degree90(@NonNull byte[] data, int width, int height) {
        return rotate(data, width, height, 90);
    }

    @NonNull
    public static byte[] rotateYUV420Degree180(@NonNull byte[] data, int width, int height) {
        return rotate(data, width, height, 180);
    }

    @NonNull
    public static byte[] rotateYUV420Degree270(@NonNull byte[] data, int width, int height) {
        return rotate(data, width, height, 270);
    }

    private static byte[] rotate(byte[] data, int width, int height, int degrees) {
        final byte[] rotated = new byte[width * height * 3 / 2];
        rotatePlane(data, rotated, 0, width, height, 1, degrees);
        rotatePlane(data, rotated, width * height, width / 2, height / 2, 2, degrees);
        return rotated;
    }

    /**
     * Moves each pixel of pixelSize bytes of a width x height plane starting at offset to its
     * rotated place in out.
     */
    private static void rotatePlane(byte[] in, byte[] out, int offset, int width, int height, int pixelSize, int degrees) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int target;
                if (degrees == 90) {
                    target = x * height + height - 1 - y;
                } else if (degrees == 180) {
                    target = (height - 1 - y) * width + width - 1 - x;
                } else {
                    target = (width - 1 - x) * height + y;
                }
                System.arraycopy(in, offset + (y * width + x) * pixelSize, out, offset + target * pixelSize, pixelSize);
            }
        }
    }
}
