/*
 * Turns each sensor reading or trigger into one text line and hands it to an OutputSink. Both
 * callbacks write "#type elapsed ms:" and then the values, where elapsed comes from lastTimestamp,
 * which the two paths share. Readings also add the accuracy. For proximity sensors that report a
 * single value, they add NEAR or FAR, found by comparing that value with maximumRange. Starting
 * and stopping defer entirely to SensorWatcher.
 */
package app.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.TriggerEvent
import java.util.Locale

class ProximityWatcher(sensor: Sensor,
                       private val listener: OutputSink
) : SensorWatcher(sensor) {

    /**
     * A sensor counts as proximity either by its type constant or by a name containing
     * "proximity". The name is lowercased in the root locale.
     */
    private val isProximity by lazy {
        sensor.type == Sensor.TYPE_PROXIMITY || sensor.name.toLowerCase(Locale.ROOT).contains("proximity")
    }

    interface OutputSink {
        fun emit(text: String)
    }
    
    /**
     * Starts at 0, so the first event's elapsed value is its raw event timestamp.
     */
    var lastTimestamp = 0L

    override fun onSensorChanged(event: SensorEvent) {
        val outputString = StringBuilder()
        
        outputString.append("#")
        outputString.append(event.sensor.type)
        outputString.append(" ")
        
        appendTimestamp(event.timestamp, outputString)

        event.values.let { values ->
            outputString.append(values.joinToString("  ", transform = ValueFormatter))
            outputString.append("  a=")
            outputString.append(event.accuracy)

            if (isProximity && values.size == 1) {
                // Only a value strictly below maximumRange is NEAR, so a reading equal to the
                // range shows FAR.
                outputString.append(if (values[0] < sensor.maximumRange) "  NEAR" else "  FAR")
            }
        }
        
        outputString.append("\n")
        listener.emit(outputString.toString())
    }

    override fun onTrigger(event: TriggerEvent) {
        // called just once, no more updates will come from here
        active = false
        
        val outputString = StringBuilder()

        outputString.append("#")
        outputString.append(event.sensor.type)
        outputString.append(" ")

        appendTimestamp(event.timestamp, outputString)

        event.values.let { values ->
            outputString.append(values.joinToString("  ", transform = TriggerValueFormatter))
        }

        outputString.append("\n")
        listener.emit(outputString.toString())
    }

    private fun appendTimestamp(currentTimestamp: Long, forBuilder: StringBuilder) {
        // Event timestamps are nanoseconds. For example, a gap of 1,234,567,890 ns becomes 1234
        // after the division and prints as "1.234".
        var dt = currentTimestamp - lastTimestamp
        dt /= 1000000L
        
        forBuilder.append(dt / 1000L)
        forBuilder.append(".")
        // Padding keeps the leading zeros, so a 5 ms gap prints as "0.005" rather than "0.5".
        forBuilder.append((dt % 1000L).toString().padStart(3, '0'))
        lastTimestamp = currentTimestamp
        forBuilder.append(" ms:  ")
    }
    
    object ValueFormatter : (Any) -> String {
        /**
         * The values arrive boxed from a FloatArray, so the cast holds. The format uses the
         * default locale, so the decimal separator can be a comma.
         */
        override fun invoke(value: Any): String = String.format("%.3f", value as Float)
    }
    
    object TriggerValueFormatter : (Any) -> String {
        override fun invoke(value: Any): String = String.format("%.3f", value as Float)
    }

    override fun start() {
        super.start()
    }

    override fun stop() {
        super.stop()
    }
}
