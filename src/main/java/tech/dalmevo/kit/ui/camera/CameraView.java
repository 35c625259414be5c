/*
 * Shows the device camera preview in a TextureView, preferring a back-facing camera, and feeds
 * each preview frame to a barcode scanner and to an optional PreviewCallback. The host drives it
 * with onResume(rotation) and onPause. onResume either attaches at once, if the SurfaceTexture
 * already exists, or waits for onSurfaceTextureAvailable. Attaching opens the camera, sets its
 * display orientation, binds the texture, applies continuous focus and calls startPreview.
 * startPreview also needs the view size from onSizeChanged, so whichever of size or surface comes
 * last actually starts the preview. onPause and surface destruction release the camera. Open
 * failures go out as local broadcasts. Scan results reach the OnScanResultListener only while
 * resumed, at most once per 500 ms.
 */
package tech.dalmevo.kit.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import tech.dalmevo.kit.R;
import tech.dalmevo.kit.core.util.MathUtils;
import tech.dalmevo.kit.ui.camera.barcode.BarcodeScanResult;
import tech.dalmevo.kit.ui.camera.barcode.BarcodeScanner;

/**
 * Camera view implements simple and easy to use API on top of the camera:
 * automatically opens camera
 * performs tap-to-focus
 * provides flash and zoom controls
 * requires permissions be handled outside and it's up to developer to add them
 * <p>
 * Requires the following permissions:
 * <uses-permission android:name="android.permission.CAMERA" />
 * <uses-feature android:name="android.hardware.camera" android:required="false" />
 * <uses-feature android:name="android.hardware.camera.autofocus" android:required="false" />
 * <uses-feature android:name="android.hardware.camera.flash" android:required="false" />
 */
