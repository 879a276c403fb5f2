/*
 * Drives the page bridge of a main activity and checks the effects on the window bars, the
 * WebView, toasts, started intents and device data. The activity, its shadow WebView and the
 * bridge are created lazily, so each test builds one activity on first use. Within a test the
 * calls run in sequence, so later checks see state left by earlier ones, such as the night
 * qualifier set before the second default-colour check.
 */
package org.syriren.app.data

import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity
import org.syriren.app.ui.WebViewActivity
import org.syriren.app.idleUntil

class WebviewProviderTest : AppTest() {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val web by lazy { shadowOf(activity.webView) }
    private val bridge by lazy { web.getJavascriptInterface("NativeWebviewProvider") as WebviewProvider }
    /**
     * Reads the solid colour of a bar layout; it fails if the layout is null or its background is
     * not a ColorDrawable.
     */
    private fun color(l: LinearLayout?) = (l!!.background as ColorDrawable).color

    @Test
    fun pageDrivesTheWindow() {
        bridge.refreshOnSyriren("gymtest")
        // The school name becomes the subdomain of the login URL, followed by the mobile
        // parameters and an empty sparams.
        assertEquals("https://gymtest.syriren.org/app/Login?mobile=2&mobileApp=2020.0.1&sparams=", web.lastLoadedUrl)

        bridge.setStatusBarColor("#000000")
        // Setting the status bar colour also colours the bottom layout.
        assertEquals(Color.BLACK, color(activity.layoutBottom))
        bridge.setDefaultStatusBarColor()
        assertEquals(Color.parseColor("#152230"), color(activity.layoutTop))
        assertEquals(Color.parseColor("#f5f5f5"), color(activity.layoutBottom))
        // Switching Robolectric to night mode makes isDarkMode true and moves the top bar's
        // default to the darker colour.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(bridge.isDarkMode())
        bridge.setDefaultStatusBarColor()
        assertEquals(Color.parseColor("#0a131d"), color(activity.layoutTop))

        bridge.setTextZoom("150")
        // The zoom reaches the WebView asynchronously, so the test idles until it reports 150.
        assertEquals(150, idleUntil { activity.webView!!.settings.textZoom.takeIf { it == 150 } })
        assertEquals("100", bridge.getTextZoom())

        // enableDebug with code 524450 is refused while the app is not debuggable, and once
        // FLAG_DEBUGGABLE is set any other code, such as 1, is still refused.
        bridge.enableDebug("524450")
        assertEquals("Debugging not enabled", ShadowToast.getTextOfLatestToast())
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        bridge.enableDebug("1")
        assertEquals("Debugging not enabled", ShadowToast.getTextOfLatestToast())
        bridge.enableDebug("524450")
        assertEquals("Debugging enabled", ShadowToast.getTextOfLatestToast())

        bridge.openAppSettingsActivity()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent names the installed package air.org.edupage, not the org.syriren
        // code package.
        assertEquals("package:air.org.edupage", settings.dataString)

        // finish only moves the task to the back and keeps the activity alive, while exit really
        // finishes it.
        bridge.finish()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
        bridge.exit()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackOnlyWhenPageDoesNotAnswerGone() {
        // With history available, back first asks the page through SyrirenApp.inst.goBack()
        // instead of navigating the WebView.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("SyrirenApp.inst.goBack()"))
        // The page answers "gone" to the first press, so that press must not fall back to
        // WebView.goBack.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"gone\"")
        activity.onBackPressedDispatcher.onBackPressed()
        // The second press gets no answer, so the activity falls back to goBack once its wait runs
        // out.
        val unanswered = System.currentTimeMillis()

        idleUntil { web.goBackInvocations.takeIf { it > 0 } }
        // Sleeps until at least 1400 ms after the unanswered press and then requires exactly one
        // goBack, so neither the answered press nor a repeat adds another.
        Thread.sleep(maxOf(0, unanswered + 1400 - System.currentTimeMillis()))
        assertEquals(1, idleUntil { web.goBackInvocations })
    }

    @Test
    fun deviceAndAppFactsForPage() {
        // Fixes ANDROID_ID and versionName so getDeviceId and getApplicationVersion have known
        // values.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "9.8.7"
        CrashReporter._log = ""

        assertEquals(Build.MODEL, bridge.getDeviceName())
        assertEquals("dev-42", bridge.getDeviceId())
        val key = bridge.getDeviceKey()!!
        assertTrue(key.length > 10)
        // The device key is generated on request and stored in filesDir/deviceKey, and the bridge
        // returns exactly the stored text.
        assertEquals(key, File(activity.filesDir, "deviceKey").readText())
        assertEquals("Android", bridge.getOs())
        assertEquals("9.8.7", bridge.getApplicationVersion())

        // javascriptLoaded sets the responded flag, hides the loading view and writes a debug line
        // that getAppLog returns.
        bridge.javascriptLoaded()
        assertTrue(WebViewActivity.javascriptResponded)
        assertEquals(View.GONE, activity.loading!!.visibility)
        assertTrue(bridge.getAppLog().contains("|debug|javascriptResponded"))
        // triggerError shows a toast and then throws an exception with this message.
        assertEquals("Test execption handler", assertThrows(Exception::class.java) { bridge.triggerError() }.message)
        assertEquals("Error triggered", ShadowToast.getTextOfLatestToast())
    }
}
