/*
 * Sends a crash report saying JavaScript made no contact within 50 seconds.
 */
package org.syriren.app.ui

import org.syriren.app.data.CrashReporter

fun sendNoJsResponseCrash(activity: WebViewActivity) {
    val ctx = activity.applicationContext
    CrashReporter.sendCrash(ctx, "No contact from javascript within 50 seconds")
}
