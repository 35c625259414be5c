/*
 * Runs a camera scanning screen that turns preview frames, captured photos, gallery images and
 * decoded barcodes into payloads, then either hands the payload back to the caller or opens a
 * result screen. Preview frames arrive through onPreviewFrame and are throttled by
 * shouldDispatchBitmap. They are converted and cropped on a one-thread executor and passed to
 * dispatchBitmap, which holds that worker until the match callback has been handled on the UI
 * thread. After a success, mWasLaunchSearchResultIntent blocks further searches and barcode
 * handling until onResume clears it through readyForNextTrigger. resumeScanning and pauseScanning
 * pair around mIsResumedScanning, adding and removing the preview callback, sensors and broadcast
 * receiver, while hint panels, steadiness and zoom and flash state decide whether a frame may be
 * searched.
 */
package tech.dalmevo.kit.ui.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;

import tech.dalmevo.api.model.PayloadData;
import tech.dalmevo.kit.R;
import tech.dalmevo.kit.ScantoKit;
import tech.dalmevo.kit.core.room.entity.SearchResult;
import tech.dalmevo.kit.core.util.BitmapUtils;
import tech.dalmevo.kit.core.util.IoUtils;
import tech.dalmevo.kit.ui.app.BaseActivity;
import tech.dalmevo.kit.ui.app.SearchResultActivity;
import tech.dalmevo.kit.ui.camera.barcode.BarcodeScanResult;
import tech.dalmevo.kit.ui.util.DeviceUtils;
import tech.dalmevo.kit.ui.util.PreferenceUtils;
import tech.dalmevo.kit.ui.util.YuvImageUtils;

/**
 * Implements the permission callback so onRequestPermissionsResult receives the combined camera
 * and storage request; the protected hooks shouldShowScannerBar, onFling, isMenuDrawerOpen and
 * onPayloadDataReady hold defaults here that a subclass can override.
 */
