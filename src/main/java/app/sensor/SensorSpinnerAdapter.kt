/*
 * Shows SensorInfo items in a spinner and styles each one by the sensor's traits. The closed view
 * and the drop-down rows both reuse or inflate sensor_spinner_item, then pass its text1 to
 * updateView. updateView sets the color, typeface and text. The closed view shows only the sensor
 * name, while drop-down rows show the full SensorInfo text. A null item falls back to
 * ArrayAdapter's default view.
 */
package app.sensor

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.Sensor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import de.rallero.sensorinspector.R

class SensorSpinnerAdapter(context: Context,
                           objects: List<SensorInfo>
) : ArrayAdapter<SensorInfo>(context, android.R.layout.simple_spinner_item, objects) {

    private fun updateView(item: SensorInfo, view: TextView, compact: Boolean) {
        // Wake-up sensors are drawn in red and all others in black.
        val sensorColor = when {
            item.sensor.isWakeUpSensor -> Color.RED
            else -> Color.BLACK
        }

        // Style encodes the reporting mode: on-change is italic, special-trigger is bold italic,
        // one-shot is bold, and continuous or unknown modes stay normal.
        val sensorStyle = when {
            item.sensor.reportingMode == Sensor.REPORTING_MODE_ON_CHANGE -> Typeface.ITALIC
            item.sensor.reportingMode == Sensor.REPORTING_MODE_SPECIAL_TRIGGER -> Typeface.BOLD_ITALIC
            item.sensor.reportingMode == Sensor.REPORTING_MODE_ONE_SHOT -> Typeface.BOLD
            else -> Typeface.NORMAL
        }

        view.setTextColor(sensorColor)
        // A null typeface keeps the view's current font family and changes only the style.
        view.setTypeface(null, sensorStyle)
        view.text = if (compact) item.sensor.name else item.toString()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        return when {
            item != null -> {
                // A recycled view is reused as is, so it must come from this same layout for text1
                // to be found.
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.sensor_spinner_item, null)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                updateView(item, textView, false)
                view
            }
            else -> super.getDropDownView(position, convertView, parent)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        return when {
            item != null -> {
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.sensor_spinner_item, null)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                // Passing compact as true shows the bare sensor name in the closed spinner.
                updateView(item, textView, true)
                view
            }
            else -> super.getView(position, convertView, parent)
        }
    }
}
