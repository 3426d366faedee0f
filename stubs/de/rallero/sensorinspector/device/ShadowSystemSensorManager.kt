// Stand-in for the device's sensors, which Robolectric can't have: its shadow SensorManager, plus
// sensors as a device reports them and one-shot trigger requests, which that shadow lacks.
package de.rallero.sensorinspector.device

import android.hardware.Sensor
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

/**
 * Registered in robolectric.properties. Keeps each trigger request, as SystemSensorManager does
 * with its native queue, until it is cancelled or fires once.
 */
@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
class ShadowSystemSensorManager : ShadowSensorManager() {

    private val triggerRequests = mutableSetOf<Pair<TriggerEventListener, Sensor>>()

    @Implementation
    protected fun requestTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor): Boolean {
        if (sensor.reportingMode != Sensor.REPORTING_MODE_ONE_SHOT) return false
        triggerRequests.add(listener to sensor)
        return true
    }

    @Implementation
    protected fun cancelTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor?, disable: Boolean): Boolean =
        triggerRequests.removeAll { it.first == listener && (sensor == null || it.second == sensor) }

    fun hasTriggerRequest(sensor: Sensor) = triggerRequests.any { it.second == sensor }

    /** Fires the sensor once: each listener that requested it gets one TriggerEvent, and its request ends. */
    fun fireTrigger(sensor: Sensor, timestamp: Long, vararg values: Float) {
        val event = TriggerEvent::class.java.getDeclaredConstructor(Int::class.java)
            .apply { isAccessible = true }.newInstance(values.size)
        event.sensor = sensor
        event.timestamp = timestamp
        values.copyInto(event.values)
        val fired = triggerRequests.filter { it.second == sensor }
        triggerRequests.removeAll(fired)
        fired.forEach { it.first.onTrigger(event) }
    }
}

/**
 * A sensor as a device reports it: its type with the matching string type, a name, the reporting
 * mode in bits 1-3 of Sensor.mFlags, the wake-up flag in bit 0, and the maximum range.
 */
fun deviceSensor(type: Int, name: String, reportingMode: Int = Sensor.REPORTING_MODE_CONTINUOUS,
                 wakeUp: Boolean = false, maximumRange: Float = 10f): Sensor {
    val sensor = ShadowSensor.newInstance(type)
    val shadow = Shadow.extract<ShadowSensor>(sensor)
    shadow.setName(name)
    shadow.setWakeUpFlag(wakeUp)
    shadow.setMaximumRange(maximumRange)
    val flags = Sensor::class.java.getDeclaredField("mFlags").apply { isAccessible = true }
    flags.setInt(sensor, flags.getInt(sensor) and 0xE.inv() or (reportingMode shl 1))
    return sensor
}
