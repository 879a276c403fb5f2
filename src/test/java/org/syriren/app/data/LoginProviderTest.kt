/*
 * Runs LoginProvider against StubServers: failed logins, a live session check, logout, an
 * unreadable stored user and listeners that remove themselves. The stored user is kept in
 * filesDir/user.ks.
 */
package org.syriren.app.data

import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.syriren.app.AppTest
import org.syriren.app.data.LoginProvider.LoginResult
import stubs.StubServers

class LoginProviderTest : AppTest() {
    private val keyStore get() = File(RuntimeEnvironment.getApplication().filesDir, "user.ks")

    /**
     * performLogin suspends, so runBlocking makes each call synchronous.
     */
    private fun login(user: String, password: String, school: String) =
        runBlocking { LoginProvider.inst.performLogin(user, password, school) }

    @Test
    fun wrongPasswordAndUnknownSchoolGiveErrorsAndNoUser() {
        StubServers.start()
        assertEquals(LoginResult(null, "Wrong username or password"), login("jnovak", "heslo124", "gymtest"))
        // An unknown school answers "offline", not a credentials error.
        assertEquals(LoginResult(null, "offline"), login("jnovak", "heslo123", "nowhere"))
        assertNull(LoginProvider.inst.user)
        assertFalse(keyStore.exists())
    }

    @Test
    fun checkLoginKeepsLiveSessionAndLogoutClearsStoredUser() {
        StubServers.start()
        assertEquals(LoginResult(null, "Not logged"), runBlocking { LoginProvider.inst.checkLogin() })
        val user = login("pmalik", "rodic789", "zsdemo").user!!
        assertEquals(LoginResult(user), runBlocking { LoginProvider.inst.checkLogin() })
        LoginProvider.inst.logout()
        assertNull(LoginProvider.inst.user)
        // A new provider reads from storage, so this shows that logout cleared the file too; the
        // file is left as an empty JSON object.
        assertNull(LoginProvider().user)
        assertEquals("{}", keyStore.readText())
    }

    @Test
    fun brokenUserFileLeavesNoUserAndListenersMayRemoveThemselves() {
        // Truncated JSON: loading it must leave no user.
        keyStore.writeText("""{"user":{"userid":"Student12","syr""")
        assertNull(LoginProvider().user)

        StubServers.start()
        val heard = mutableListOf<String>()
        // The ".once" suffix names the listener, so it removes itself during dispatch, and
        // "always" is still called after it.
        LoginProvider.inst.addEventListener("loginComplete.once", { heard.add("once"); LoginProvider.inst.removeEventListener("loginComplete", "once") })
        LoginProvider.inst.addEventListener("loginComplete", { heard.add("always") })
        login("pmalik", "rodic789", "zsdemo")
        // Runs what the login posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("once", "always"), heard)
    }
}
