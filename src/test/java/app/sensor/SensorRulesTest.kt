/*
 * Robolectric tests for SensorInfo and ProximityWatcher, using sensors built with deviceSensor.
 * They check how SensorInfo orders sensors and how it formats them for each reporting mode and for
 * wake-up sensors. They check the line ProximityWatcher emits for each event, with its time gap
 * and its NEAR or FAR tag. They also check that a watcher keeps its own started state, so a
 * repeated start or stop does nothing.
 */
package app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import de.rallero.sensorinspector.App
import de.rallero.sensorinspector.device.ShadowSystemSensorManager
import de.rallero.sensorinspector.device.deviceSensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class SensorRulesTest {

    @Test
    fun sensorInfoSortsByTypeAndNamesEachReportingMode() {
        // Ordering looks only at the type number. Pressure (6) sorts after light (5), and two
        // light sensors with different names compare equal.
        val light = SensorInfo(deviceSensor(Sensor.TYPE_LIGHT, "B"))
        assertTrue(SensorInfo(deviceSensor(Sensor.TYPE_PRESSURE, "A")) > light)
        assertEquals(0, light.compareTo(SensorInfo(deviceSensor(Sensor.TYPE_LIGHT, "C"))))

        // Mode 5 is not a defined reporting mode. It gives an empty label in describe() and
        // "UNKNOWN REPORTING MODE!" in toString().
        listOf(0 to "Continuous" to "CONTINUOUS", 1 to "OnChange" to "ON_CHANGE", 2 to "OneShot" to "ONE_SHOT",
            3 to "SpecialTrigger" to "SPECIAL_TRIGGER", 5 to "" to "UNKNOWN REPORTING MODE!"
        ).forEach { (modeAndLabel, upper) ->
            val info = SensorInfo(deviceSensor(Sensor.TYPE_LIGHT, "L", modeAndLabel.first, maximumRange = 2f))
            // With no arguments, describe() puts each part on its own line: string type with type
            // number, mode label, max delay and maximum range.
            assertEquals("android.sensor.light, #5\n${modeAndLabel.second}\nMax Delay: 0 us\nMaximum Range: 2.0\n", info.describe())
            assertEquals("L\n#5, $upper", info.toString())
        }
        val wakeUp = SensorInfo(deviceSensor(Sensor.TYPE_LIGHT, "L", 5, true, 2f))
        // describe(true, true) keeps everything on one line, quotes the name and adds "Wakeup" for
        // a wake-up sensor.
        assertEquals("android.sensor.light, #5 \"L\" , Wakeup Max Delay: 0 us Maximum Range: 2.0 ", wakeUp.describe(true, true))
        assertEquals("L\n#5, WAKEUP, UNKNOWN REPORTING MODE!", wakeUp.toString())
    }

    /**
     * Feeds events straight into onSensorChanged without registering the watcher, and collects
     * each emitted text in order.
     */
    private fun lines(sensor: Sensor, vararg events: Pair<Long, FloatArray>): List<String> {
        val out = mutableListOf<String>()
        val watcher = ProximityWatcher(sensor, object : ProximityWatcher.OutputSink {
            override fun emit(text: String) { out.add(text) }
        })
        events.forEach { (time, values) ->
            watcher.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(time).setValues(values).build())
        }
        return out
    }

    @Test
    fun proximityWatcherPrintsTimeGapsAndNearOrFar() {
        val proximity = deviceSensor(Sensor.TYPE_PROXIMITY, "P", maximumRange = 5f)
        // The gap for the first event is taken from 0. So 12_034_500_000 prints as 12.034, and the
        // next event, 1_000_000_000 later, prints as 1.000. A value of 4.9, below the maximum
        // range of 5, is NEAR, while 5.0, equal to it, is FAR. The builder's default accuracy
        // shows as a=0.
        assertEquals(listOf("#8 12.034 ms:  4.900  a=0  NEAR\n", "#8 1.000 ms:  5.000  a=0  FAR\n"),
            lines(proximity, 12_034_500_000L to floatArrayOf(4.9f), 13_034_500_000L to floatArrayOf(5f)))
        // A light sensor whose name contains "Proximity" also gets NEAR or FAR, but only for a
        // single value. The two-value event gets no tag, and its equal timestamp gives a gap of
        // 0.000.
        val namedProximity = deviceSensor(Sensor.TYPE_LIGHT, "Front Proximity", maximumRange = 5f)
        assertEquals(listOf("#5 0.001 ms:  1.000  a=0  NEAR\n", "#5 0.000 ms:  1.000  2.000  a=0\n"),
            lines(namedProximity, 1_000_000L to floatArrayOf(1f), 1_000_000L to floatArrayOf(1f, 2f)))
        // A light sensor without that name gets no NEAR or FAR.
        assertEquals(listOf("#5 0.001 ms:  1.000  a=0\n"), lines(deviceSensor(Sensor.TYPE_LIGHT, "L", maximumRange = 5f), 1_000_000L to floatArrayOf(1f)))
    }

    @Test
    fun repeatedStartOrStopDoesNothing() {
        val manager = App.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val device = Shadow.extract<ShadowSystemSensorManager>(manager)
        val light = deviceSensor(Sensor.TYPE_LIGHT, "L")
        val watcher = ProximityWatcher(light, object : ProximityWatcher.OutputSink { override fun emit(text: String) {} })
        watcher.start()
        // The listener is removed behind the watcher's back, so the second start shows whether the
        // watcher re-registers. It does not, because it still counts itself as started.
        manager.unregisterListener(watcher)
        watcher.start()
        assertFalse(device.hasListener(watcher))

        val motion = deviceSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "M", Sensor.REPORTING_MODE_ONE_SHOT)
        val trigger = ProximityWatcher(motion, object : ProximityWatcher.OutputSink { override fun emit(text: String) {} })
        // The watcher was never started, so stop does nothing here. After the trigger is requested
        // directly, the second stop still leaves that request in place.
        trigger.stop()
        manager.requestTriggerSensor(trigger, motion)
        trigger.stop()
        assertTrue(device.hasTriggerRequest(motion))
    }
}
