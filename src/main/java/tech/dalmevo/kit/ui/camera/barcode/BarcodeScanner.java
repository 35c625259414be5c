package tech.dalmevo.kit.ui.camera.barcode;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Decodes QR codes and barcodes in NV21 preview frames with ZXing on a background thread. Frames
 * passed to scan while a decode runs are skipped. Results reach the listener on the main thread,
 * and only while the scanner is enabled.
 */
public class BarcodeScanner {

    public interface OnScanListener {

        /**
         * @param results Decoded barcodes, never empty
         */
        void onScan(List<BarcodeScanResult> results);
    }

    private static final Executor DECODE_EXECUTOR = Executors.newSingleThreadExecutor();

    @NonNull private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @Nullable private OnScanListener mListener;
    private boolean mEnabled;
    private boolean mDecoding;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setScanListener(@Nullable OnScanListener listener) {
        mListener = listener;
    }

    /**
     * Called on the main thread with a preview frame; returns at once.
     */
    public void scan(@NonNull final byte[] nv21, final int width, final int height) {
        if (!mEnabled || mListener == null || mDecoding) {
            return;
        }
        mDecoding = true;
        DECODE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<BarcodeScanResult> results = decode(nv21, width, height);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoding = false;
                        if (!results.isEmpty() && mEnabled && mListener != null) {
                            mListener.onScan(results);
                        }
                    }
                });
            }
        });
    }

    @NonNull
    private static List<BarcodeScanResult> decode(@NonNull byte[] nv21, int width, int height) {
        // The Y plane at the start of an NV21 frame is the luminance ZXing reads.
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            final String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            return Collections.singletonList(new BarcodeScanResult(text));
        } catch (ReaderException e) {
            return Collections.emptyList();
        }
    }
}
