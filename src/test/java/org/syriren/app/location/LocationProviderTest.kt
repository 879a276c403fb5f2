/*
 * Checks the location bridge the page calls, covering permission requests and state, one-shot and
 * tracked locations, background sharing through LocationService, and opening a map. Answers come
 * back as JSON strings, and tracking results reach the page later as scripts with a
 * location_update event. Play services are missing under Robolectric, so that event carries an
 * ApiException. The second test relaunches the activity several times to check that a background
 * share stopped after relaunch is not resumed.
 */
package org.syriren.app.location

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Looper

import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity

class LocationProviderTest : AppTest() {
    @Test
    fun pageGetsPermissionStateLocationErrorWithoutPlayServicesAndMaps() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val location = shadowOf(activity.webView).getJavascriptInterface("NativeLocationProvider") as LocationProvider
        // Before any grant the bridge answers with a no_permission error instead of looking up a
        // location.
        assertEquals("""{"status":"error","error":"no_permission"}""", location.getLocation(true, "high"))
        // A request for fine location asks for fine and coarse together, in that order.
        location.requestPermission("fine")
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // With only fine granted, coarse is reported false while background, available and enabled
        // are true.
        assertEquals("""{"fine":true,"coarse":false,"background":true,"available":true,"enabled":true}""", location.hasPermission())
        assertEquals("""{"status":"success"}""", location.getLocation(true, "high"))
        assertEquals("""{"success":true}""", location.trackLocation(5000))
        location.stopTracking()
        // Polls up to 300 times at 10 ms (about three seconds) for a location_update script, since
        // the result arrives from a background callback.
        repeat(300) { if (scripts(activity).none { "location_update" in it }) Thread.sleep(10) }
        assertTrue(scripts(activity).any { "'location_update', {detail: {\"status\":\"error\",\"error\":\"com.google.android.gms." +
            "common.api.ApiException: 17: API: LocationServices.API is not available on this device." in it })

        location.showInMaps("""{"latitude":48.15,"longitude":17.11}""", "Gym Test")
        // The coordinates appear twice in the geo URI, once as the point and once in the query,
        // with the label form-encoded in parentheses.
        assertEquals("geo:48.15,17.11?q=48.15,17.11(Gym+Test)", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backgroundSharingStoppedAfterRelaunchStaysStopped() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(ACCESS_FINE_LOCATION)
        fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .let { shadowOf(it.webView).getJavascriptInterface("NativeLocationProvider") as LocationProvider }
        // Starting background sharing starts LocationService; clearing the started list lets the
        // next check see only the relaunch's start.
        launch().trackLocationBackground(1000, "/app/?cmd=LocationShare", "gymtest#Student12", "t1")
        app.clearStartedServices()

        val relaunched = launch()
        // A fresh activity restarts the service for the share saved earlier.
        assertEquals(LocationService::class.java.name, app.nextStartedService.component!!.className)
        relaunched.stopTracking()
        assertEquals(LocationService::class.java.name, app.nextStoppedService.component!!.className)
        launch()
        // Once stopTracking has run, the next launch starts no service.
        assertNull(app.nextStartedService)
    }
}
