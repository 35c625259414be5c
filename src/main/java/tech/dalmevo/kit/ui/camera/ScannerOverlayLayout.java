package tech.dalmevo.kit.ui.camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tech.dalmevo.kit.R;

/**
 * Controls over the camera preview: shutter, gallery and live scan. The gallery stays disabled
 * until readExternalStorageGranted is called.
 */
public class ScannerOverlayLayout extends FrameLayout {

    public interface ScannerOverlayLayoutInterface {
        void onTakePicture();

        void onStartScan();

        void onStopScan();

        void onPickGallery();
    }

    @Nullable
    private ScannerOverlayLayoutInterface mListener;
    private View mScanButton;
    private View mGalleryButton;
    @Nullable
    private ObjectAnimator mPulseAnimator;
    private boolean mScanning;

    public ScannerOverlayLayout(Context context) {
        this(context, null);
    }

    public ScannerOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.scanner_overlay, this, true);
        mScanButton = findViewById(R.id.scanner_overlay_scan);
        mGalleryButton = findViewById(R.id.scanner_overlay_gallery);
        mGalleryButton.setEnabled(false);

        findViewById(R.id.scanner_overlay_shutter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onTakePicture();
                }
            }
        });
        mGalleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPickGallery();
                }
            }
        });
        // First press starts live scanning and pulses the control, the second stops it.
        mScanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mScanning) {
                    shouldStopPulsing();
                    if (mListener != null) {
                        mListener.onStopScan();
                    }
                } else {
                    startPulsing();
                    if (mListener != null) {
                        mListener.onStartScan();
                    }
                }
            }
        });
    }

    public void setListener(@Nullable ScannerOverlayLayoutInterface listener) {
        mListener = listener;
    }

    public void readExternalStorageGranted() {
        mGalleryButton.setEnabled(true);
    }

    private void startPulsing() {
        mScanning = true;
        mScanButton.setSelected(true);
        mPulseAnimator = ObjectAnimator.ofFloat(mScanButton, View.ALPHA, 1f, 0.4f);
        mPulseAnimator.setDuration(600);
        mPulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mPulseAnimator.start();
    }

    /**
     * Stops the pulsing and returns the scan control to idle, so its next press starts again.
     */
    public void shouldStopPulsing() {
        mScanning = false;
        mScanButton.setSelected(false);
        if (mPulseAnimator != null) {
            mPulseAnimator.cancel();
        }
        mScanButton.setAlpha(1f);
    }

    public void shouldDestroy() {
        shouldStopPulsing();
        mPulseAnimator = null;
    }
}
