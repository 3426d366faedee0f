// The start (README), no test: opens the app as the launcher does, inside Robolectric, on the
// stand-in device of ShadowSystemSensorManager, and prints what the screen shows.
package de.rallero.sensorinspector.device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import app.sensor.ViewIds
import de.rallero.sensorinspector.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val device = Shadow.extract<ShadowSystemSensorManager>(manager)
        val proximity = deviceSensor(Sensor.TYPE_PROXIMITY, "Proximity", Sensor.REPORTING_MODE_ON_CHANGE, true, 5f)
        device.addSensor(deviceSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Significant motion", Sensor.REPORTING_MODE_ONE_SHOT, true, 1f))
        device.addSensor(proximity)
        device.addSensor(deviceSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer", maximumRange = 39.2f))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Switch>(ViewIds.toggle).isChecked = true
        listOf(0f, 5f, 0f).forEachIndexed { i, distance ->
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(floatArrayOf(distance)).setTimestamp(1_000_000_000L + i * 250_000_000L)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build())
        }
        shadowOf(Looper.getMainLooper()).idle()

        val spinner = activity.findViewById<Spinner>(ViewIds.spinner)
        println("== Sensors (* selected)")
        for (i in 0 until spinner.count) println((if (i == spinner.selectedItemPosition) "* " else "  ") + spinner.getItemAtPosition(i).toString().replace("\n", " | "))
        println("== Info\n" + activity.findViewById<TextView>(ViewIds.info).text)
        println("== Output\n" + activity.findViewById<TextView>(ViewIds.output).text)
    }
}
