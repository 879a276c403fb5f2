/*
 * Runs LocationService as the system would after the page starts background sharing, feeds it a
 * fixed location and checks what reaches the stub server and the notification manager. share
 * stores a stub login session, grants permissions, calls the bridge and then builds the service
 * from the intent the bridge started. The tests cover posting a fix, the GPS-off warning, stopping
 * through the notification action, ending the share on the server, an expired share and a missing
 * network.
 */
package org.syriren.app.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import org.syriren.app.AppTest
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.ui.MainActivity

import stubs.StubServers

class LocationServiceTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val nm = shadowOf(manager)
    /**
     * The one point sent in every case, and the coordinates the posted record is compared against.
     */
    private val fix = Location("fused").apply { latitude = 48.15; longitude = 17.11 }

    /** The page starts sharing; the service then runs as the system starts it. */
    private fun share(user: String, token: String): ServiceController<LocationService> {
        // Reset before each share, since the second test starts sharing twice in the same process.
        LocationService.isRunning = false
        // The stub session's ESID is stored as the last user's login, so the service's requests
        // carry a live session.
        val esid = StubServers.openSession("gymtest", "jnovak")
        PersistenceProvider.inst.storeGlobalData("login", """{"lastUser":{"syriren":"gymtest","esid":"$esid"}}""")
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (shadowOf(activity.webView).getJavascriptInterface("NativeLocationProvider") as LocationProvider)
            .trackLocationBackground(1000, "/app/?cmd=LocationShare", user, token)
        // Builds the service from the intent the bridge started and delivers its first start
        // command.
        return Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun gps(on: Boolean) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        // Idling delivers the provider change to the service.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Title of the notification with this id, or null when none is posted.
     */
    private fun title(id: Int) = nm.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun sharingPostsFixesWarnsWhileGpsIsOffAndEndsOnTheServer() {
        // Creates a share on the stub server that stays alive for 600,000 ms, ten minutes, which
        // is longer than the test runs.
        val token = StubServers.addLocationShare("gymtest", "jnovak", 600_000)
        val sharing = share("gymtest#Student12", token)
        val status = shadowOf(sharing.get()).lastForegroundNotification
        assertEquals("Location sharing is active", status.extras.getString(Notification.EXTRA_TITLE))
        sharing.get().send(fix)
        // One sent fix yields exactly one posted record for this token.
        val posted = StubServers.locationFixes(token).single()
        assertEquals(listOf(48.15, 17.11), listOf(posted["latitude"], posted["longitude"]))

        gps(false)
        // Notification 3000 is the GPS-off warning, and its delete intent is kept so it can be
        // replayed later as a swiped warning.
        assertEquals("Location is turned off", title(3000))
        val warningSwiped = shadowOf(nm.getNotification(3000).deleteIntent).savedIntent
        gps(true)
        assertNull(nm.getNotification(3000))

        // Replays the foreground notification's single action, the stop button, as the second
        // start command.
        sharing.withIntent(shadowOf(status.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(sharing.get()).isStoppedBySelf)
        sharing.destroy()
        // The share ends on the server asynchronously, so the test polls for up to about three
        // seconds.
        repeat(300) { if (StubServers.shareLive(token)) Thread.sleep(10) }
        assertFalse(StubServers.shareLive(token))

        // A service started only by the swiped warning's intent stops itself at once and never
        // goes to the foreground.
        val leftover = Robolectric.buildService(LocationService::class.java, warningSwiped).create().startCommand(0, 3)
        assertTrue(shadowOf(leftover.get()).isStoppedBySelf)
        assertNull(shadowOf(leftover.get()).lastForegroundNotification)
        leftover.destroy()
    }

    @Test
    fun sharingStopsWhenTheServerFailsTheShareAndWarnsOnceWithoutNetwork() {
        // A share with a lifetime of 0 is already expired, so the first post fails and the service
        // stops itself.
        val expired = StubServers.addLocationShare("gymtest", "jnovak", 0)
        val failed = share("gymtest#Student12", expired).get()
        failed.send(fix)
        assertTrue(shadowOf(failed).isStoppedBySelf)

        // Posting for the offline school fails for lack of network, which posts warning 3001 while
        // the service keeps running.
        val offline = share("offline#Student12", "t1").get()
        offline.send(fix)
        assertEquals("No network connection", title(3001))
        // After the warning is cleared, a second failed post does not show it again, so the
        // warning appears once.
        manager.cancelAll()
        offline.send(fix)
        assertNull(nm.getNotification(3001))
        assertFalse(shadowOf(offline).isStoppedBySelf)
    }
}
