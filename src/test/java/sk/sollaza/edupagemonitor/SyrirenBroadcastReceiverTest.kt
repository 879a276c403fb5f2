/*
 * Covers two-factor login approval from a push message. With a secret stored for the user, a
 * fa2code message shows notification 10 with a single Allow action. Sending that action must
 * confirm the request with StubServers, show a toast with the user's name, tell the page to cancel
 * its own login prompt, and clear every notification. computeOtp is also checked against
 * StubServers.otp for 200 secrets.
 */
package sk.sollaza.edupagemonitor

import android.app.NotificationManager
import android.os.Looper

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import org.syriren.app.AppTest
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.notifications.MyFirebaseMessagingService
import org.syriren.app.ui.MainActivity

import stubs.StubServers

class SyrirenBroadcastReceiverTest : AppTest() {
    @Test
    fun allowingALoginFromItsNotificationConfirmsItWithTheSchool() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Stores a secret for gymtest user Student12, the same account the push message names.
        PersistenceProvider.inst.storeGlobalData("appsettings",
            """{"g#g":{"twofactor":{"users":[{"syriren":"gymtest","userid":"Student12","secret":"gym-secret-jn"}]}}}""")
        val request = StubServers.addFa2Request("gymtest", "jnovak")
        val lid = request["lid"]
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("fcm").setData(mapOf("syriren" to "gymtest", "syriren_userid" to "Student12", "data" to
                """[{"id":"$lid","t":"Log in?","y":"fa2code","o":{"lid":"$lid","code":"${request["code"]}"}}]""")).build())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val allow = nm.getNotification(10).actions.single()
        assertEquals("Allow", allow.title)

        allow.actionIntent.send()
        // Polls up to 500 times, idling the main looper each time, because the approval completes
        // asynchronously.
        repeat(500) { if (ShadowToast.getTextOfLatestToast() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals("Login approved for Jan Novak", ShadowToast.getTextOfLatestToast())
        assertTrue(StubServers.fa2Confirmed(lid))
        assertTrue(scripts(activity).contains("if (typeof SyrirenApp != 'undefined' && SyrirenApp.cancelLoginRequest) {" +
            "SyrirenApp.cancelLoginRequest(\"$lid\");}"))
        assertEquals(0, nm.size())
    }

    @Test
    fun computeOtpGivesTheCodeTheSchoolExpects() {
        for (i in 1..200) {
            var step: Long
            var otp: String
            // Codes change every 30-second step, so the loop repeats until the step is the same
            // before and after computeOtp, and the expected code uses that same step.
            do {
                step = System.currentTimeMillis() / 30000
                otp = SyrirenBroadcastReceiver().computeOtp("secret$i")
            } while (step != System.currentTimeMillis() / 30000)
            assertEquals("secret$i", StubServers.otp("secret$i", step * 30000), otp)
        }
    }
}
