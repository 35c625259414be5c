/*
 * Feeds accelerometer readings to a SensorObserver through Robolectric's sensor manager and checks
 * both its shake callback and the orientation it derives from the direction of gravity. Each
 * reading sends one event and then reads the orientation that this event produced.
 */
package tech.dalmevo.kit.ui.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorObserverTest {

    @Test
    fun reportsShakesAndWhichWayUp() {
        val context = RuntimeEnvironment.getApplication()
        val sensorManager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensorManager.addSensor(accelerometer)
        val statuses = mutableListOf<Boolean>()
        // statuses records every callback value, so its length shows how many shakes were
        // reported.
        val observer = SensorObserver(context, SensorObserver.ISensorStatus { statuses += it })
        observer.start()
        fun reading(x: Float, y: Float): Int {
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0.5f)).build())
            return observer.orientation
        }

        assertEquals(1, reading(0f, 9.8f))
        // Small changes of 0.2 in x and 0.2 in y report nothing.
        assertEquals(1, reading(0.2f, 9.6f))
        assertEquals(listOf<Boolean>(), statuses)
        // A jump of 2.8 in x and 1.6 in y reports one shake as true, while the orientation stays
        // upright.
        assertEquals(1, reading(3f, 8f))
        assertEquals(listOf(true), statuses)

        assertEquals(8, reading(9.8f, 0f))
        assertEquals(6, reading(-9.8f, 0f))
        assertEquals(3, reading(0f, -9.8f))
    }
}
