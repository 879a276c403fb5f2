/*
 * Feeds push messages straight into onMessageReceived and follows them through the notification
 * manager, the page of a running main activity, and the notification's tap and delete intents.
 * Pushes for one user pile up in one notification until it is opened or dismissed, and each push
 * after that starts a new notification id, 10, 20 and then 30 here.
 */
package org.syriren.app.notifications

import android.app.Notification
import android.app.NotificationManager

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity

class MyFirebaseMessagingServiceTest : AppTest() {
    @Test
    fun pushesAreGroupedIntoANotificationThatThePageHearsOfAndThatOpensMainActivityOrIsDismissed() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each push carries the school, user id, display name and a JSON array with one item
        // holding id, text t and type y.
        fun push(id: String, text: String) = service.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf(
            "syriren" to "gymtest", "syriren_userid" to "Student12", "user_meno" to "Jan Novak",
            "data" to """[{"id":"$id","t":"$text","y":"znamka"}]""")).build())
        fun text(id: Int) = nm.getNotification(id).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()

        push("t1", "New grade")
        push("t2", "New message")
        val posted = nm.getNotification(10)
        assertEquals(1, nm.size())
        assertEquals("Jan Novak", posted.extras.getString(Notification.EXTRA_TITLE))
        // The big text counts the grouped messages and lists them newest first.
        assertEquals("Number of messages: 2\nNew message\nNew grade", text(10))
        // The page learns of each push through handleNotificationReceived with the push JSON; the
        // closing parenthesis is dropped so the argument parses.
        val heard = JSONObject(scripts(activity).last().substringAfter("SyrirenApp.inst.handleNotificationReceived(").dropLast(1))
        assertEquals("Student12", heard["syriren_userid"])
        assertEquals("New message", heard.getJSONArray("data").getJSONObject(0)["t"])

        posted.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val link = JSONObject(tap.dataString!!.removePrefix("http://"))
        assertEquals(listOf("Student12", "gymtest", 10), listOf(link["syriren_userid"], link["syriren"], link["notification_id"]))
        // Opening MainActivity with the tap closes the group, so the next push gets id 20 and
        // holds only its own text.
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        push("t3", "Timetable change")
        assertEquals("Timetable change", text(20))

        // Dismissing notification 20 likewise closes its group, so the next push gets id 30.
        nm.getNotification(20).deleteIntent.send()
        scripts(activity)
        push("t4", "Lunch")
        assertEquals("Lunch", text(30))
    }
}
