/*
 * Robolectric tests that drive MainActivity against sensors added to the shadow SensorManager.
 * start() adds the sensors first and then builds and sets up the activity, so the activity sees
 * them when it is created. The tests cover the spinner's order, default selection and styling, and
 * how the switch either registers a listener or requests a trigger depending on the reporting
 * mode. They also cover the output lines and their cap, pause and resume, the email and clear menu
 * items, and a device with no sensors.
 */
package de.rallero.sensorinspector

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import app.sensor.SensorInfo
import app.sensor.ViewIds
import de.rallero.sensorinspector.device.ShadowSystemSensorManager
import de.rallero.sensorinspector.device.deviceSensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched lazily, after Robolectric has set up the application. The fake sensors are likewise
     * created on first use inside each test.
     */
    private val device by lazy { Shadow.extract<ShadowSystemSensorManager>(app.getSystemService(Context.SENSOR_SERVICE)) }
    private val accelerometer by lazy { deviceSensor(Sensor.TYPE_ACCELEROMETER, "Accel") }
    private val proximity by lazy { deviceSensor(Sensor.TYPE_PROXIMITY, "Prox", Sensor.REPORTING_MODE_ON_CHANGE, true, 5f) }
    private val motion by lazy { deviceSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "Motion", Sensor.REPORTING_MODE_ONE_SHOT) }

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters look the view up anew on each call, so they follow the current controller
     * after start() builds a new activity.
     */
    private val activity get() = controller.get()
    private val spinner get() = activity.findViewById<Spinner>(ViewIds.spinner)
    private val toggle get() = activity.findViewById<Switch>(ViewIds.toggle)
    private val output get() = activity.findViewById<TextView>(ViewIds.output)

    /**
     * The default order is deliberately unsorted (types 17, 8, 1), so the spinner's sorting shows.
     */
    private fun start(vararg sensors: Sensor = arrayOf(motion, proximity, accelerometer)) {
        sensors.forEach(device::addSensor)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs work posted to the main looper, such as the spinner's selection callback, before
        // the test checks anything.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun select(position: Int) {
        spinner.setSelection(position)
        idle()
    }

    /**
     * Accuracy 3 shows up as "a=3" in the output lines.
     */
    private fun send(sensor: Sensor, timestamp: Long, vararg values: Float) = device.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestamp).setAccuracy(3).build())

    /**
     * A fresh MenuBuilder is filled by the activity's own onCreateOptionsMenu on each call.
     */
    private fun menu() = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }

    @Test
    fun startsInsideAppWithActionBarAndMenu() {
        start()
        assertSame(app, App.instance)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertNotNull(menu().findItem(R.id.email))
        assertNotNull(menu().findItem(R.id.clear))
    }

    @Test
    fun listsSensorsSortedWithProximitySelectedAndStyled() {
        start()
        // Sorted by type: accelerometer (1), proximity (8), significant motion (17).
        assertEquals(listOf(accelerometer, proximity, motion), (0 until spinner.count).map { (spinner.getItemAtPosition(it) as SensorInfo).sensor })
        // A proximity sensor is selected by default.
        assertEquals(1, spinner.selectedItemPosition)
        // The closed spinner shows only the name, in red italic. The drop-down row shows the full
        // toString() in black bold.
        val closed = spinner.adapter.getView(1, null, spinner) as TextView
        assertEquals("Prox", closed.text.toString())
        assertEquals(Color.RED, closed.currentTextColor)
        assertEquals(Typeface.ITALIC, closed.typeface.style)
        val dropDown = spinner.adapter.getDropDownView(2, null, spinner) as TextView
        assertEquals(spinner.getItemAtPosition(2).toString(), dropDown.text.toString())
        assertEquals(Color.BLACK, dropDown.currentTextColor)
        assertEquals(Typeface.BOLD, dropDown.typeface.style)
    }

    @Test
    fun selectingShowsDescriptionAndMovesRecording() {
        start()
        // Recording is switched on before the selection changes. So a single listener on the
        // accelerometer afterwards means the proximity listener was moved rather than kept.
        toggle.isChecked = true
        select(0)
        assertEquals(SensorInfo(accelerometer).describe(false, false), activity.findViewById<TextView>(ViewIds.info).text.toString())
        assertEquals(1, device.listeners.size)
        assertTrue(device.hasListener(device.listeners[0], accelerometer))
    }

    @Test
    fun switchRegistersListenerOrRequestsTrigger() {
        start()
        toggle.isChecked = true
        // A sensor that is not one-shot gets a registered listener. The one-shot motion sensor at
        // position 2 gets a trigger request instead, and switching off cancels it.
        assertTrue(device.hasListener(device.listeners.single(), proximity))
        toggle.isChecked = false
        assertTrue(device.listeners.isEmpty())
        select(2)
        toggle.isChecked = true
        assertTrue(device.hasTriggerRequest(motion))
        assertTrue(device.listeners.isEmpty())
        toggle.isChecked = false
        assertFalse(device.hasTriggerRequest(motion))
    }

    @Test
    fun eventsAppendLinesAndDropTheOldestWhenFull() {
        start()
        toggle.isChecked = true
        send(proximity, 2_005_000_000L, 0f)
        send(proximity, 2_255_000_000L, 5f)
        // The first gap is 2_005_000_000 from 0, shown as 2.005. The second is 250_000_000, shown
        // as 0.250. A value of 0 is below the maximum range of 5 (NEAR), and 5 is not (FAR).
        assertEquals("#8 2.005 ms:  0.000  a=3  NEAR\n#8 0.250 ms:  5.000  a=3  FAR\n", output.text.toString())
        // This adds maxLines more lines on top of the two, so the output must drop its oldest
        // lines. Only maxLines remain, and the NEAR line is gone. Timestamps 1 apart print a gap
        // of 0.000.
        for (i in 1..output.maxLines) send(proximity, 3_000_000_000L + i, 5f)
        assertEquals(output.maxLines, output.lineCount)
        assertFalse(output.text.contains("NEAR"))
        assertTrue(output.text.endsWith("#8 0.000 ms:  5.000  a=3  FAR\n"))
    }

    @Test
    fun triggerAppendsLineAndCanBeRequestedAgain() {
        start()
        select(2)
        toggle.isChecked = true
        device.fireTrigger(motion, 3_000_000_000L, 1f)
        // A trigger line has no accuracy and no NEAR or FAR. Firing uses up the request, and
        // switching off and on again requests a new one.
        assertEquals("#17 3.000 ms:  1.000\n", output.text.toString())
        assertFalse(device.hasTriggerRequest(motion))
        toggle.isChecked = false
        toggle.isChecked = true
        assertTrue(device.hasTriggerRequest(motion))
    }

    @Test
    fun pauseStopsAndResumeRestartsRecording() {
        start()
        toggle.isChecked = true
        // Pausing removes the listener while the switch stays on, and resuming registers it again.
        controller.pause()
        assertTrue(device.listeners.isEmpty())
        controller.resume()
        assertTrue(device.hasListener(device.listeners.single(), proximity))
    }

    @Test
    fun emailSendsReportOrToastsTheError() {
        start()
        toggle.isChecked = true
        send(proximity, 1_000_000_000L, 0f)
        menu().performIdentifierAction(R.id.email, 0)
        // The report goes out as a chooser wrapping an ACTION_SENDTO mailto intent. Its body
        // starts with the device line, holds each sensor's one-line description, and ends with a
        // dashed separator followed by the output text.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf(app.getString(R.string._email_rallero)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("[log-sensorinspector] Log data", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Device = "))
        listOf(accelerometer, proximity, motion).forEach { assertTrue(text.contains(SensorInfo(it).describe(true, true))) }
        assertTrue(text.endsWith("-------------------------\n" + output.text))

        // With activity checks on, starting an activity that nothing resolves throws. The activity
        // then shows a toast that begins with the exception's name.
        shadowOf(app).checkActivities(true)
        menu().performIdentifierAction(R.id.email, 0)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ActivityNotFoundException"))
    }

    @Test
    fun clearEmptiesOutput() {
        start()
        toggle.isChecked = true
        send(proximity, 1_000_000_000L, 0f)
        menu().performIdentifierAction(R.id.clear, 0)
        // Clear empties the output view.
        assertEquals("", output.text.toString())
    }

    @Test
    fun selectsFirstSensorWithoutProximityAndLastOfSeveral() {
        start(motion, accelerometer)
        // Without a proximity sensor, the first sensor is selected.
        assertEquals(0, spinner.selectedItemPosition)
        // The shadow SensorManager keeps its sensors within a test, so the next start() sees the
        // earlier ones too.
        controller.destroy()
        // The first two stay on the device: Accel, Prox, Prox 2, Motion.
        start(proximity, deviceSensor(Sensor.TYPE_PROXIMITY, "Prox 2"))
        // Of two proximity sensors, the later one in the list is selected.
        assertEquals(2, spinner.selectedItemPosition)
    }

    @Test
    fun startsWithNoSensorsAndSwitchDoesNothing() {
        // With no sensors the spinner is empty, and turning the switch on registers nothing.
        start(*emptyArray())
        toggle.isChecked = true
        assertEquals(0, spinner.count)
        assertTrue(device.listeners.isEmpty())
    }
}
