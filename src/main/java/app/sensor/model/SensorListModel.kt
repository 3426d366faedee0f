/*
 * A ViewModel holds the device's sensors, wrapped as SensorInfo and sorted, along with the
 * selected index. On construction, the selection defaults to the last proximity sensor in sorted
 * order, or to 0 if there is none.
 */
package app.sensor.model

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.lifecycle.ViewModel
import app.sensor.SensorInfo
import de.rallero.sensorinspector.App
import java.util.Collections

class SensorListModel : ViewModel() {
    private val context by lazy { App.instance.applicationContext }
    val sensors: List<SensorInfo>
    var selectedIndex: Int = 0

    init {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
            .mapTo(mutableListOf()) { si ->
                SensorInfo(si)
            }.also {
                if (it.size > 1)
                    // Collections.sort relies on SensorInfo's natural ordering.
                    Collections.sort(it)
            }
        sensors.forEachIndexed { i: Int, si: SensorInfo ->
                if (si.sensor.type == Sensor.TYPE_PROXIMITY)
                    // Later matches overwrite earlier ones, so the last proximity sensor wins.
                    selectedIndex = i
            }
    }

    fun getSelectedSensor(): SensorInfo {
        // With no sensors, index 0 is out of bounds and this call throws.
        return sensors[selectedIndex]
    }
}
