/*
 * Runnable that logs an error through CrashReporter, then moves the activity's WebView back if one
 * exists.
 */
package org.syriren.app.ui

import org.syriren.app.data.CrashReporter

class GoBackRunnable(private val activity: WebViewActivity) : Runnable {

    override fun run() {
        CrashReporter.log("webview goback timer (should not happen)", "error")
        activity.webView?.goBack()
    }

}
