/*
 * An AppCompat base activity that logs to CrashReporter whenever a subclass instance is created or
 * destroyed.
 */
package org.syriren.app.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import org.syriren.app.data.CrashReporter

open class SyrirenLoggedActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.log("Activity onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        CrashReporter.log("Activity onDestroy")
    }

}
