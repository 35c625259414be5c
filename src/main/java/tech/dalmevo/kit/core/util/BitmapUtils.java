package tech.dalmevo.kit.core.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes the image behind uri so that neither side exceeds maxDimension. It is subsampled by
     * powers of two while it stays at least maxDimension, then scaled to fit exactly. Smaller
     * images keep their size unless allowUpscale is set. With applyOrientation, the image is turned
     * by the MediaStore orientation of uri, if it has one.
     */
    @NonNull
    public static Bitmap getSizeRestrictedBitmap(@NonNull Context context, @NonNull Uri uri, int maxDimension,
                                                 boolean applyOrientation, boolean allowUpscale) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        final int longestSide = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longestSide / (options.inSampleSize * 2) >= maxDimension) {
            options.inSampleSize *= 2;
        }
        final Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }
        final Matrix matrix = new Matrix();
        final float scale = maxDimension / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1 || allowUpscale) {
            matrix.postScale(scale, scale);
        }
        if (applyOrientation) {
            matrix.postRotate(getOrientation(context, uri));
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap decode(@NonNull Context context, @NonNull Uri uri, @NonNull BitmapFactory.Options options) throws IOException {
        final InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Clockwise degrees stored for a MediaStore image, 0 for other uris.
     */
    private static int getOrientation(@NonNull Context context, @NonNull Uri uri) {
        int degrees = 0;
        final Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                degrees = cursor.getInt(0);
            }
            cursor.close();
        }
        return degrees;
    }
}
