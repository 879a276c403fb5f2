/*
 * A WebView activity that opens the crash view as soon as it is created.
 */
package org.syriren.app.ui

import android.os.Bundle

class CrashActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCrashView()
    }

}