@SuppressWarnings("deprecation")
public final class CameraView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Implemented by users of the CameraView to be notified when a barcode scan has complete
     * with one or more legible results.
     */
    public interface OnScanResultListener {

        /**
         * Find results from scanning a frame
         *
         * @param scanResults Recognized barcodes
         */
        void onScanResult(@NonNull List<BarcodeScanResult> scanResults);
    }

    /**
     * Implemented by users of the CameraView to be notified of each preview frame.
     */
    public interface PreviewCallback {

        /**
         * Called for each preview frame
         *
         * @param frameData Frame data
         * @param camera    The frame's camera
         */
        void onPreviewFrame(@NonNull byte[] frameData, @NonNull Camera camera);
    }

    private static final String TAG = "CameraView";

    /**
     * Bundle key under which onSaveInstanceState stores the TextureView's own saved state.
     */
    private static final String KEY_SUPER_STATE = "superState";

    /**
     * Broadcast action: this is sent by the CameraView when at least one error is detected
     * on camera open (or initialization).
     * <p>
     * Used to notify user of error message so they may act of it.
     * <p>
     * Initalise a local BroadcastReceiver in your fragment or activity to get a callback when
     * such an event occurs.
     * <p>
     * eg:
     * <pre>
     *             private final BroadcastReceiver mAttachErrorReceiver = new BroadcastReceiver() {
     *         public void onReceive(Context context, Intent intent) {
     *             final String action = intent.getAction();
     *             if (CameraView.CAMERAVIEW_BROADCAST.equals(action)) {
     *                 String message = intent.getStringExtra(CameraView.CAMERAVIEW_EVENT);
     *                 Log.e(TAG, "Error : " + message);
     *             }
     *         }
     *     };
     *  </pre>
     */
    public final static String CAMERAVIEW_BROADCAST = "tech.dalmevo.kit.ui.camera.CameraView.BROADCAST";
    /**
     * Intent extra key carrying the human-readable error message in a CAMERAVIEW_BROADCAST.
     */
    public final static String CAMERAVIEW_EVENT = "attach_error_event";

    /**
     * Sentinel returned by the camera getters when no camera is open, and the starting value of
     * both orientation fields.
     */
    protected static final int INVALID = -1;

    /* Input */
    private int mHeight;
    /**
     * Last view size seen by onSizeChanged; while either is 0, getBestAspectPreviewSize returns
     * null and startPreview does nothing.
     */
    private int mWidth;
    /**
     * Surface.ROTATION_* value passed to onResume, used when the camera is next opened.
     */
    private int mRotation;

    /* Camera */
    private int mDisplayOrientation = INVALID;
    /**
     * Sensor orientation in degrees from CameraInfo; mDisplayOrientation holds the degrees passed
     * to setDisplayOrientation and is used to rotate tap-to-focus areas.
     */
    private int mCameraOrientation = INVALID;
    @Nullable
    private Camera.Size mPreviewSize;
    /**
     * Stops startPreview from reconfiguring a preview that is already running; only stopPreview
     * clears it.
     */
    private boolean mPreviewStarted;
    @Nullable
    private Camera mCamera;
    @Nullable
    private CameraOverlayView mOverlayView;
    @Nullable
    private PreviewCallback mPreviewCallback;

    /**
     * Maps a camera-area coordinate in -1000..1000 to 0..100, truncating the float first: 0 gives
     * 50, -1000 gives 0, and 250.7 gives (250 + 1000) * 100 / 2000 = 62.
     */
    private static int toPercent(float value) {
        return ((int) value + 1000) * 100 / 2000;
    }

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor no scanner is created, and a grey background stands in for the
        // preview; with mBarcodeScanner null, updateScanner and onPreviewFrame skip all scanning.
        if (!isInEditMode()) {
            mBarcodeScanner = new BarcodeScanner();
        } else {
            mBarcodeScanner = null;
            setBackgroundColor(0xFF555555);
        }
    }

    /**
     * The overlay is resumed and paused together with this view in onResume and onPause.
     */
    public void setOverlayView(@Nullable CameraOverlayView overlayView) {
        mOverlayView = overlayView;
    }

    public void setOnScanResultListener(@Nullable OnScanResultListener listener) {
        mOnScanResultListener = listener;
    }

    /**
     * Invoked on every preview frame, without the throttling applied to barcode scanning.
     */
    public void setPreviewCallback(@Nullable PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    /**
     * Sensor orientation in degrees, or INVALID before a camera has been opened.
     */
    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    /**
     * Returns the id of the camera (back if present over front), INVALID if not found
     * INVALID will be returned in the odd event no cameras are connected to the device
     *
     * @return the id of the camera or INVALID if not found
     */
    private int getCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        int cameraId = INVALID;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        if (cameraId != INVALID) {
            return cameraId;
        }

        // A device without a back-facing camera falls back to camera 0 (for example a front-only
        // device); INVALID only when there are no cameras at all.
        return numberOfCameras > 0 ? 0 : INVALID;
    }

    /**
     * Does nothing if a camera is already open, so the calls from both onResume and the surface
     * callback open it only once.
     */
    private void attachCamera(int rotation) {
        if (mCamera == null) {
            try {
                int cameraId = getCameraId();
                if (cameraId >= 0) {
                    Log.d(TAG, "Open cameraId {} ..." + cameraId);
                    // If open itself throws, for example because another client holds the camera,
                    // mCamera stays null and every later step skips the camera.
                    mCamera = Camera.open(cameraId);
                    setCameraDisplayOrientation(cameraId, rotation);
                } else {
                    Log.e(TAG, "failed to find an available camera");
                    broadcastAttachError(getContext().getString(R.string.camera_attach_error_no_cameras));
                }
            } catch (Throwable e) {
                Log.e(TAG, "exception initialising camera" + e);
                broadcastAttachError(getContext().getString(R.string.camera_attach_error_unexpected) + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this app hear
     * about attach errors.
     */
    private void broadcastAttachError(String message) {
        Intent intent = new Intent(CAMERAVIEW_BROADCAST);
        intent.putExtra(CAMERAVIEW_EVENT, message);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Saves the super state into a Bundle.
     * <p>
     * Worth noting in order to save onSaveInstanceState must have an id set
     *
     * @return a Bundle which has everything from this view saved
     */
    @Override
    @NonNull
    protected Parcelable onSaveInstanceState() {
        // Only the superclass state is saved; the camera is reopened through onResume, not
        // restored from the Bundle.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // Only a Bundle produced by onSaveInstanceState is unwrapped; any other Parcelable is not
        // passed to the superclass.
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            parcelable = bundle.getParcelable(KEY_SUPER_STATE);
            super.onRestoreInstanceState(parcelable);
        }

        // sync barcode scanner with the resumed state
        updateScanner();
    }

    /**
     * rotation should be one of the Surface.ROTATION_* values; any other value is treated as 0
     * degrees when the display orientation is set.
     */
    public void onResume(int rotation) {
        mResumed = true;
        mRotation = rotation;

        // The SurfaceTexture survives if only the host paused, so the camera can be attached right
        // away; otherwise attachment waits for onSurfaceTextureAvailable.
        if (isAvailable()) {
            setSurfaceToCameraPreviewTexture(getSurfaceTexture());
        } else {
            setSurfaceTextureListener(this);
        }

        if (mOverlayView != null) {
            mOverlayView.onResume();
        }

        updateScanner();
    }

    public void onPause() {
        mResumed = false;
        // stopPreview also releases the camera, so each pause frees it and the next resume opens
        // it again.
        stopPreview();

        if (mOverlayView != null) {
            mOverlayView.onPause();
        }

        updateScanner();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // startPreview returns early if the camera is not open yet or the preview is already
        // running, so a later size change does not pick a new preview size.
        if (w != mWidth || h != mHeight) {
            mWidth = w;
            mHeight = h;

            startPreview();
        }
    }

    private void stopPreview() {
        if (mCamera != null) {
            // The callback is cleared before stopping so that no frame reaches onPreviewFrame
            // after the camera is released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPreviewStarted = false;
        }
    }

    private void startPreview() {
        // The preview texture must already be bound (see setSurfaceToCameraPreviewTexture), and
        // the view must be measured.
        if (mCamera != null && !mPreviewStarted) {
            mPreviewSize = getBestAspectPreviewSize(mCamera.getParameters());
            // The view has not been measured yet; mPreviewStarted stays false so the next
            // onSizeChanged can retry.
            if (mPreviewSize == null) {
                return;
            }

            // Camera Parameters
            Camera.Parameters cameraParams = mCamera.getParameters();
            cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(cameraParams);

            // Routes camera frames to the private onPreviewFrame, which throttles scanning and
            // forwards every frame to mPreviewCallback.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    CameraView.this.onPreviewFrame(data, camera);
                }
            });

            mCamera.startPreview();

            mPreviewStarted = true;
        }
    }

    /**
     * Back camera with a 90 degree sensor: ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and
     * ROTATION_90 gives 0. Front camera with a 270 degree sensor at ROTATION_0: (270 + 0) % 360 =
     * 270, then (360 - 270) % 360 = 90, which accounts for the mirrored front image.
     */
    private void setCameraDisplayOrientation(int cameraId, int rotation) {
        if (mCamera != null) {
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mDisplayOrientation = (info.orientation - degrees + 360) % 360;
            } else {
                mDisplayOrientation = (info.orientation + degrees) % 360;
                mDisplayOrientation = (360 - mDisplayOrientation) % 360;
            }
            mCameraOrientation = info.orientation;

            mCamera.setDisplayOrientation(mDisplayOrientation);
        }
    }

    /**
     * Returns null while the view is unmeasured. Otherwise it first tries up to five passes that
     * each widen the allowed aspect difference, then falls back to ranking all sizes by a combined
     * score.
     */
    @Nullable
    private Camera.Size getBestAspectPreviewSize(@NonNull Camera.Parameters cameraParams) {
        double targetRatio;
        if (mWidth <= 0 || mHeight <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Get best preview size for view width=").append(mWidth).append(", height=").append(mHeight);
        Log.d(TAG, sb.toString());

        // ideally we like a size from the list which closely fits the view's aspect
        Camera.Size bestSize = null;
        // Aspects are folded to be at least 1, so portrait views compare equally against the
        // landscape sizes the camera reports.
        double ratio = mHeight / (double) mWidth;
        if (ratio < 1) {
            ratio = 1 / ratio;
        }
        targetRatio = ratio;
        // The long side of the view, compared against the long side of each preview size.
        int targetPixels = mHeight > mWidth ? mHeight : mWidth;
        // Sizes whose long side is more than 30% shorter than the view's are rejected in the
        // passes; for a 1920-pixel view, anything 576 or more pixels shorter is rejected.
        final double targetThreshold = -0.3 * targetPixels;
        // Aspect tolerance per pass: 0.05 in pass 1, growing to 0.25 in pass 5.
        double heightTolerance = 0.05;

        final int viewPixels = mWidth * mHeight;

        final List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        for (Camera.Size size : previewSizes) {
            Log.d(TAG, "\t" + size.width + "x" + size.height);
        }

        // A working copy, so that removals during the passes leave previewSizes complete for the
        // fallback ranking.
        List<Camera.Size> sizes = new ArrayList<>(previewSizes);
        // For a 1080x1920 view (target aspect 1.778): 1920x1080 matches in pass 1 with a
        // difference of 0 and is chosen. 1280x720 has the right aspect but is 640 shorter, so it
        // is rejected. 1440x1080 (aspect 1.333) never fits even the widest tolerance.
        for (int pass = 1; pass < 6; pass++) {
            double minHeightDiff = Double.MAX_VALUE;

            for (ListIterator<Camera.Size> iterator = sizes.listIterator(); iterator.hasNext(); ) {
                Camera.Size size = iterator.next();

                ratio = size.height / (double) size.width;
                if (ratio < 1) {
                    ratio = 1 / ratio;
                }

                // iterate through sizes gradually widening the allowed distance to the given aspect
                if (Math.abs(ratio - targetRatio) > heightTolerance * pass) {
                    continue;
                }

                // Despite the name, this is the difference between the long side of the size and
                // the long side of the view.
                int heightDiff = Math.max(size.height, size.width) - targetPixels;

                // skip sizes much smaller than the view
                if (heightDiff > targetThreshold) {
                    // Within a pass, the accepted size whose long side is closest to the view's
                    // wins; minHeightDiff resets at each pass.
                    if (Math.abs(heightDiff) < minHeightDiff) {
                        bestSize = size;
                        minHeightDiff = Math.abs(heightDiff);
                    }
                }

                // Each size within the current tolerance is removed once examined, whether
                // accepted or not, so later passes only look at sizes whose aspect was too far off
                // before.
                iterator.remove();
            }

            // Stops at the first pass that found any acceptable size, so a closer aspect takes
            // priority over a closer resolution.
            if (bestSize != null) {
                Log.d(TAG, "Best size in pass 1:");
                break;
            }
        }

        // pass two, rank all sizes by pixel count difference weighted by aspect difference
        if (bestSize == null) {
            // Reached only when no pass accepted a size. This sorts the supported list itself by
            // aspect distance times pixel-count distance, smallest first.
            Collections.sort(previewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    double ratio = rhs.height / (double) rhs.width;
                    if (ratio < 1) {
                        ratio = 1 / ratio;
                    }
                    double ratio2 = lhs.height / (double) lhs.width;
                    if (ratio2 < 1) {
                        ratio2 = 1 / ratio2;
                    }

                    // distance of each aspect from targetRatio
                    final double dR = Math.abs(ratio - targetRatio);
                    final double dL = Math.abs(ratio2 - targetRatio);

                    final int pixels = lhs.height * lhs.width;
                    final int pixels2 = rhs.height * rhs.width;
                    final double pixelsDL = Math.abs(pixels - viewPixels);
                    final double pixelsDR = Math.abs(pixels2 - viewPixels);

                    // Each product is truncated to int before subtracting. A size with exactly the
                    // target aspect scores 0 and ranks first whatever its pixel count, so 1280x720
                    // in the example above would win here.
                    return (int) (dL * pixelsDL) - (int) (dR * pixelsDR);
                }
            });

            bestSize = previewSizes.get(0);
            Log.d(TAG, "Best size in pass 2:");
        }

        sb = new StringBuilder();
        sb.append("\t").append(bestSize.width).append("x").append(bestSize.height);
        Log.d(TAG, sb.toString());

        return bestSize;
    }

    /**
     * Starts at construction time, so the first scan happens only after at least
     * SCAN_INTERVAL_MILLIS have passed.
     */
    private long mLastScanTime = System.currentTimeMillis();

    private void onPreviewFrame(byte[] data, Camera camera) {

        final long now = System.currentTimeMillis();
        // At about 30 frames per second (about 33 ms apart), only roughly every sixteenth frame is
        // scanned.
        if (now - mLastScanTime > SCAN_INTERVAL_MILLIS) {
            // timeout passed, process barcode data/scan
            mLastScanTime = now;

            // The preview size is read from the camera on each scanned frame, so the scanner gets
            // the dimensions the frame bytes were produced with.
            Camera.Size size = camera.getParameters().getPreviewSize();

            // Scanning needs both a scanner (absent in edit mode) and dispatchQrCode; whether the
            // scanner is enabled is controlled separately by updateScanner.
            if (mBarcodeScanner != null && dispatchQrCode) {
                mBarcodeScanner.scan(data, size.width, size.height);
            }
        }

        if (mPreviewCallback != null) {
            mPreviewCallback.onPreviewFrame(data, camera);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        setSurfaceToCameraPreviewTexture(surface);
    }

    /**
     * Order matters: the camera must be open before it can take the texture, and startPreview
     * needs the texture bound first. On an IOException the error is broadcast but the camera stays
     * open.
     */
    private void setSurfaceToCameraPreviewTexture(SurfaceTexture surface) {
        attachCamera(mRotation);

        if (mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
                setContinuousFocusMode(mCamera);

                startPreview();
            } catch (IOException e) {
                Log.e(TAG, "failed to attach camera" + e);
                broadcastAttachError(getContext().getString(R.string.camera_attach_error_unexpected) + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Preview size changes are driven by onSizeChanged instead of this callback.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is released before the texture is discarded; returning true lets TextureView
        // release the SurfaceTexture itself.
        stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public boolean supportsZoom() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            return parameters.isZoomSupported();
        }
        return false;
    }

    /**
     * Returns INVALID when no camera is open; otherwise the camera's maximum zoom index.
     */
    public int getMaxZoom() {
        if (mCamera != null) {
            return mCamera.getParameters().getMaxZoom();
        }
        return INVALID;
    }

    public int getZoom() {
        if (mCamera != null) {
            return mCamera.getParameters().getZoom();
        }

        return INVALID;
    }

    /**
     * Does nothing without a camera; the value is passed to the camera without being checked
     * against getMaxZoom.
     */
    public void setZoom(int zoom) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Sets the focus mode to continuous, if available
     *
     * @param camera Camera on which to set the focus mode
     */
    private void setContinuousFocusMode(@NonNull Camera camera) {
        // Preference order is continuous picture, then continuous video, then auto. If none is
        // supported, the parameters are written back unchanged.
        Camera.Parameters cameraParams = camera.getParameters();
        List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(cameraParams);
    }

    /**
     * Focuses and meters on a square around the tap, then restores continuous focus once autofocus
     * reports back.
     */
    public void onTapToFocus(MotionEvent event) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters cameraParams = mCamera.getParameters();

        final int maxFocusAreas = cameraParams.getMaxNumFocusAreas();
        final int maxMeteringAreas = cameraParams.getMaxNumMeteringAreas();
        // The device supports neither focus nor metering areas, so there is nothing to set.
        if (maxFocusAreas <= 0 && maxMeteringAreas <= 0) {
            return;
        }

        // Any running autofocus is cancelled before the areas and focus mode are changed.
        mCamera.cancelAutoFocus();

        final int width = getWidth();
        final int height = getHeight();
        // The tap, in view coordinates, is clamped to the view bounds before conversion.
        final float rawX = MathUtils.clamp(event.getX(), 0f, width);
        final float rawY = MathUtils.clamp(event.getY(), 0f, height);

        Rect focusRect = calcTapArea(width, height, rawX, rawY);
        List<Camera.Area> focusAreas = Collections.singletonList(
                new Camera.Area(focusRect, 1000));

        if (maxMeteringAreas > 0) {
            cameraParams.setMeteringAreas(focusAreas);
        }

        if (maxFocusAreas > 0) {
            cameraParams.setFocusAreas(focusAreas);
            // Switched to auto so that the autoFocus call below focuses once on the new area.
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        try {
            mCamera.setParameters(cameraParams);
        } catch (Throwable e) {
            // A rejected parameter set is only logged; autofocus is still started below.
            Log.w(TAG, "Failed to update camera parameters " + e);
        }

        if (maxFocusAreas > 0) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Restores continuous focus after each tap-focus, whether or not it succeeded.
                    setContinuousFocusMode(camera);
                }
            });
        }
    }

    /**
     * Side length in camera-area units (-1000..1000 on each axis), so 7.5% of each dimension.
     */
    private static final float FOCUS_SIZE = 150f;

    /**
     * Calculates the focus/metering area Rect given the width of the view, height of the view and
     * raw focus point
     *
     * @param measuredWidth  Width of the view
     * @param measuredHeight Height of the view
     * @param rawX           Raw focus x
     * @param rawY           Raw focus y
     * @return Calculated focus/metering rect
     */
    @NonNull
    private Rect calcTapArea(float measuredWidth, float measuredHeight, float rawX, float rawY) {

        // Maps view pixels into the camera's -1000..1000 area space. For a 1080x1920 view, a tap
        // at (540, 480) gives x = 0 and y = -500.
        rawX = (rawX / measuredWidth) * 2000 - 1000;
        rawY = (rawY / measuredHeight) * 2000 - 1000;

        float left = MathUtils.clamp(rawX - FOCUS_SIZE / 2, -1000f, 1000f);
        // right and bottom are derived from the already clamped left and top, so at an edge the
        // square shrinks: rawX = 1000 gives left 925 and right 1000.
        float right = MathUtils.clamp(left + FOCUS_SIZE, -1000f, 1000f);
        float top = MathUtils.clamp(rawY - FOCUS_SIZE / 2, -1000f, 1000f);
        float bottom = MathUtils.clamp(top + FOCUS_SIZE, -1000f, 1000f);

        // Rotate to match the camera orientation
        float tempLeft;
        // Continuing the example (left -75, top -575, right 75, bottom -425) with orientation 90
        // gives Rect(-575, -75, -425, 75). Orientation 0, or any value not listed, leaves the
        // rectangle unrotated.
        switch (mDisplayOrientation) {
            case 90:
                tempLeft = left;
                left = top;
                top = -right;
                right = bottom;
                bottom = -tempLeft;
                break;
            case 270:
                tempLeft = left;
                left = -bottom;
                bottom = right;
                right = -top;
                top = tempLeft;
                break;
            case 180:
                tempLeft = left;
                left = -right;
                right = -tempLeft;

                float tempTop = top;
                top = -bottom;
                bottom = -tempTop;
                break;
        }

        return new Rect((int) (left), (int) (top), (int) (right),
                (int) (bottom));
    }

    /**
     * Cycles through the modes kept by getDesiredFlashModes and returns the one it set. Returns
     * null without a camera or with fewer than two modes.
     */
    @Nullable
    public String cycleFlashMode() {
        if (mCamera == null) {
            return null;
        }
        final String currFlashMode = getFlashMode();
        final List<String> availableFlashModes = getDesiredFlashModes(mCamera);
        if (availableFlashModes.size() < 2) {
            // nothing to cycle through
            return null;
        }

        // With [off, torch]: off gives index 0 and selects torch, torch gives index 1 and wraps to
        // off. A null current mode also selects the second entry, and a mode not in the list gives
        // -1, which selects the first.
        int index = currFlashMode == null ? 0 : availableFlashModes.indexOf(currFlashMode);

        String desiredFlashMode = availableFlashModes.get((index + 1) % availableFlashModes.size());

        Camera.Parameters cameraParams = mCamera.getParameters();
        cameraParams.setFlashMode(desiredFlashMode);
        mCamera.setParameters(cameraParams);

        return desiredFlashMode;
    }

    @Nullable
    public String getFlashMode() {
        if (mCamera == null) {
            return null;
        }
        return mCamera.getParameters().getFlashMode();
    }

    public void setFlashMode(String flashMode) {
        if (mCamera != null) {
            Camera.Parameters cameraParams = mCamera.getParameters();
            cameraParams.setFlashMode(flashMode);
            mCamera.setParameters(cameraParams);
        }
    }

    /**
     * True only when at least two modes remain after filtering, which is exactly when
     * cycleFlashMode can switch.
     */
    public boolean isFlashSupported() {
        if (mCamera != null) {
            final List<String> availableFlashModes = getDesiredFlashModes(mCamera);
            return availableFlashModes.size() >= 2;
        }
        return false;
    }

    @NonNull
    @SuppressLint("DefaultLocale")
    private List<String> getDesiredFlashModes(@NonNull Camera camera) {
        final List<String> availableFlashModes = camera.getParameters().getSupportedFlashModes();
        // A camera without flash reports null or an empty list; both become an empty list.
        if (availableFlashModes == null || availableFlashModes.size() == 0) {
            return Collections.emptyList();
        }
        for (Iterator<String> iterator = availableFlashModes.iterator(); iterator.hasNext(); ) {
            String flashMode = iterator.next().toLowerCase();
            if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)
                    || flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)
                    || flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                iterator.remove();
            }
        }

        return availableFlashModes;
    }

    public void capturePhoto(Camera.PictureCallback pictureCallback) {
        if (mCamera != null) {
            // Only a JPEG callback is given. The preview stops for the capture, and
            // mPreviewStarted stays true, so resumeCameraPreview rather than startPreview is what
            // restarts it.
            mCamera.takePicture(null, null, null, pictureCallback);
        }
    }

    public void resumeCameraPreview() {
        try {
            // Any exception is printed and swallowed, including when no camera is open.
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchScanResults(@NonNull List<BarcodeScanResult> scanResults) {
        if (mOnScanResultListener != null) {
            mOnScanResultListener.onScanResult(scanResults);
        }
    }

    /**
     * Minimum time in milliseconds between frames handed to the barcode scanner.
     */
    private final static int SCAN_INTERVAL_MILLIS = 500;
    private final BarcodeScanner mBarcodeScanner;
    /**
     * Host-controlled switch, set through pauseDispatchQrCode and resumeDispatchQrCode and
     * separate from the resume state; while false, no frames reach the scanner.
     */
    private boolean dispatchQrCode = true;

    /**
     * Set by onResume and cleared by onPause; updateScanner copies it into the scanner.
     */
    private boolean mResumed;

    private OnScanResultListener mOnScanResultListener;

    public void pauseDispatchQrCode() {
        dispatchQrCode = false;
    }

    public void resumeDispatchQrCode() {
        dispatchQrCode = true;
    }

    /**
     * Enables the scanner and attaches the listener only while resumed; when paused it detaches
     * the listener so no results are delivered.
     */
    private void updateScanner() {
        if (mBarcodeScanner != null) {
            mBarcodeScanner.setEnabled(mResumed);
            if (mResumed) {
                mBarcodeScanner.setScanListener(mBarCodeScanListener);
            } else {
                mBarcodeScanner.setScanListener(null);
            }
        }
    }

    BarcodeScanner.OnScanListener mBarCodeScanListener = new BarcodeScanner.OnScanListener() {
        @Override
        public void onScan(List<BarcodeScanResult> scanResults) {
            // Empty scans are dropped, so OnScanResultListener only ever receives at least one
            // result.
            if (!scanResults.isEmpty()) {
                dispatchScanResults(scanResults);
            }
        }
    };
}
