/*
 * Base listener that starts and stops event delivery for one sensor. One-shot sensors get a
 * trigger request, and all others get a listener registered at SENSOR_DELAY_GAME. The active flag
 * makes repeated start or stop calls do nothing. It is also cleared when a trigger fires, because
 * the fired request is used up. Subclasses override the callbacks to handle the events.
 */
package app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import de.rallero.sensorinspector.App

abstract class SensorWatcher(val sensor: Sensor) : TriggerEventListener(), SensorEventListener {
    /**
     * The SensorManager is looked up from App.instance only on the first start or stop.
     */
    private val sensorManager by lazy { App.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    
    // one-shot sensors are served through trigger requests instead of listener registration
    val isOneShot = sensor.reportingMode == Sensor.REPORTING_MODE_ONE_SHOT
    var active = false
    
    override fun onTrigger(event: TriggerEvent) {
        // A fired trigger request is used up, so marking the watcher inactive lets start() request
        // it again.
        active = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        /* override this */
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        /* override this if needed */
    }

    open fun start() {
        if (!active) {
            active = true
            if (isOneShot) {
                sensorManager.requestTriggerSensor(this, sensor)
            }
            else {
                // This registers one listener for this sensor only, and stop() removes exactly
                // that pairing.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
            }
        }
    }

    open fun stop() {
        if (active) {
            active = false
            if (isOneShot) {
                sensorManager.cancelTriggerSensor(this, sensor)
            }
            else {
                sensorManager.unregisterListener(this, sensor)
            }
        }
    }
}
