/*
 * Checks the phone side of watch communication. Without Wearable services, listing watches fails
 * with a logged error and returns an empty JSON object, yet a reply the watch sends to /get-data
 * still reaches the page as a watch_msg event carrying the request id from getData. A second test
 * asks the Horologist phone listener to launch the app and expects MainActivity to start.
 * WatchMessageBus replays its last message to new collectors, so its replay cache is cleared after
 * each test to keep it from leaking into the next.
 */
package org.syriren.app.watch

import com.google.android.gms.wearable.MessageEvent
import com.google.android.horologist.data.AppHelperResult
import com.google.android.horologist.data.AppHelperResultCode
import com.google.android.horologist.data.launchRequest
import com.google.android.horologist.data.ownAppConfig
import com.google.android.horologist.datalayer.phone.PhoneDataLayerListenerService

import kotlinx.coroutines.flow.MutableSharedFlow

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import org.syriren.app.AppTest
import org.syriren.app.SyrirenApplication
import org.syriren.app.data.WatchProvider
import org.syriren.app.ui.MainActivity

class WatchTest : AppTest() {
    @After
    fun forgetTheReplayedMessage() = (WatchMessageBus::class.java.getDeclaredField("_messages")
        .apply { isAccessible = true }.get(null) as MutableSharedFlow<*>).resetReplayCache()

    @Test
    fun withoutWearableNoWatchIsListedButARequestsReplyReachesThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val watch = shadowOf(activity.webView).getJavascriptInterface("NativeWatchProvider") as WatchProvider
        fun failures() = ShadowLog.getLogsForTag("WatchCommunication").count { "Wearable.API is not available" in it.msg }
        // Waits up to about three seconds for the start-up attempts to log at least two failures
        // before the baseline is taken.
        repeat(300) { if (failures() < 2) Thread.sleep(10) }
        val before = failures()
        watch.refreshWatches()
        // refreshWatches must add at least one more failure to the log.
        repeat(300) { if (failures() == before) Thread.sleep(10) }
        assertTrue(failures() > before)
        assertEquals("{}", watch.getWatches())
        assertEquals("test", watch.syncTimetable("""{"days":[]}"""))

        val reqId = watch.getData("node-1", "settings")
        // The message is delivered while the app counts as being in the foreground.
        SyrirenApplication.isInForeground = true
        Robolectric.buildService(MessageService::class.java).create().get().onMessageReceived(object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = "/get-data"
            override fun getSourceNodeId() = "node-1"
            // The payload is the request id followed directly by the JSON reply, with no
            // separator.
            override fun getData() = "$reqId{\"beep\":true}".toByteArray()
        })
        assertTrue(scripts(activity).any { "'watch_msg', {detail: {\"type\":\"response\",\"reqId\":\"$reqId\",\"res\":{\"beep\":true}}}" in it })
    }

    @Test
    fun watchAsksThePhoneToOpenTheApp() {
        val service = Robolectric.buildService(PhoneDataLayerListenerService::class.java).create().get()
        val answer = service.onRequest("node-1", "/data_layer_app_helper/launch_app", launchRequest { ownApp = ownAppConfig {} }.toByteArray())
        assertEquals(AppHelperResultCode.APP_HELPER_RESULT_SUCCESS, AppHelperResult.parseFrom(answer.result).code)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
