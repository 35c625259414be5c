package tech.dalmevo.kit.ui.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

/**
 * Watches the accelerometer between start and stop. It reports movement and tracks which way up
 * the device is held.
 */
public class SensorObserver implements SensorEventListener {

    public interface ISensorStatus {

        /**
         * Called on the main thread with true when the device moved since the previous reading.
         */
        void status(boolean unsteady);
    }

    /**
     * Summed change of the three axes between readings, in m/s2, above which the device counts as
     * moving.
     */
    private static final float UNSTEADY_THRESHOLD = 1f;

    @NonNull private final SensorManager mSensorManager;
    @NonNull private final ISensorStatus mStatus;
    @NonNull private final float[] mLastValues = new float[3];
    private boolean mHasReading;
    private int mOrientation = 1;

    public SensorObserver(@NonNull Context context, @NonNull ISensorStatus status) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mStatus = status;
    }

    public void start() {
        final Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
        mHasReading = false;
    }

    /**
     * EXIF-style code for the way the device is held, from the last reading: 1 upright, 3 upside
     * down, 6 turned clockwise (top to the right), 8 turned anticlockwise (top to the left).
     */
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float[] values = event.values;
        if (mHasReading && Math.abs(values[0] - mLastValues[0]) + Math.abs(values[1] - mLastValues[1])
                + Math.abs(values[2] - mLastValues[2]) > UNSTEADY_THRESHOLD) {
            mStatus.status(true);
        }
        System.arraycopy(values, 0, mLastValues, 0, 3);
        mHasReading = true;

        // At rest the reading points up, away from gravity, so the axis carrying most of it shows
        // which way up the device is: +y upright, -y upside down, +x top to the left, -x top to
        // the right.
        if (Math.abs(values[0]) > Math.abs(values[1])) {
            mOrientation = values[0] > 0 ? 8 : 6;
        } else {
            mOrientation = values[1] < 0 ? 3 : 1;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
