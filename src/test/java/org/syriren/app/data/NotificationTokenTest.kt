package org.syriren.app.data

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.provider.Settings

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.SyrirenApplication
import org.syriren.app.ui.MainActivity

class NotificationTokenTest : AppTest() {
    @Test
    fun withoutFirebaseTokenCallsAnswerItsErrorAndPermissionAnswersReachThePage() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-h4")
        SyrirenApplication.notificationsToken = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        fun stored() = PersistenceProvider.inst.getGlobalDataKey("login", "notifToken")!!

        val ex = JSONObject(page.getNotificationsTokenEx(true, false))
        assertEquals(listOf("", "denied", false), listOf(ex["token"], ex["permission"], ex["playServices"]))
        assertTrue(ex.getString("error"), ex.getString("error").contains("FirebaseApp is not initialized"))
        assertEquals(ex.getString("error"), stored().getString("error"))
        assertEquals("", page.getNotificationsToken())
        val ts = stored().getString("ts")
        assertEquals("", page.getNotificationsTokenSync())
        repeat(300) { if (stored().getString("ts") == ts) Thread.sleep(10) } // its query in the background
        page.async_getNotificationsToken("r1")

        page.requestNotificationsPermission()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        page.requestNotificationsPermission()

        val scripts = scripts(activity)
        assertTrue(scripts.contains("if (window.AscAsyncResponse) window.AscAsyncResponse('r1','')"))
        assertEquals(1, scripts.count { it.endsWith("window.SyrirenApp.notificationsPermissionDenied();") })
        assertEquals(1, scripts.count { it.endsWith("window.SyrirenApp.notificationsPermissionGranted();") })
    }
}
