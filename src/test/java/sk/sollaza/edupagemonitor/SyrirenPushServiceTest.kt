/*
 * Tests SyrirenPushService and its socket protocol. device marks the network as connected Wi-Fi
 * and writes a fresh device id and server host to notification_ascdeviceid before the service is
 * created. Frames are a 4-byte little-endian length followed by UTF-8 text. The service first
 * sends DEV;<id>, answers each PUSH;<n>;<json> with OK;<n> and a PING with OK, and shows each
 * payload as a notification. Destroying the service must end its worker thread and unregister its
 * receivers.
 */
package sk.sollaza.edupagemonitor

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

import org.syriren.app.AppTest

import stubs.StubServers

class SyrirenPushServiceTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    /** Goes online and gives the service a new device id and [server]; returns the id. */
    private fun device(server: String): String {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val device = UUID.randomUUID().toString()
        // The id goes on the first line and the server on the second, each ending in a newline.
        File(app.filesDir, "notification_ascdeviceid").writeText("$device\n$server\n")
        return device
    }

    @Test
    fun queuedPushInLongUtf8FrameIsAcknowledgedAndShown() {
        val device = device("gymtest")
        // The accented text repeated 12 times makes the payload longer than 255 bytes, so the
        // frame length needs more than one byte and must count bytes rather than characters.
        val text = "Nová známka z matematiky: 1. ".repeat(12)
        val payload = """{"syriren":"gymtest","syriren_userid":"Student12","user_meno":"Ján Novák","data":[{"id":"t1","t":"$text"}]}"""
        StubServers.queuePush(device, payload)

        Robolectric.buildService(SyrirenPushService::class.java).create()
        // Polls for up to about ten seconds until StubServers records the delivery.
        repeat(1000) { if (StubServers.pushDelivered(device).isEmpty()) Thread.sleep(10) }
        assertEquals(listOf(payload), StubServers.pushDelivered(device))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
        assertEquals("Ján Novák", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    /**
     * Puts the byte length little-endian into the first two bytes and zeros into the upper two, so
     * it covers frames under 65536 bytes.
     */
    private fun frame(text: String) = text.toByteArray().let { byteArrayOf(it.size.toByte(), (it.size shr 8).toByte(), 0, 0) + it }

    /**
     * readInt is big-endian, so reverseBytes turns the little-endian length back into a byte
     * count.
     */
    private fun DataInputStream.frame() = ByteArray(Integer.reverseBytes(readInt())).also { readFully(it) }.toString(Charsets.UTF_8)

    @Test
    fun framesSplitOverReadsOrJoinedInOneAreEachHandled() {
        ServerSocket(81, 1, InetAddress.getByName("127.0.0.2")).use { server ->
            val device = device("127.0.0.2")
            val service = Robolectric.buildService(SyrirenPushService::class.java).create()
            server.soTimeout = 10000
            server.accept().use { s ->
                s.soTimeout = 10000
                val input = DataInputStream(s.getInputStream())
                assertEquals("DEV;$device", input.frame())
                val push = frame("""PUSH;1;{"user_meno":"Jan","data":[{"id":"t1","t":"Grade"}]}""")
                // The first 10 bytes, the 4-byte header and six bytes of text, arrive 200 ms
                // before the rest, so the service must hold a partial frame until it completes.
                s.getOutputStream().apply { write(push, 0, 10); flush(); Thread.sleep(200); write(push, 10, push.size - 10) }
                assertEquals("OK;1", input.frame())
                // Two frames sent in one write must each be answered, in order.
                s.getOutputStream().write(frame("""PUSH;2;{"user_meno":"Jan","data":[{"id":"t2","t":"Message"}]}""") + frame("PING"))
                assertEquals(listOf("OK;2", "OK"), listOf(input.frame(), input.frame()))
            }
            service.destroy()
        }
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
        // Both pushes land in visual 10, with the newest first.
        assertEquals("Number of messages: 2\nMessage\nGrade", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun destroyedServiceUnregistersAndEndsItsThreadWhileConnected() {
        val device = device("gymtest")
        val service = Robolectric.buildService(SyrirenPushService::class.java).create()
        // Waits until StubServers sees the connection, so that destroy happens while the socket is
        // open.
        repeat(1000) { if (!StubServers.pushConnected(device)) Thread.sleep(10) }
        assertTrue(StubServers.pushConnected(device))
        service.destroy()
        service.get().worker.join(5000)
        assertFalse(service.get().worker.isAlive)
        // No receiver registered by a class nested in SyrirenPushService may remain.
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver.javaClass.enclosingClass == SyrirenPushService::class.java })
    }
}
