/*
 * Builds MainActivity with different stored logins and launch intents and checks which URL the
 * WebView loads first. storeUsers writes two users to the login store with zsdemo as the last
 * user, and main builds the Main page URL expected for a school and session. The tests also cover
 * the bridges registered on the WebView, import of an older local_store file, notification taps,
 * bad links, and new intents while the page is running.
 */
package org.syriren.app.ui

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.data.SyrirenUtils
import org.syriren.app.idleUntil

import sk.sollaza.edupagemonitor.SyrirenNotificationsManager

class MainActivityTest : AppTest() {
    /**
     * Getters, so each use reads the current application and store rather than values captured at
     * construction.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val store get() = PersistenceProvider.inst
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun loaded(a: WebViewActivity) = shadowOf(a.webView).lastLoadedUrl
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    /**
     * Expected Main URL with an empty lang; callers append URL-encoded sparams values to its end.
     */
    private fun main(school: String, esid: String) =
        "https://$school.syriren.org/app/Main?mobile=2&mobileApp=2020.0.1&ESID=$esid&lang=&sparams="

    private fun storeUsers() {
        // Each stored user is keyed as school#userid.
        val gym = JSONObject("""{"syriren":"gymtest","userid":"Student12","esid":"e1"}""")
        val zs = JSONObject("""{"syriren":"zsdemo","userid":"Parent7","esid":"e2"}""")
        store.storeGlobalDataObj("login", JSONObject().put("lastUser", zs)
            .put("storedUsers", JSONObject().put("gymtest#Student12", gym).put("zsdemo#Parent7", zs)))
    }

    @Test
    fun startWithoutStoredUserOpensLoginPageWithBridges() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(air.org.edupage.R.id.webview))

        // The eight bridges listed are registered as Native<name>Provider, and the NFC reader
        // under its own name.
        for (name in listOf("Webview", "Persistence", "Scanner", "Login", "Files", "Watch", "Location", "Biometry")) {
            assertNotNull(name, webView.getJavascriptInterface("Native${name}Provider"))
        }
        assertNotNull(webView.getJavascriptInterface("NativeNFCReader"))
        // With no last user the login page on the login1 server is opened.
        assertEquals(SyrirenUtils.buildUrl("/app/Login", "login1") + "&sparams=", webView.lastLoadedUrl)
    }

    @Test
    fun startWithStoredLastUserOpensTheirMainPage() {
        storeUsers()
        assertEquals(main("zsdemo", "e2"), loaded(start()))
    }

    @Test
    fun oldLocalStoreIsImportedOnce() {
        val child = JSONObject(mapOf("StudentID" to "55", "p_meno" to "Eva", "TriedaID" to "3A"))
        val old = JSONObject(mapOf("syriren" to "gymtest", "loggedSyrirenUserid" to "Parent7", "loggedSyrirenTyp" to "Parent",
            "loggedUserMeno" to "Peter", "loggedUserPriezvisko" to "Malik", "loggedSyrirenDeti" to JSONArray().put(child)))
        // The old store holds usersData as a JSON string nested inside the outer object.
        val bytes = JSONObject().put("usersData", JSONObject().put("storedUsers", JSONObject().put("u", old)).toString())
            .toString().toByteArray()
        // The return value is not used, so the call acts on the array itself before the bytes are
        // written to local_store.
        SyrirenUtils.simpleDecode(bytes)
        File(ctx.filesDir, "local_store").writeBytes(bytes)
        storeUsers()

        // With the old store present, the launch ends on the login page instead of the stored last
        // user's Main page.
        assertTrue(loaded(start())!!.startsWith("https://login1.syriren.org/app/Login?"))
        // The imported user is keyed by school and the old loggedSyrirenUserid, with the type,
        // joined first and last name, and children keyed by StudentID under the new field names.
        val user = store.getGlobalDataKey("login", "storedUsers")!!.getJSONObject("gymtest#Parent7")
        assertEquals("Parent", user.getString("typ"))
        val app = user.getJSONObject("appdata")
        assertEquals("Peter Malik", app.getString("loggedUserName"))
        assertEquals("3A", app.getJSONObject("children").getJSONObject("55").getString("classid"))

        // After storedUsers is cleared, a second launch does not import the old file again, so the
        // import runs once.
        store.clearGlobalData("login", "storedUsers")
        start()
        assertNull(store.getGlobalDataKey("login", "storedUsers"))
    }

    @Test
    fun notificationTapOpensMainPageOfItsUserAndChild() {
        storeUsers()
        val notifications = SyrirenNotificationsManager.inst(ctx)
        // A push for Student12 about child 55 is received and its notification posted without
        // resources.
        notifications.ReceivedParameters(JSONObject("""{"syriren":"gymtest","syriren_userid":"Student12",
            "user_meno":"Jan","data":[{"id":"t1","t":"New grade","y":"grade","sid":"55"}]}"""))
        notifications.CalculateVisualsNoResources(ctx)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()

        val a = start(shadowOf(posted.contentIntent).savedIntent)
        // The tap opens the matching stored user's Main page with notif::["grade"] URL-encoded as
        // sparams, and the item's sid becomes loggedChild.
        assertEquals(main("gymtest", "e1") + "notif%3A%3A%5B%22grade%22%5D", loaded(a))
        assertEquals("55", store.getGlobalDataKey("login", "lastUser")!!.getString("loggedChild"))
        assertTrue(notifications.GetDebugInfo().contains("Visuals: NULL"))
    }

    @Test
    fun linkWithBadJsonKeepsLastUserAndUnknownUserOpensLogin() {
        storeUsers()
        // A link whose JSON does not parse is ignored, and the last user's page opens.
        assertEquals(main("zsdemo", "e2"), loaded(start(view("http://{\"syriren\":"))))
        val a = start(view("""http://{"syriren":"gymtest","syriren_userid":"Student99"}"""))
        // A link for a user who is not stored opens the login page.
        assertTrue(loaded(a)!!.startsWith("https://login1.syriren.org/app/Login?"))
    }

    @Test
    fun newIntentHandsPageTheLinkAndReloadsWhenPageDoesNotAnswer() {
        storeUsers()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = shadowOf(c.get().webView)
        // Expected reload target: the last user's Main page with the first link URL-encoded as
        // sparams.
        val applogin = main("zsdemo", "e2") + "syriren%3A%2F%2Fapplogin%3Fc%3D1"

        c.newIntent(view("syriren://applogin?c=1"))
        // The new link is passed to the running page through onNewIntent as a JSON-escaped string.
        assertTrue(web.lastEvaluatedJavascript.contains("window.SyrirenApp.onNewIntent(\"https:\\/\\/zsdemo"))
        assertTrue(web.lastEvaluatedJavascript.contains(applogin.substringAfter("Main")))
        // The page answers this second link, with null, so it must not cause a reload.
        c.newIntent(view("syriren://payments"))
        val answered = System.currentTimeMillis()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")

        // The first link was never answered, so the activity loads its Main URL after a wait.
        idleUntil { web.lastLoadedUrl.takeIf { it == applogin } }
        // Waits until 2300 ms after the answer and checks again, confirming the answered link
        // never replaces that URL.
        Thread.sleep(maxOf(0, answered + 2300 - System.currentTimeMillis()))
        assertEquals(applogin, idleUntil { web.lastLoadedUrl })
    }
}
