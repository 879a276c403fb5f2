/*
 * Runnable that shows the activity's crash view when it runs.
 */
package org.syriren.app.ui

class ShowCrashViewRunnable(private val activity: WebViewActivity) : Runnable {
    override fun run() {
        activity.showCrashView()
    }
}
