/*
 * Exercises SyrirenNotificationsManager as pushes arrive. push feeds a payload through
 * ReceivedParameters, CalculateVisualsNoResources and Save in that order, and the shadow
 * NotificationManager is read back by notification id. The tests show that ids rise by 10 per new
 * visual and that ordinary and important messages of one group get separate visuals on different
 * channels. After Rodic5 posts a timeline id, a repost by Student12 does not replace it. The page
 * can clear by type, by timeline id, everything but permanent items, or everything, and state
 * saved to notfsave.dat is reloaded when the singleton is recreated.
 */
package sk.sollaza.edupagemonitor

import android.app.Notification
import android.app.NotificationManager

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.data.WebviewProvider
import org.syriren.app.ui.MainActivity

class SyrirenNotificationsManagerTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * more is spliced in just before data, so it must end with a comma.
     */
    private fun push(userid: String, vararg messages: String, more: String = "") = SyrirenNotificationsManager.inst(app).run {
        ReceivedParameters(JSONObject("""{"syriren":"gymtest","syriren_userid":"$userid","user_meno":"Jan",$more"data":[${messages.joinToString(",")}]}"""))
        CalculateVisualsNoResources(app)
        Save(app)
    }

    /**
     * Gives null when no notification with that id is shown.
     */
    private fun text(id: Int) = nm.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

    /** What each action button of notification [id] carries in [extra]. */
    private fun actionData(id: Int, extra: String) = nm.getNotification(id).actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra(extra) }

    @Test
    fun groupsByGroupAndImportanceKeepingTheHigherRankedAccountOnATimeline() {
        push("Student12", """{"id":"t1","t":"A","g":"Grades"}""", """{"id":"t2","t":"B","g":"Grades","o":{"i":true}}""",
            """{"id":"t3","t":"C","g":"Events"}""")
        // A and B share the group Grades, but B is important, so they get visuals 10 and 20 on
        // general_01 and important_01, while C in Events gets 30.
        assertEquals(listOf("A", "B", "C"), listOf(text(10), text(20), text(30)))
        assertEquals(listOf("general_01", "important_01"), listOf(10, 20).map { nm.getNotification(it).channelId })

        push("Rodic5", """{"id":"t1","t":"A for parent","g":"Grades"}""")
        push("Student12", """{"id":"t1","t":"A again","g":"Grades"}""")
        // Rodic5's text replaces Student12's for timeline t1, and Student12's later repost does
        // not take it back.
        assertEquals("A for parent", text(10))

        push("Student12", """{"id":"t3","t":"C now important","g":"Events","o":{"i":true}}""", """{"id":"t4","t":"D","g":"Lunch"}""")
        // Making t3 important moves it out of visual 30 into a new visual 40, and D then gets 50,
        // so ids keep rising rather than reusing 30.
        assertNull(nm.getNotification(30))
        assertEquals(listOf("C now important", "D"), listOf(text(40), text(50)))
    }

    @Test
    fun pageClearsByTypeTimelineAndAllButPermanentThenAll() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        push("Student12", """{"id":"t1","t":"Grade","y":"znamka"}""", """{"id":"t2","t":"Message","y":"sprava"}""",
            """{"id":"t3","t":"Lunch","y":"jedalen","o":{"p":true}}""", """{"id":"t4","t":"Exam","y":"znamka","o":{"i":true}}""")
        page.clearNotificationsByType("znamka")
        // Removing both znamka items leaves two messages in visual 10, newest first, and drops the
        // important visual 20 that held only t4.
        assertEquals("Number of messages: 2\nLunch\nMessage", text(10))
        assertNull(nm.getNotification(20))
        page.clearNotificationsByTimelineid("t2")
        assertEquals("Lunch", text(10))
        push("Student12", """{"id":"t5","t":"Note","y":"poznamka"}""")
        // clearNotifications keeps the permanent Lunch item, marked by o.p, and drops the new
        // note.
        page.clearNotifications()
        assertEquals("Lunch", text(10))
        page.clearAllNotifications()
        assertEquals(0, nm.size())
    }

    @Test
    fun savedStateCarriesOverARestart() {
        SyrirenNotificationsManager.inst(app).ReceivedParameters(JSONObject("""{"syriren":"gymtest","syriren_userid":"Student12"}"""))
        push("Student12", """{"id":"t1","t":"Grade"}""", more = """"LS1":"Spravy",""")
        // Resetting the static singleton by reflection makes the next inst load the saved file, as
        // after a restart.
        SyrirenNotificationsManager::class.java.getDeclaredField("m_SyrirenNotificationsManager")
            .apply { isAccessible = true }.set(null, null)
        push("Student12", """{"id":"t2","t":"Message"}""")
        // The LS1 label from before the restart heads the count line, so it reads Spravy: 2
        // instead of the default wording.
        assertEquals("Spravy: 2\nMessage\nGrade", text(10))
    }

    @Test
    fun dismissingAVisualRestoredWithoutItsPayloadsClearsIt() {
        // A saved visual whose only message guid has no stored payload.
        app.getFileStreamPath("notfsave.dat").writeText("""{"last_visual_id":10,"visuals":[{"notification_id":10,"group":"Jan","message_guids":["gone"]}]}""")
        SyrirenNotificationsManager.inst(app).CancelSingle(app, 10)
        // Dismissing that visual removes the visuals list from the saved file.
        assertFalse(JSONObject(app.getFileStreamPath("notfsave.dat").readText()).has("visuals"))
    }

    @Test
    fun eachActionButtonSendsItsOwnDataAlsoWhenReposted() {
        push("Student12", """{"id":"t1","t":"Meeting","o":{"a":[{"t":"Yes","d":{"v":"yes"}},{"t":"No","d":{"v":"no"}}]}}""")
        // Each button's intent carries its own d object under org.syriren.actionData.
        assertEquals(listOf("""{"v":"yes"}""", """{"v":"no"}"""), actionData(10, "org.syriren.actionData"))
        push("Student12", """{"id":"t1","t":"Meeting moved","o":{"a":[{"t":"Yes","d":{"v":"moved"}}]}}""")
        // Reposting t1 rebuilds the buttons, so the old yes and no data is not left behind.
        assertEquals(listOf("""{"v":"moved"}"""), actionData(10, "org.syriren.actionData"))
    }

    @Test
    fun allowOnARepostedLoginRequestSendsTheNewRequest() {
        push("Student12", """{"t":"Log in from Chrome?","y":"fa2code","o":{"lid":"L1","code":"C1"}}""")
        push("Student12", """{"t":"Log in from Firefox?","y":"fa2code","o":{"lid":"L2","code":"C2"}}""")
        // Both messages have no id yet share visual 10, and Allow must carry the newer request L2.
        assertEquals("L2", JSONObject(actionData(10, "org.syriren.fa2data").single())["lid"])
    }
}
