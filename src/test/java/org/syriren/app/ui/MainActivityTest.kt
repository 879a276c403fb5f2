package org.syriren.app.ui

import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.data.SyrirenUtils

class MainActivityTest : AppTest() {
    @Test
    fun startWithoutStoredUserOpensLoginPageWithBridges() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(air.org.edupage.R.id.webview))

        for (name in listOf("Webview", "Persistence", "Scanner", "Login", "Files", "Watch", "Location", "Biometry")) {
            assertNotNull(name, webView.getJavascriptInterface("Native${name}Provider"))
        }
        assertNotNull(webView.getJavascriptInterface("NativeNFCReader"))
        assertEquals(SyrirenUtils.buildUrl("/app/Login", "login1") + "&sparams=", webView.lastLoadedUrl)
    }
}
