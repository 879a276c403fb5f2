/*
 * One scenario without Play Services. Token calls answer "", and getNotificationsTokenEx stores
 * its error with a timestamp under login/notifToken. Permission requests lead to one denied script
 * and one granted script. A token from onNewToken stays stored through a failed query and a
 * restart.
 */
package org.syriren.app.data

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.provider.Settings

import kotlin.concurrent.thread

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.SyrirenApplication
import org.syriren.app.notifications.MyFirebaseMessagingService
import org.syriren.app.ui.MainActivity

class NotificationTokenTest : AppTest() {
    @Test
    fun withoutPlayServicesTokenCallsAnswerEmptyPermissionAnswersReachThePageAndAStoredTokenStays() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-h4")
        // Clears the process-wide token cache, so token calls must query.
        SyrirenApplication.notificationsToken = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        fun stored() = PersistenceProvider.inst.getGlobalDataKey("login", "notifToken")!!
        // Up to 500 rounds of 10 ms, idling the main looper until done holds; the rounds after
        // that do nothing.
        fun waitFor(done: () -> Boolean) = repeat(500) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        fun onBridgeThread(call: () -> String): String { // Tasks.await refuses the main thread
            var answer = ""
            // The main looper is idled while waiting, in case the call needs work done on the main
            // thread.
            val bridge = thread { answer = call() }
            waitFor { !bridge.isAlive }
            return answer
        }

        page.async_getNotificationsToken("first-7")
        waitFor { scripts(activity).any { it.contains("'first-7'") } }
        assertTrue(scripts(activity).contains("if (window.AscAsyncResponse) window.AscAsyncResponse('first-7','')"))

        val ex = JSONObject(onBridgeThread { page.getNotificationsTokenEx(true, false) })
        // With no grant yet the permission shows as "denied", and playServices is false.
        assertEquals(listOf("", "denied", false), listOf(ex["token"], ex["permission"], ex["playServices"]))
        assertFalse(ex.getString("error"), ex.getString("error").contains("not initialized"))
        // The same error is kept in the stored entry.
        assertEquals(ex.getString("error"), stored().getString("error"))
        assertEquals("", page.getNotificationsToken())
        val ts = stored().getString("ts")
        // The sync call answers from the cache right away.
        assertEquals("", page.getNotificationsTokenSync())
        waitFor { stored().getString("ts") != ts } // its query in the background
        page.async_getNotificationsToken("r1")

        page.requestNotificationsPermission()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // The denial is fed back through onRequestPermissionsResult with the request code that was
        // asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // With the permission granted, this second request leads to the granted script.
        page.requestNotificationsPermission()

        val scripts = scripts(activity)
        assertTrue(scripts.contains("if (window.AscAsyncResponse) window.AscAsyncResponse('r1','')"))
        assertEquals(1, scripts.count { it.endsWith("window.SyrirenApp.notificationsPermissionDenied();") })
        assertEquals(1, scripts.count { it.endsWith("window.SyrirenApp.notificationsPermissionGranted();") })

        // The token from onNewToken becomes the stored one.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("tok-1")
        onBridgeThread { page.getNotificationsTokenEx(true, true) } // a failed query keeps the stored token
        SyrirenApplication.notificationsToken = null // restart
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page2 = shadowOf(restarted.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        // After the restart, the Ex call answers with the stored token.
        assertEquals("tok-1", JSONObject(onBridgeThread { page2.getNotificationsTokenEx(true, false) })["token"])
        waitFor { SyrirenApplication.notificationsToken != "tok-1" } // its query in the background
        // The failed query leaves tok-1 stored.
        assertEquals("tok-1", stored().getString("val"))
    }
}