public class ScantoKitScannerActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Delay after the latest unsteady report before the warning text clears and mDeviceSteady
     * turns true again; each new unsteady report restarts it.
     */
    public static final int STATUS_TEXT_CLEAR_DELAY_MILLIS = 2000;
    private static final String TAG = "IqKitScannerActivity";
    /**
     * Upper bound in pixels for a side of the cropped search image, and also the size limit (as
     * int 1200) applied to gallery images.
     */
    private static final float IMAGE_NORMALIZE_MAX_DIMENSION = 1200;
    /**
     * Frequency of searches for preview frames.
     */
    private static final int PREVIEW_SEARCH_INTERVAL_MILLIS = 750;
    /**
     * Used for displaying a "no match" if no match found after this time
     */
    private static final int MATCH_NOTFOUND_TIMEOUT_MILLIS = 10000; // 10s
    public static final float WHITE_FRAME_HEIGHT = 0.6f;
    /**
     * Fraction of the frame height kept by the only Frame value; a 1920 px tall bitmap keeps 1344
     * px before the top bar is cut off.
     */
    private static final float CAPTURE_AREA_HEIGHT = 0.7f;
    /**
     * Request code of the combined camera and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 10101;
    /**
     * Search Executor
     */
    protected final ThreadPoolExecutor mSearchExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * For posting timeouts and status updates
     */
    private final Handler mHandler = new Handler();
    /**
     * Request code of the gallery pick, matched in onActivityResult together with RESULT_OK.
     */
    private final int REQUEST_IMAGE_SELECT = 11234;
    /**
     * Scan frame
     */
    protected FrameReceiver mNextFrameReceiver;
    /**
     * Scanner Overlay
     */
    ScannerOverlayLayout mScannerOverlay;
    /**
     * Shows the captured or picked image while a search runs and the not-found message afterwards;
     * destroyLayout resets it.
     */
    SearchingOverlayLayout mSearchingOverlay;
    /**
     * Used to block search results until activity restarts
     */
    boolean mWasLaunchSearchResultIntent = false;
    /**
     * Owns the camera preview, capture, zoom, flash and focus calls this activity forwards to.
     */
    private CameraView mCameraView;
    /**
     * Reports steadiness to setStatusViewText and supplies the orientation value read by
     * getDeviceOrientation.
     */
    private SensorObserver mSensors;
    private CameraOverlayView mCameraOverlay;
    private TextView mStabilityWarningView;
    /**
     * Volatile because the executor thread writes it when a search starts and the UI thread reads
     * it in shouldDispatchBitmap; starting at creation time delays the first preview search by at
     * least 750 ms.
     */
    private volatile long mLastPreviewSearchTime = System.currentTimeMillis();
    /**
     * Highest zoom level from the camera, or -1 when zoom is unusable; getZoomIncrement and the
     * pinch scaling derive their steps from it.
     */
    private int mMaxZoom;
    /**
     * Zoom level last set; updateZoom only changes it for levels inside 0..mMaxZoom, and pinch
     * gestures start from it.
     */
    private int mCurrentZoom;
    /**
     * Gates key-based zoom and updateZoom; onPreviewFrame re-checks zoom support on each frame
     * while this is false.
     */
    private boolean mZoomSupported;
    private ImageView mFlashButton;
    /**
     * Mirrors the flash icon state; turnFlashOff cycles the mode only when this is true.
     */
    private boolean mFlashOn;
    private boolean mUserInteracting;
    private View mHintsView;
    private View mNotfoundView;

    /**
     * Reset to false each time scanning resumes.
     */
    private boolean mErrorDialogShown;
    private AlertDialog mErrorDialog;

    /**
     * Starts false, so no preview search runs until resumeScanning or the clear runnable sets it;
     * an unsteady sensor report sets it false again.
     */
    private boolean mDeviceSteady;

    /**
     * Posted STATUS_TEXT_CLEAR_DELAY_MILLIS after the last unsteady report; besides clearing the
     * warning it re-enables preview searches through mDeviceSteady.
     */
    private final Runnable mClearStatusViewRunnable = new Runnable() {
        @Override
        public void run() {
            mStabilityWarningView.setText("");
            mDeviceSteady = true;
        }
    };

    /**
     * True between resumeScanning and pauseScanning; lets pauseScanning tear down only once per
     * resume and is required by isActivityStable and onScanResult.
     */
    private boolean mIsResumedScanning;
    /**
     * Prevents posting the timeout runnable twice and lets disableTimeoutHint skip removal when
     * nothing is posted.
     */
    private boolean mIsTimeoutSet;
    /**
     * Shows the not-found panel MATCH_NOTFOUND_TIMEOUT_MILLIS after enableTimeoutHint posts it,
     * unless disableTimeoutHint removes it first.
     */
    private final Runnable mTimeoutHintRunnable = new Runnable() {
        @Override
        public void run() {
            setHintsViewVisibility(View.VISIBLE, HintsViewClickListener.NOTFOUND_VIEW);
        }
    };

    /**
     * Index into Frame.values(); advanced modulo the value count after each dispatched preview
     * search, so with the single value ONE it stays 0.
     */
    private int mFrame;
    /**
     * Pixel height cut from the top of every processed bitmap before it is searched.
     */
    private int mTopBarHeight;
    /**
     * When true a successful payload is returned with setResult and the activity finishes instead
     * of opening the result screen.
     */
    private boolean mIsShouldReturnResultActivity = false;
    /**
     * Passed to the image match call; null when no collection was supplied. onCreate overwrites it
     * from the intent, so setCollectionId only sticks when called after onCreate.
     */
    private String mCollectionId = null;
    protected void setCollectionId(String collectionId) {
        mCollectionId = collectionId;
    }
    /**
     * Camera Attach error event
     */
    private BroadcastReceiver onCameraAttachErrorEvent = new BroadcastReceiver() {
        // Registered only between resumeScanning and pauseScanning, so camera attach errors are
        // shown only while scanning is active.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog shows whatever message the sender put in the "attach_error_event" extra;
            // a null extra gives an empty message.
            String eventMsg = intent.getStringExtra("attach_error_event");
            new AlertDialog.Builder(ScantoKitScannerActivity.this, R.style.AlertDialogTheme).setMessage(eventMsg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    };

    /**
     * Opens the scanner with no collection and with results shown in the result screen.
     */
    public static void start(@NonNull Context context) {
        Intent starter = new Intent(context, ScantoKitScannerActivity.class);
        context.startActivity(starter);
    }

    /**
     * The collection id travels as the "collectionId" extra and is read back in onCreate.
     */
    public static void start(@NonNull Context context, String collectionId) {
        Intent starter = new Intent(context, ScantoKitScannerActivity.class);
        starter.putExtra("collectionId", collectionId);
        context.startActivity(starter);
    }


    /**
     * Result mode: the caller receives the matched payload as JSON in the "data" extra with
     * RESULT_OK.
     */
    public static void startForResult(@NonNull Activity activity, int requestCode) {
        Intent starter = new Intent(activity, ScantoKitScannerActivity.class);
        starter.putExtra("isShouldReturnResultActivity", true);
        activity.startActivityForResult(starter, requestCode);
    }

    /**
     * Result mode restricted to a collection; both extras are read in onCreate.
     */
    public static void startForResult(@NonNull Activity activity, String collectionId, int requestCode) {
        Intent starter = new Intent(activity, ScantoKitScannerActivity.class);
        starter.putExtra("isShouldReturnResultActivity", true);
        starter.putExtra("collectionId", collectionId);
        activity.startActivityForResult(starter, requestCode);
    }

    //HINT CASE - first time entering screen
    void checkShowHints() {
        // The flag is written before the panel is shown, so the hints appear automatically only on
        // the first entry.
        if (!PreferenceUtils.readBooleanPreference(getApplicationContext(), "shown_hints")) {
            // Show instructions
            PreferenceUtils.writeBooleanPreference(getApplicationContext(), "shown_hints", true);
            setHintsViewVisibility(View.VISIBLE, HintsViewClickListener.HINTS_VIEW);
        }
    }


    /**
     * Wires views and listeners but does not start scanning; scanning begins when the scanner
     * overlay reports onStartScan, and camera preview starts in onResume or after permission is
     * granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_activity);
        hideActionBar();
        // Both extras default to false and null when the activity was started without them.
        mIsShouldReturnResultActivity = getIntent().getBooleanExtra("isShouldReturnResultActivity", false);
        mCollectionId = getIntent().getStringExtra("collectionId");

        mTopBarHeight = getResources().getDimensionPixelSize(R.dimen.camera_activity_bar_fixed_size);

        mCameraView = (CameraView) findViewById(R.id.camera_camera);
        mCameraOverlay = (CameraOverlayView) findViewById(R.id.camera_overlay);
        mFlashButton = (ImageView) findViewById(R.id.camera_button_bar_flash);
        mHintsView = findViewById(R.id.camera_hints);
        mNotfoundView = findViewById(R.id.camera_notfound_hints);
        mStabilityWarningView = (TextView) findViewById(R.id.camera_status);

        // Keeps the screen on while scanning and lets the layout extend under the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Barcode results from the camera view are routed to onScanResult, which ignores them
        // unless scanning is resumed.
        mCameraView.setOnScanResultListener(new CameraView.OnScanResultListener() {
            @Override
            public void onScanResult(@NonNull final List<BarcodeScanResult> barcodeScanResult) {
                ScantoKitScannerActivity.this.onScanResult(barcodeScanResult);
            }
        });
        // The camera view draws into this overlay, which stays hidden until resumeScanning decides
        // its visibility.
        mCameraView.setOverlayView(mCameraOverlay);

        // The two listeners differ only in which panel they act on; see
        // HintsViewClickListener.onClick for the toggle rule.
        final HintsViewClickListener hintsViewClickListener = new HintsViewClickListener(HintsViewClickListener.HINTS_VIEW);
        final HintsViewClickListener notfoundViewClickListener = new HintsViewClickListener(HintsViewClickListener.NOTFOUND_VIEW);
        mHintsView.setOnClickListener(hintsViewClickListener);
        mNotfoundView.setOnClickListener(notfoundViewClickListener);

        findViewById(R.id.camera_button_bar_hints).setOnClickListener(hintsViewClickListener);
        findViewById(R.id.hints_close).setOnClickListener(hintsViewClickListener);
        findViewById(R.id.notfound_hints_close).setOnClickListener(notfoundViewClickListener);
        findViewById(R.id.camera_button_bar_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cycleFlashMode();
            }
        });


        // Sensor reports set mDeviceSteady through setStatusViewText, one of the conditions for
        // sending a preview frame.
        mSensors = new SensorObserver(getApplicationContext(), new SensorObserver.ISensorStatus() {
            @Override
            public void status(boolean unsteady) {
                setStatusViewText(unsteady);
            }
        });

        mScannerOverlay = (ScannerOverlayLayout) findViewById(R.id.scannerOverlay);
        mScannerOverlay.setListener(new ScannerOverlayLayout.ScannerOverlayLayoutInterface() {
            @Override
            public void onTakePicture() {
                // A photo capture needs camera permission; without it the request dialog is shown
                // and nothing is captured.
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    requestCameraPermission();
                } else {
                    mCameraView.capturePhoto(mPictureCallback);
                }
            }

            @Override
            public void onStartScan() {
                conditionalResumeScanning();
            }

            @Override
            public void onStopScan() {
                pauseScanning();
            }

            // Opens the system picker for images; the chosen image returns in onActivityResult
            // under REQUEST_IMAGE_SELECT.
            @Override
            public void onPickGallery() {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_IMAGE_SELECT);
            }
        });
        mSearchingOverlay = (SearchingOverlayLayout) findViewById(R.id.searchingOverlay);
        mCameraOverlay.setVisibility(View.GONE);
        checkShowHints();
        // One-shot callback: the first preview frame sets up zoom and then removes itself;
        // resumeScanning later installs the searching callback.
        mCameraView.setPreviewCallback(new CameraView.PreviewCallback() {
            @Override
            public void onPreviewFrame(final @NonNull byte[] bytes, final @NonNull Camera camera) {
                updateZoomControl();
                // Removed after one frame so zoom setup does not repeat on every frame before
                // scanning starts.
                mCameraView.setPreviewCallback(null);
            }
        });

        // Asks for both permissions when either one is missing, so a missing storage permission
        // alone also triggers the request.
        if (!hasPermission(Manifest.permission.CAMERA) || !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestCameraPermission();
        }
        // The overlay is told about storage access only when it is already granted; otherwise
        // onRequestPermissionsResult tells it later.
        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mScannerOverlay.readExternalStorageGranted();
        }
    }

    /**
     * Clearing the success gate here lets searches run again after returning from the result
     * screen; the camera resumes only with permission, otherwise onRequestPermissionsResult
     * resumes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        readyForNextTrigger();
        if (hasPermission(Manifest.permission.CAMERA)) {
            mCameraView.onResume(getWindowManager().getDefaultDisplay().getRotation());
        }
    }

    /**
     * Stops scanning and the camera on every pause; if the screen is off the activity finishes
     * instead of staying paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mScannerOverlay.shouldStopPulsing();

        pauseScanning();

        mCameraView.onPause();
        mCameraOverlay.setVisibility(View.GONE);
        // A pause caused by the screen turning off ends the scanner rather than keeping it in the
        // back stack.
        if (!DeviceUtils.isScreenOn(this)) {
            finish();
        }
    }

    /**
     * Back first closes whichever panel is open, hints before not-found, and only leaves the
     * screen when neither is visible.
     */
    @Override
    public void onBackPressed() {
        if (mHintsView.getVisibility() == View.VISIBLE) {
            setHintsViewVisibility(View.INVISIBLE, HintsViewClickListener.HINTS_VIEW);
        } else if (mNotfoundView.getVisibility() == View.VISIBLE) {
            setHintsViewVisibility(View.INVISIBLE, HintsViewClickListener.NOTFOUND_VIEW);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The immersive flags are set each time the window regains focus, for example after a
        // dialog or the permission prompt.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    /**
     * Must be paired with pauseScanning: it registers the receiver and the preview callback that
     * pauseScanning removes, and mIsResumedScanning records that pairing.
     */
    protected void resumeScanning() {
        IntentFilter filter = new IntentFilter("tech.dalmevo.kit.ui.camera.CameraView.BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(onCameraAttachErrorEvent, filter);
        mCameraView.setPreviewCallback(new CameraView.PreviewCallback() {
            @Override
            public void onPreviewFrame(final @NonNull byte[] bytes, final @NonNull Camera camera) {
                ScantoKitScannerActivity.this.onPreviewFrame(bytes, camera);
            }
        });
        mSensors.start();
        // Passing false marks the device steady, so searches can start without waiting for a
        // sensor report.
        setStatusViewText(false);
        mErrorDialogShown = false;
        mCameraOverlay.setVisibility(shouldShowScannerBar() ? View.VISIBLE : View.GONE);
        mIsResumedScanning = true;
    }

    /**
     * Scanning starts only with camera permission; otherwise the permission request runs and
     * scanning is not resumed by this call.
     */
    private void conditionalResumeScanning() {
        if (!hasPermission(Manifest.permission.CAMERA)) {
            requestCameraPermission();
        } else {
            resumeScanning();
        }
    }

    /**
     * Hides the scan overlay and cancels any pending not-found timeout.
     */
    protected void hideCameraOverlay() {
        if (mCameraOverlay.getVisibility() != View.INVISIBLE || mCameraOverlay.getVisibility() != View.GONE) {
            mCameraOverlay.setVisibility(View.GONE);
            disableTimeoutHint();
        }
    }

    /**
     * Shows the overlay only when the scanner bar is enabled, which the default hook never allows.
     */
    protected void showCameraOverlay() {
        if (shouldShowScannerBar() && mCameraOverlay.getVisibility() != View.VISIBLE) {
            mCameraOverlay.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Hook read by isActivityStable; returning false here never blocks searches.
     */
    public boolean isMenuDrawerOpen() {
        return false;
    }

    /**
     * Crops and scales a frame, then searches it and blocks until handled. Example: 1080x1920
     * source, frame ONE (1, 0.7), top bar 100: widthScale 1200/1080 = 1.11, heightScale 1200/1344
     * = 0.89, so scale 0.89; crop y 100, 1080x1244, scaled to about 964x1110.
     */
    private void processAndDispatchBitmap(final Bitmap source) {
        final Frame frame = Frame.values()[mFrame];
        final int height = source.getHeight();
        final int width = source.getWidth();
        float scale = 1;
        float widthScale = IMAGE_NORMALIZE_MAX_DIMENSION / (width * frame.widthCrop);
        float heightScale = IMAGE_NORMALIZE_MAX_DIMENSION / (height * frame.heightCrop);
        // Scaling only ever shrinks; the smaller factor is chosen so both sides stay within the
        // limit, and the scale is computed before the top bar is removed.
        if (widthScale < 1 || heightScale < 1) {
            scale = widthScale < heightScale ? widthScale : heightScale;
        }


        final int x = 0;
        final int y = mTopBarHeight;
        final int widthAfterCrop = (int) (width * frame.widthCrop);
        // The top bar is taken from the cropped height, so the crop runs from mTopBarHeight down
        // to heightCrop of the original height.
        final int heightAfterCrop = (int) (height * frame.heightCrop) - mTopBarHeight;
        // Despite its name this matrix only scales; no rotation is applied here.
        Matrix rotation = new Matrix();
        rotation.postScale(scale, scale);
        final Bitmap normalized = Bitmap.createBitmap(source, x, y, widthAfterCrop, heightAfterCrop, rotation, true);
        dispatchBitmap(normalized, true);
        // The source is recycled only after dispatchBitmap returns, which with the lock is after
        // the match result has been handled.
        source.recycle();
    }

    /**
     * Safe to call repeatedly: teardown runs only if scanning was resumed, and also resets flash,
     * sensors, timeout, status and any open panel.
     */
    protected void pauseScanning() {
        if (mIsResumedScanning) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onCameraAttachErrorEvent);
            mCameraView.setPreviewCallback(null);
            mCameraOverlay.setOnTouchListener(null);
            resetFlashIcon();
            mSensors.stop();
            disableTimeoutHint();
            setStatusViewText(false);

            if (mHintsView.getVisibility() == View.VISIBLE) {
                setHintsViewVisibility(View.INVISIBLE, HintsViewClickListener.HINTS_VIEW);
            } else if (mNotfoundView.getVisibility() == View.VISIBLE) {
                setHintsViewVisibility(View.INVISIBLE, HintsViewClickListener.NOTFOUND_VIEW);
            }

            mIsResumedScanning = false;
        }
    }

    /**
     * Hook deciding whether the camera overlay may show; false keeps it gone in every path here.
     */
    protected boolean shouldShowScannerBar() {
        return false;
    }

    /**
     * Hook consulted by TapToFocusListener.onFling; returning false leaves the fling to the
     * default handler.
     */
    protected boolean onFling(final @NonNull MotionEvent downEvent, final @NonNull MotionEvent moveEvent) {
        return false;
    }

    /**
     * A preview frame is searched only if 750 ms have passed since the last search started, the
     * screen is resumed with no panel open, the device is steady, no search is running and no
     * result has been launched.
     */
    protected boolean shouldDispatchBitmap() {
        return System.currentTimeMillis() - mLastPreviewSearchTime >= PREVIEW_SEARCH_INTERVAL_MILLIS && isActivityStable() && mDeviceSteady && mSearchExecutor.getActiveCount() == 0 && !mWasLaunchSearchResultIntent;
    }

    /**
     * Timestamp of the previous preview frame, updated on every frame.
     */
    long prevPreviewFrame = 0;


    /**
     * Called on each preview frame while scanning; a pending FrameReceiver takes the frame first
     * and is cleared, so it receives exactly one frame and that frame is not searched.
     */
    public void onPreviewFrame(final @NonNull byte[] data, final @NonNull Camera camera) {
        long dMillis = System.currentTimeMillis() - prevPreviewFrame;
        prevPreviewFrame = System.currentTimeMillis();
        // Zoom detection is retried on every frame until the camera reports support.
        if (!mZoomSupported) {
            updateZoomControl();
        }

        if (mNextFrameReceiver != null) {
            mNextFrameReceiver.onPreviewFrame(data, camera);
            mNextFrameReceiver = null;
        } else if (shouldDispatchBitmap()) {
            startImageSearch(data, camera, Frame.values()[mFrame]);
            // The frame index advances only when a search was started.
            mFrame = (mFrame + 1) % Frame.values().length;
        }
    }

    /**
     * The interval is measured from when the previous search began, because the timestamp is set
     * at the start of the worker task.
     */
    private void startImageSearch(final @NonNull byte[] data, final @NonNull Camera camera, final @NonNull Frame frame) {
        executeSearchIfPossible(new Runnable() {
            @Override
            public void run() {
                mLastPreviewSearchTime = System.currentTimeMillis();
                final Bitmap bitmap = processFrame(data, camera);
                // A failed conversion drops this frame; the next eligible frame will try again.
                if (bitmap == null) {
                    Log.e(TAG, "invalid bitmap, aborting");
                    return;
                }

                processAndDispatchBitmap(bitmap);

            }
        });
    }

    /**
     * Drops the task instead of queueing it when a search is already active, so preview searches
     * never pile up.
     */
    protected boolean executeSearchIfPossible(final @NonNull Runnable r) {
        if (mSearchExecutor.getActiveCount() > 0) {
            Log.e(TAG, "search already running");
            return false;
        }
        mSearchExecutor.submit(r);
        return true;
    }

    /**
     * Runs on the executor thread; rotates the raw preview bytes to match the camera orientation,
     * then converts through JPEG into a Bitmap, returning null on any error.
     */
    @WorkerThread
    @Nullable
    protected Bitmap processFrame(final @NonNull byte[] data, final @NonNull Camera camera) {
        final Camera.Parameters parameters = camera.getParameters();
        final Camera.Size previewSize = parameters.getPreviewSize();

        ByteArrayOutputStream baos = null;
        try {
            byte[] bytes = data;
            int width = previewSize.width;
            int height = previewSize.height;
            // For 90 and 270 degrees the sides swap: a 1920x1080 preview becomes 1080x1920; at 180
            // degrees the sides stay the same.
            if (mCameraView.getCameraOrientation() == 90) {
                width = previewSize.height;
                height = previewSize.width;
                bytes = YuvImageUtils.rotateYUV420Degree90(data, previewSize.width, previewSize.height);
            } else if (mCameraView.getCameraOrientation() == 180) {
                bytes = YuvImageUtils.rotateYUV420Degree180(data, previewSize.width, previewSize.height);
            } else if (mCameraView.getCameraOrientation() == 270) {
                width = previewSize.height;
                height = previewSize.width;
                bytes = YuvImageUtils.rotateYUV420Degree270(data, previewSize.width, previewSize.height);
            }
            // YuvImage accepts only the NV21 and YUY2 formats; any other preview format throws,
            // which the catch below turns into null.
            final YuvImage yuvimage = new YuvImage(bytes, parameters.getPreviewFormat(), width, height, null);
            baos = new ByteArrayOutputStream();

            // Quality 100 keeps compression loss out of the bitmap that will be cropped and
            // searched.
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
            final byte[] jpegBytes = baos.toByteArray();
            return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        } catch (Exception e) {
            Log.d(TAG, "error while decoding image", e);
            return null;
        } finally {
            IoUtils.closeQuietly(baos);
        }

    }


    protected int getDeviceOrientation() {
        return mSensors.getOrientation();
    }

    /**
     * Rotates the matrix by 270, 90 or 180 degrees for orientation values 1, 3 and 8; any other
     * value leaves it unchanged.
     */
    protected void adjustMatrixForDeviceOrientation(final Matrix matrix) {
        switch (getDeviceOrientation()) {
            case 1:
                matrix.postRotate(270);
                break;
            case 3:
                matrix.postRotate(90);
                break;
            case 8:
                matrix.postRotate(180);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the image match and, when withLock is true, blocks the calling thread until the UI
     * thread has handled the result, so the executor stays busy and no new preview search starts
     * meanwhile.
     */
    @WorkerThread
    private void dispatchBitmap(final Bitmap result, final boolean withLock) {

        // Created per call, so each wait is tied only to its own callback.
        final Lock lock = new ReentrantLock();
        final Condition handledCondition = lock.newCondition();
        final AtomicBoolean handled = new AtomicBoolean();

        ScantoKit.Companion.matchImage(result, mCollectionId, new Continuation<PayloadData>() {
            @NotNull
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(@NotNull final Object o) {

                // The searched bitmap is recycled as soon as the callback arrives, before the UI
                // handling runs.
                result.recycle();


                // Handling moves to the UI thread because it updates views, starts activities or
                // finishes this one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other object, such as a failure wrapper, is treated like a timeout
                        // through returnError(null).
                        if (o instanceof PayloadData) {
                            PayloadData envelope = (PayloadData) o;

                            if (envelope.isSuccess()) {
                                processPayloadSuccessResult(envelope, true);
                            } else {
                                returnError(envelope);
                            }
                        } else {
                            returnError(null);
                        }

                        // Only the locked path signals; the gallery path passes false and
                        // dispatchBitmap returns without waiting.
                        if (withLock) {
                            lock.lock();
                            handled.set(true);
                            handledCondition.signal();
                            lock.unlock();
                        }
                    }
                });

                Log.e(TAG, "##### TOTAL TIME = " + (System.currentTimeMillis() - mLastPreviewSearchTime) + "ms");

            }
        });

        // While this thread waits, getActiveCount stays at 1, which keeps shouldDispatchBitmap
        // false until the result is handled.
        if (withLock) {
            lock.lock();
            try {
                // The result may be handled before this wait starts, so the flag ends it, not the
                // signal alone.
                while (!handled.get()) {
                    handledCondition.await();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            lock.unlock();
        }
    }

    /**
     * Stops the flash, timeout and pulsing, sets the gate that blocks later searches and barcodes,
     * then either returns the payload or opens the result screen.
     */
    private void processPayloadSuccessResult(PayloadData successResult, boolean shouldSaveHistory) {
        resetFlashIcon();
        disableTimeoutHint();

        mScannerOverlay.shouldStopPulsing();
        mWasLaunchSearchResultIntent = true;

        // Barcode payloads pass false, so only image matches are stored in history.
        if (shouldSaveHistory) {
            SearchResult searchResult = new SearchResult(successResult);


            //Save search result here
            ScantoKit.Companion.getDatabase().saveSearchResult(searchResult, false);
        }

        // In result mode the payload is serialized to JSON with Gson and the activity finishes
        // with RESULT_OK.
        if (mIsShouldReturnResultActivity) {
            Gson gson = new Gson();
            Intent moveWithDataIntent = new Intent();
            moveWithDataIntent.putExtra("data", gson.toJson(successResult));
            setResult(Activity.RESULT_OK, moveWithDataIntent);
            this.finish();
        } else {
            onPayloadDataReady(successResult);

        }

    }


    /**
     * Launches [SearchResultActivity] for the given payload.
     *
     * @param data
     */
    protected void onPayloadDataReady(PayloadData data) {
        // Default handling for non-result mode; subclasses can replace it.
        startActivity(SearchResultActivity.getSearchResultIntent(this, new SearchResult(data)));
    }

    /**
     * Reopens searching after a success: resets the searching view and clears the gate set in
     * processPayloadSuccessResult.
     */
    protected void readyForNextTrigger() {
        if (mWasLaunchSearchResultIntent) {
            mSearchingOverlay.destroyLayout();
            mWasLaunchSearchResultIntent = false;
        }
    }

    /**
     * True only while resumed, scanning, with neither panel visible and the drawer hook reporting
     * closed.
     */
    protected boolean isActivityStable() {
        return isActivityResumed() && mIsResumedScanning && mHintsView.getVisibility() != View.VISIBLE && mNotfoundView.getVisibility() != View.VISIBLE && !isMenuDrawerOpen();
    }

    /**
     * Returns the icon and flag to off without changing the camera's flash mode.
     */
    protected void resetFlashIcon() {
        mFlashButton.setImageResource(R.drawable.flash_off);
        mFlashOn = false;
    }

    /**
     * Resumes the preview and, if the searching animation is showing, shows "No Search Results
     * Returned" for a non-null error or "Time Out" with the general error text for null; nothing
     * happens when the activity is not resumed.
     */
    private void returnError(@NonNull PayloadData error) {
        try {
            if (isActivityResumed()) {
                if (error != null) {
                    mCameraView.resumeCameraPreview();
                    if (mSearchingOverlay.isShowingAnimation()) {
                        String sError = "Please ensure object is in focus\nand within the camera frame\nand try again.";
                        String title = "No Search Results Returned";

                        mSearchingOverlay.showNotFoundResult(title, sError);
                    }
                } else {
                    mCameraView.resumeCameraPreview();
                    if (mSearchingOverlay.isShowingAnimation()) {
                        String sError = getString(R.string.general_error);
                        String title = "Time Out";
                        mSearchingOverlay.showNotFoundResult(title, sError);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error returning error" + e);
        }
    }

    /**
     * Reads zoom limits from the camera view and, when both are non-negative, puts tap-to-focus
     * and pinch-zoom handling on the scanner overlay; negative values turn zoom off and set both
     * to -1.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateZoomControl() {
        mZoomSupported = mCameraView.supportsZoom();
        if (mZoomSupported) {
            mCurrentZoom = mCameraView.getZoom();
            mMaxZoom = mCameraView.getMaxZoom();

            if (mCurrentZoom >= 0 && mMaxZoom >= 0) {
                final GestureDetector tapDetector = new GestureDetector(this, new TapToFocusListener());
                final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
                mScannerOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent event) {
                        // A recognized tap wins: the pinch detector gets a cancel event so it does
                        // not start a scale from the same touch.
                        if (tapDetector.onTouchEvent(event)) {
                            // Create new event so that pinch is not fired
                            MotionEvent newEvent = MotionEvent.obtain(event);
                            newEvent.setAction(MotionEvent.ACTION_CANCEL);
                            scaleGestureDetector.onTouchEvent(newEvent);
                            newEvent.recycle();
                            return true;
                        }

                        // Use raw coordinates so scale events work
                        final MotionEvent newEvent = MotionEvent.obtain(event);
                        newEvent.setLocation(event.getRawX(), event.getRawY());
                        final boolean onTouchEvent = scaleGestureDetector.onTouchEvent(newEvent);
                        newEvent.recycle();
                        return onTouchEvent;
                    }
                });
            } else {
                mCurrentZoom = -1;
                mMaxZoom = -1;
                mZoomSupported = false;
            }
        }
    }

    /**
     * While zoom is supported, volume keys change zoom instead of volume; other keys and all keys
     * without zoom go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(final @NonNull KeyEvent event) {
        final int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (mZoomSupported) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Zoom steps only on key down. Key up is still consumed, so the volume does
                    // not change while zoom is supported.
                    mUserInteracting = action == KeyEvent.ACTION_DOWN;
                    if (mUserInteracting) {
                        final boolean dir = keyCode == KeyEvent.KEYCODE_VOLUME_UP;
                        // Step size is a tenth of the maximum, at least 1: mMaxZoom 30 gives steps
                        // of 3, mMaxZoom 5 gives steps of 1.
                        final int inc = getZoomIncrement(dir);
                        updateZoom(mCurrentZoom + inc);
                    }
                    // Volume controls zoom
                    return true;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Ignores levels that are unchanged or outside 0..mMaxZoom, so stepping past an end does
     * nothing; camera errors are logged and the stored level stays at the new value.
     */
    private void updateZoom(final int level) {
        if (!mZoomSupported) {
            Log.d(TAG, "somehow update zoom was called when zoom not supported. level: " + level);
            return;
        }
        if (level != mCurrentZoom && level >= 0 && level <= mMaxZoom) {
            try {
                Log.d(TAG, "setting zoom to " + level);
                mCurrentZoom = level;
                mCameraView.setZoom(mCurrentZoom);
            } catch (Exception e)  // NOPMD
            {
                Log.e(TAG, "error zooming camera" + e);
            }
        }
    }

    /**
     * Sign follows the direction: +3 for zoom in and -3 for zoom out when mMaxZoom is 30.
     */
    private int getZoomIncrement(final boolean zoomIn) {
        return (zoomIn ? 1 : -1) * Math.max(1, mMaxZoom / 10);
    }

    /**
     * Crop fractions applied in processAndDispatchBitmap; ONE keeps the full width and 0.7 of the
     * height.
     */
    private enum Frame {
        ONE(1f, CAPTURE_AREA_HEIGHT);

        final float widthCrop;
        final float heightCrop;

        Frame(float widthCrop, float heightCrop) {
            this.widthCrop = widthCrop;
            this.heightCrop = heightCrop;
        }
    }

    /**
     * One-shot consumer set in mNextFrameReceiver; onPreviewFrame gives it the next frame instead
     * of searching it.
     */
    protected interface FrameReceiver {

        void onPreviewFrame(final @NonNull byte[] data, final @NonNull Camera camera);
    }

    /**
     * Tracks whether a finger is down, then passes the event on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(final @NonNull MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mUserInteracting = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mUserInteracting = false;
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A null mode from the camera view leaves icon and flag unchanged; on, auto and torch all show
     * the lit icon, any other mode the unlit one.
     */
    protected void cycleFlashMode() {
        String newFlashMode = mCameraView.cycleFlashMode();
        if (newFlashMode == null) {
            return;
        }

        if (newFlashMode.equals(Camera.Parameters.FLASH_MODE_ON) || newFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO) || newFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            mFlashButton.setImageResource(R.drawable.flash_on);
            mFlashOn = true;
        } else {
            mFlashButton.setImageResource(R.drawable.flash_off);
            mFlashOn = false;
        }
    }

    /**
     * Cycles once when the flag says on, which turns the flash off only if the next mode in the
     * camera view's cycle is an off mode.
     */
    protected void turnFlashOff() {
        if (mFlashOn) {
            cycleFlashMode();
        }
    }

    /**
     * The status text and camera overlay take the opposite visibility of the panel; the overlay
     * stays gone when the scanner bar is disabled, and whenever it ends up not visible the pending
     * timeout is cancelled.
     */
    private void setHintsViewVisibility(int visibility, int view) {
        if (view == HintsViewClickListener.HINTS_VIEW) {
            mHintsView.setVisibility(visibility);
        } else {
            mNotfoundView.setVisibility(visibility);
        }
        final int statusVisibility = visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        mStabilityWarningView.setVisibility(statusVisibility);
        mCameraOverlay.setVisibility(shouldShowScannerBar() ? statusVisibility : View.GONE);
        if (mCameraOverlay.getVisibility() != View.VISIBLE) {
            disableTimeoutHint();
        }
    }

    /**
     * Posts the not-found timeout once; further calls before it runs or is cancelled do nothing.
     */
    private void enableTimeoutHint() {
        if (!mIsTimeoutSet) {
            mHandler.postDelayed(mTimeoutHintRunnable, MATCH_NOTFOUND_TIMEOUT_MILLIS);
            mIsTimeoutSet = true;
        }
    }

    /**
     * Removes the pending timeout only when one was posted.
     */
    private void disableTimeoutHint() {
        if (mIsTimeoutSet) {
            mHandler.removeCallbacks(mTimeoutHintRunnable);
            mIsTimeoutSet = false;
        }
    }

    /**
     * False only marks the device steady and leaves any warning to the clear runnable; true shows
     * the warning and restarts the 2 s clear timer, so steady reports during that window do not
     * clear it early.
     */
    private void setStatusViewText(boolean unsteady) {
        mDeviceSteady = !unsteady;
        if (unsteady) {
            Log.d(TAG, "Setting camera status warning text");
            mStabilityWarningView.setText(getString(R.string.camera_steady_warning));
            mHandler.removeCallbacks(mClearStatusViewRunnable);
            mHandler.postDelayed(mClearStatusViewRunnable, STATUS_TEXT_CLEAR_DELAY_MILLIS);
        }
    }

    //HINT CASES
    private final class HintsViewClickListener implements View.OnClickListener {
        /**
         * Passed to setHintsViewVisibility to pick the first-use hints panel.
         */
        private static final int HINTS_VIEW = 1;
        /**
         * Any value other than HINTS_VIEW selects the not-found panel in setHintsViewVisibility.
         */
        private static final int NOTFOUND_VIEW = 2;
        private int mView;

        public HintsViewClickListener(int view) {
            super();
            mView = view;
        }

        /**
         * The hints listener toggles its panel, so the hints button opens and closes it; the
         * not-found listener always hides its panel.
         */
        @Override
        public void onClick(final View view) {
            int visibility = View.INVISIBLE;
            if (mView == HINTS_VIEW) { // Tap for hints, tap again to hide hints
                visibility = mHintsView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
            }

            setHintsViewVisibility(visibility, mView);
        }
    }

    /**
     * Both permissions are requested together; when a rationale is due for the camera, the system
     * request follows only if the user taps yes in the dialog.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.camera_permission_dialog_title));
            builder.setMessage(getString(R.string.camera_permission_dialog_message));

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(ScantoKitScannerActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
        }
    }

    /**
     * Before Android M permissions are granted at install, so this returns true without checking.
     */
    private boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Returns the permissions not yet granted, in input order: camera and fine location with
     * camera granted gives only fine location.
     */
    private String[] netPermissions(String[] permissions) {
        ArrayList<String> ps = new ArrayList<>();
        for (String s : permissions) {
            if (!hasPermission(s)) {
                ps.add(s);
            }
        }
        String[] ret = new String[ps.size()];
        return ps.toArray(ret);
    }

    private String[] requestedPermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Refusing the camera closes the scanner; granting it starts the preview and, if storage was
     * also granted, tells the overlay.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            if (!hasPermission(Manifest.permission.CAMERA)) {
                finish();
            } else {
                mCameraView.onResume(getWindowManager().getDefaultDisplay().getRotation());

                if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    mScannerOverlay.readExternalStorageGranted();
                }
            }
        }
    }

    /**
     * A picked image is limited to 1200 px, shown in the searching view and searched when the view
     * asks, without the lock; a cancelled pick or another request code is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_SELECT && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            try {
                // A read failure is reported in a toast and the searching view is reset.
                final Bitmap bitmap = BitmapUtils.getSizeRestrictedBitmap(this, selectedImage, (int) IMAGE_NORMALIZE_MAX_DIMENSION, true, false);

                mSearchingOverlay.startSearchingAnimation(bitmap, new SearchingOverlayLayout.SearchingOverlayLayoutInterface() {
                    @Override
                    public void onShouldStartSearchAPI() {
                        dispatchBitmap(bitmap, false);
                    }

                    @Override
                    public void onBackFromSearchingView() {
                        mSearchingOverlay.destroyLayout();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                mSearchingOverlay.destroyLayout();
            }
        }
    }

    /**
     * Captured JPEG bytes are searched only after the searching view asks; the animation shows the
     * camera view's current bitmap rather than the decoded capture, and the shutter sound plays
     * right away.
     */
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {

            final Bitmap b = mCameraView.getBitmap();

            mSearchingOverlay.startSearchingAnimation(b, new SearchingOverlayLayout.SearchingOverlayLayoutInterface() {
                @Override
                public void onShouldStartSearchAPI() {
                    startImageSearchJPEG(data, camera, Frame.values()[mFrame]);
                }

                @Override
                public void onBackFromSearchingView() {
                    mSearchingOverlay.destroyLayout();
                }
            });
            playShutterAudio();
        }
    };

    /*
    GESTURES
     */

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Running product of pinch scale factors since the gesture began, clamped to 0.1..5.
         */
        private float mScaleFactor;
        /**
         * Zoom level at gesture start; each scale step sets zoom relative to it rather than to the
         * last step.
         */
        private int mBaseZoom;

        /**
         * Maps the pinch factor to zoom steps: with mMaxZoom 30, factor 1.5 gives +15 and factor
         * 0.5 gives (2 - 1) * -30 = -30.
         */
        private int getZoomFactor(final float scaleFactor) {
            if (scaleFactor >= 1) {
                return (int) ((scaleFactor - 1) * mMaxZoom);
            } else {
                return (int) ((1 / scaleFactor - 1) * -mMaxZoom);
            }
        }

        @Override
        public boolean onScale(final @NonNull ScaleGestureDetector scaleGestureDetector) {
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
            final int zoom = getZoomFactor(mScaleFactor);
            updateZoom(mBaseZoom + zoom);
            return true;
        }

        @Override
        public boolean onScaleBegin(final @NonNull ScaleGestureDetector scaleGestureDetector) {
            mScaleFactor = 1.0f;
            mBaseZoom = mCurrentZoom;
            // Returning false when zoom is -1 makes the detector ignore the gesture.
            return mBaseZoom >= 0;
        }

        @Override
        public void onScaleEnd(final @NonNull ScaleGestureDetector scaleGestureDetector) {
            mScaleFactor = 1.0f;
        }
    }

    private class TapToFocusListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(final MotionEvent motionEvent) {
            // A single tap is forwarded to the camera view for focusing and is always reported as
            // handled.
            mCameraView.onTapToFocus(motionEvent);
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent motionEventStart, final MotionEvent motionEvent, final float velocityX, final float velocityY) {
            // If the fling is captured then return otherwise pass to super so the activity can handle it
            return ScantoKitScannerActivity.this.onFling(motionEventStart, motionEvent) || super.onFling(motionEventStart, motionEvent, velocityX, velocityY);
        }
    }

    /**
     * Plays the raw shutter sound once; the player releases itself on completion, and any error
     * leaves the capture silent.
     */
    void playShutterAudio() {
        final AssetFileDescriptor afd = this.getResources().openRawResourceFd(R.raw.shutter);
        FileDescriptor fileDescriptor = afd.getFileDescriptor();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(fileDescriptor, afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(false);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {  // NOPMD
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering; the caller recycles the
     * original.
     */
    private Bitmap rotateImage(final Bitmap source, final float angle) {
        Matrix rotation = new Matrix();
        rotation.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
    }

    /**
     * shutdown lets an already queued or running search finish but rejects new submissions.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScannerOverlay != null) {
            mScannerOverlay.shouldDestroy();
        }
        // A capture still in its searching animation is cancelled, so nothing is submitted once
        // the search thread is shut down.
        mSearchingOverlay.destroyLayout();
        mSearchExecutor.shutdown();
    }

    /**
     * Decodes the capture, rotates it to the camera orientation and then runs the same crop and
     * dispatch as preview frames.
     */
    private void startImageSearchJPEG(final @NonNull byte[] data, final @NonNull Camera camera, final @NonNull Frame frame) {
        // Queued behind a running preview search rather than dropped, since the searching view
        // waits for this result.
        mSearchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mLastPreviewSearchTime = System.currentTimeMillis();

                Bitmap bitmap;
                try {
                    // decodeByteArray returns null for undecodable bytes; the resulting exception
                    // on getWidth is caught below and shown as a decoding error.
                    final Bitmap originBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    int width = originBitmap.getWidth();
                    int height = originBitmap.getHeight();
                    if (width <= 0 || height <= 0) {
                        String errorMsg = "Invalid bitmap";
                        mSearchingOverlay.showNotFoundResult("Error", errorMsg);
                        return;
                    }

                    if (mCameraView.getCameraOrientation() != 0) {
                        // Rotated by the camera orientation itself, so a 90 degree camera turns a
                        // 1920x1080 capture into 1080x1920.
                        bitmap = rotateImage(originBitmap, mCameraView.getCameraOrientation());
                        originBitmap.recycle();
                    } else {
                        bitmap = originBitmap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMsg = "Error while decoding image";
                    mSearchingOverlay.showNotFoundResult("Error", errorMsg);
                    return;
                }

                processAndDispatchBitmap(bitmap);
            }
        });
    }

    /*
        HANDLE BARCODE QR scan.
         */
    private void onScanResult(@NonNull final List<BarcodeScanResult> barcodeScanResult) {

        // Barcodes are ignored after a result was launched or while scanning is paused.
        if (mWasLaunchSearchResultIntent || !mIsResumedScanning) {
            return;
        }
        // Ignore all subsequent scans
        final BarcodeScanResult singleResult = barcodeScanResult.get(0);

        // Only the first barcode in the list is used; if it has no URI form the scan is only
        // logged and no payload is made.
        final Uri data = singleResult.asUri();
        Log.e(TAG, "onScanResult QRCODE payload:" + data);
        if (data != null) {

            // The payload is labelled "QR Code", carries the URI string, and its time value is the
            // current epoch in seconds cast to int.
            PayloadData payloadData = new PayloadData(
                    "0",
                    "0",
                    "QR Code",
                    0,
                    0,
                    0,
                    null,
                    data.toString(),
                    null,
                    null,
                    0f,
                    null,
                    (int) (System.currentTimeMillis() / 1000),
                    null

            );
            // Handled like an image match but not written to search history.
            processPayloadSuccessResult(payloadData, false);
        } else {
            Log.d(TAG, "sending barcode search request: " + singleResult.asString());
        }
    }

}
