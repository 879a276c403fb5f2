/*
 * Checks LoginActivity end to end against StubServers. The login button is enabled only while
 * username, password and school are all filled, and a click logs in, stores the user in user.ks,
 * starts MainActivity and finishes the activity. The login completes asynchronously, so the test
 * polls for up to 20 seconds, idling the main looper between checks.
 */
package org.syriren.app.ui.login

import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.syriren.app.AppTest
import org.syriren.app.data.LoginProvider
import org.syriren.app.ui.MainActivity
import stubs.StubServers

class LoginActivityTest : AppTest() {
    @Test
    fun buttonNeedsAllFieldsAndLoginStoresUserAndOpensMain() {
        StubServers.start()
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Emptying any one field disables the button, and refilling it enables the button again.
        for ((field, value) in listOf(a.username!! to "jnovak", a.password!! to "heslo123", a.syriren!! to "gymtest")) {
            field.setText("")
            assertFalse(a.loginBtn!!.isEnabled)
            field.setText(value)
            assertTrue(a.loginBtn!!.isEnabled)
        }
        a.loginBtn!!.performClick()
        val end = System.currentTimeMillis() + 20000
        var started = shadowOf(a).nextStartedActivity
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(a).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(a.isFinishing)
        val user = JSONObject(File(a.filesDir, "user.ks").readText()).getJSONObject("user")
        // The stored user must hold the id, school, login name and full name that StubServers
        // returns.
        assertEquals("Student12 gymtest jnovak JanNovak", listOf("userid", "syriren", "edumeno", "name").joinToString(" ") { user.getString(it) })
        // The stored session id must be live on the server, and a fresh LoginProvider must read
        // back the same user as the shared instance.
        assertTrue(StubServers.sessionLive(user.getString("esid")))
        assertEquals(LoginProvider.inst.user, LoginProvider().user)
    }
}
