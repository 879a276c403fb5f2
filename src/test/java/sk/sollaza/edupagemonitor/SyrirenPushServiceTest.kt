package sk.sollaza.edupagemonitor

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo

import java.io.File
import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

import org.syriren.app.AppTest

import stubs.StubServers

class SyrirenPushServiceTest : AppTest() {
    @Test
    fun queuedPushInLongUtf8FrameIsAcknowledgedAndShown() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val device = UUID.randomUUID().toString()
        File(app.filesDir, "notification_ascdeviceid").writeText("$device\ngymtest\n")
        val text = "Nová známka z matematiky: 1. ".repeat(12)
        val payload = """{"syriren":"gymtest","syriren_userid":"Student12","user_meno":"Ján Novák","data":[{"id":"t1","t":"$text"}]}"""
        StubServers.queuePush(device, payload)

        Robolectric.buildService(SyrirenPushService::class.java).create()
        repeat(1000) { if (StubServers.pushDelivered(device).isEmpty()) Thread.sleep(10) }
        assertEquals(listOf(payload), StubServers.pushDelivered(device))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
        assertEquals("Ján Novák", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
