/*
 * Checks the error handling and the javascript watchdog of WebViewActivity through MainActivity. A
 * load error or an expired jsResponseTimer replaces the page with an inline crash view, which the
 * test reads back by decoding the Base64 data last loaded into the WebView. The timer is started
 * by onPageFinished, dropped when the activity stops, restored on resume, and cleared once the
 * page's javascript calls javascriptLoaded.
 */
package org.syriren.app.ui

import java.util.Base64

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.crashReportWith
import org.syriren.app.data.WebviewProvider

import stubs.StubServers

class WebViewActivityTest : AppTest() {
    /**
     * The MIME decoder is used because it tolerates line breaks inside the Base64 data.
     */
    private fun shown(a: WebViewActivity) =
        String(Base64.getMimeDecoder().decode(shadowOf(a.webView).lastLoadData.data))

    @Suppress("DEPRECATION")
    @Test
    fun loadFailureJsTimeoutAndCrashActivityShowCrashView() {
        StubServers.start()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = shadowOf(a.webView).lastLoadedUrl
        // Reports a failed load of the current URL, after which the view must tell the user to go
        // online.
        a.webView!!.webViewClient.onReceivedError(a.webView!!, -2, "offline", url)
        assertTrue(shown(a).contains("you must be online"))

        a.loadUrl("/app/Login")
        a.webView!!.webViewClient.onPageFinished(a.webView!!, url)
        val timeout = a.jsResponseTimer!!
        // Cancelling first keeps the timer from firing on its own; run then triggers the timeout
        // path directly, which files a crash report and shows the crash view.
        timeout.cancel()
        timeout.run()
        crashReportWith("No contact from javascript within 50 seconds")
        assertTrue(shown(a).contains("Whoops, something went wrong"))

        val crash = Robolectric.buildActivity(CrashActivity::class.java).setup().get()
        assertTrue(shown(crash).contains("Whoops, something went wrong"))
    }

    @Test
    fun jsResponseTimerPausesInBackgroundAndResumes() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        a.webView!!.webViewClient.onPageFinished(a.webView!!, shadowOf(a.webView).lastLoadedUrl)
        assertNotNull(a.jsResponseTimer)

        // While stopped the timer is null, and resetJsResponseTimer must not recreate it.
        c.pause().stop()
        assertNull(a.jsResponseTimer)
        a.resetJsResponseTimer()
        assertNull(a.jsResponseTimer)
        c.start().resume()
        assertNotNull(a.jsResponseTimer)

        (shadowOf(a.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider).javascriptLoaded()
        // Once javascriptLoaded has been called, a reset leaves the timer null.
        a.resetJsResponseTimer()
        assertNull(a.jsResponseTimer)
    }
}
