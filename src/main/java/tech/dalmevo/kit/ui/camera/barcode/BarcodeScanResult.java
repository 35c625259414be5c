package tech.dalmevo.kit.ui.camera.barcode;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The text decoded from one barcode.
 */
public class BarcodeScanResult {

    @NonNull private final String mText;

    public BarcodeScanResult(@NonNull String text) {
        mText = text;
    }

    @NonNull
    public String asString() {
        return mText;
    }

    /**
     * Returns the text as a Uri when it is an absolute hierarchical uri, such as http://..., else
     * null. Plain text, even with a colon in it, gives null.
     */
    @Nullable
    public Uri asUri() {
        final Uri uri = Uri.parse(mText);
        return uri.getScheme() != null && uri.isHierarchical() ? uri : null;
    }
}
