/*
 * Keeps the running Application instance in a static property assigned during startup.
 */
package de.rallero.sensorinspector

import android.app.Application

class App : Application() {


    override fun onCreate() {
        super.onCreate()
        instance = this
    }


    companion object {

        lateinit var instance: App
            private set

    }

}
