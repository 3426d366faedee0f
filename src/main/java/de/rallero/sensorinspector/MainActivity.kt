/*
 * Lets the user pick a sensor from a spinner, shows its description, and streams text from a
 * ProximityWatcher into a scrolling output view while a switch is on. The activity passes itself
 * to each watcher as its output sink, so emit receives the messages. setRecording starts or stops
 * the current watcher, and selection changes, pause and resume all go through it. The sensor list
 * and selected index live in a SensorListModel view model, so they survive configuration changes.
 * The options menu either clears the output or mails device info, every sensor description and the
 * log.
 */
package de.rallero.sensorinspector

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.sensor.ProximityWatcher
import app.sensor.SensorSpinnerAdapter
import app.sensor.SensorWatcher
import app.sensor.ViewIds
import app.sensor.model.SensorListModel

class MainActivity : AppCompatActivity(), ProximityWatcher.OutputSink {


    /**
     * Built once, on first access, by calling DeviceInfo.instance, so the build fields are read
     * only when the first email is composed.
     */
    private val sysInfo: String by lazy(DeviceInfo.instance)

    /**
     * Stays null until a spinner selection creates a watcher; until then setRecording does
     * nothing.
     */
    private var reader: SensorWatcher? = null
    private lateinit var model: SensorListModel


    /**
     * A function object that returns three lines: manufacturer and model, release version, and
     * display build string.
     */
    private class DeviceInfo : () -> String {

        override fun invoke() = buildString {
            append("Device = ").append(Build.MANUFACTURER).append(", ").append(Build.MODEL).append("\n")
            append("Version = ").append(Build.VERSION.RELEASE).append("\n")
            append("Build = ").append(Build.DISPLAY).append("\n")
        }

        companion object {
            val instance = DeviceInfo()
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Create or restore objects
        model = ViewModelProviders.of(this)[SensorListModel::class.java]
        findViewById<Spinner>(ViewIds.spinner).adapter = SensorSpinnerAdapter(this, model.sensors)
        // Restores the index kept in the view model, so a recreated activity shows the same
        // sensor.
        findViewById<Spinner>(ViewIds.spinner).setSelection(model.selectedIndex)

        // Attach listeners
        findViewById<Spinner>(ViewIds.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // The old watcher is stopped before being replaced, because once the reference is
            // overwritten it could no longer be stopped. The new watcher starts only if the switch
            // is already on.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                model.selectedIndex = position
                val selected = model.getSelectedSensor()
                setRecording(false)
                reader = ProximityWatcher(selected.sensor, this@MainActivity)
                findViewById<TextView>(ViewIds.info).text = model.getSelectedSensor().describe()
                if (findViewById<Switch>(ViewIds.toggle).isChecked) setRecording(true)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}

        }

        findViewById<Switch>(ViewIds.toggle).setOnCheckedChangeListener { _, checked -> setRecording(checked) }

    }




    /**
     * The mailto URI restricts the chooser to email apps. If starting the chooser throws, for
     * example because no app handles it, the exception name and message are shown in a toast.
     */
    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string._email_rallero)))
        intent.putExtra(Intent.EXTRA_SUBJECT, "[log-sensorinspector] Log data")
        intent.putExtra(Intent.EXTRA_TEXT, buildString {
            append(sysInfo)
            append("-------------------------\n")
            model.sensors.forEach {
                append(it.describe(true, true))
                append("\n")
                append("-------------------------\n")
            }
            append(findViewById<TextView>(ViewIds.output).text)
        })
        val chooser = Intent.createChooser(intent, "Send mail...")
        chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(chooser)
        } catch (ex: Exception) {
            Toast.makeText(this, "" + ex.javaClass.simpleName + ": " + ex.message, Toast.LENGTH_SHORT).show()
        }
    }


    override fun emit(message: String) {

        // Drop the oldest line once the output is full
        if (findViewById<TextView>(ViewIds.output).lineCount >= findViewById<TextView>(ViewIds.output).maxLines) {
            val start = findViewById<TextView>(ViewIds.output).layout.getLineStart(0)
            val end = findViewById<TextView>(ViewIds.output).layout.getLineEnd(0)
            findViewById<TextView>(ViewIds.output).editableText.delete(start, end)
        }

        findViewById<TextView>(ViewIds.output).append(message)
        // Posted so the scroll runs after the new text is laid out; an immediate fullScroll would
        // use the old content height.
        findViewById<TextView>(ViewIds.output).post { findViewById<ScrollView>(ViewIds.scrollView).fullScroll(View.FOCUS_DOWN) }
    }


    private fun clearOutput() {
        findViewById<TextView>(ViewIds.output).text = ""
    }

    private fun setRecording(recording: Boolean) {
        if (recording) reader?.start() else reader?.stop()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        menu?.findItem(R.id.email)?.setOnMenuItemClickListener(MenuClickListener(MenuClickListener.EMAIL, this))
        menu?.findItem(R.id.clear)?.setOnMenuItemClickListener(MenuClickListener(MenuClickListener.CLEAR, this))
        return true
    }


    /**
     * Recording stops whenever the activity leaves the foreground. On resume it restarts only if
     * the switch is still checked.
     */
    override fun onPause() {
        super.onPause()
        setRecording(false)
    }

    override fun onResume() {
        super.onResume()
        if (findViewById<Switch>(ViewIds.toggle).isChecked) setRecording(true)
    }


    /**
     * Routes a menu click to sendEmail or clearOutput, depending on the index constant it was
     * constructed with.
     */
    private class MenuClickListener : MenuItem.OnMenuItemClickListener {

        constructor(index: Int, activity: MainActivity) {
            this.index = index
            this.activity = activity
        }

        private val index: Int
        private val activity: MainActivity

        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (index) {
                EMAIL -> activity.sendEmail()
                CLEAR -> activity.clearOutput()
                else -> throw NullPointerException()
            }
            return true
        }


        companion object {
            const val EMAIL = 0
            const val CLEAR = 1
        }

    }

}
