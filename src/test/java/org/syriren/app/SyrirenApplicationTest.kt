/*
 * Shared polling helpers, plus a crash test. An exception nobody catches is written to crash.txt
 * with its message and stack trace and passed to the earlier handler. The next onCreate then sends
 * it to the crash reports StubServers records and removes the file.
 */
package org.syriren.app

import android.os.Looper

import java.io.File

import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.StubServers

/** Runs what other threads posted to the main thread until [what] gives a value (10 s at most). */
internal fun <T : Any> idleUntil(what: () -> T?): T {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Idling each round runs callbacks posted by other threads; the loop returns as soon as
        // what gives non-null.
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}

/** The newest report the stand-in crash server took whose description holds [text]. */
internal fun crashReportWith(text: String) = idleUntil {
    // Searches the "popis" field of each report StubServers recorded.
    StubServers.crashReports().lastOrNull { (it["popis"] as String).contains(text) }
}

class SyrirenApplicationTest : AppTest() {
    @Test
    fun uncaughtExceptionIsSavedAndSentAtNextStart() {
        StubServers.start()
        val app = RuntimeEnvironment.getApplication() as SyrirenApplication
        var passedOn: Throwable? = null
        // Captures what the app hands on, so the test sees the same throwable.
        app.defaultUncaughtHander = Thread.UncaughtExceptionHandler { _, e -> passedOn = e }
        val crash = IllegalStateException("boom " + System.nanoTime())

        Thread { throw crash }.apply { start(); join() }
        val file = File(app.filesDir, "crash.txt")
        assertTrue(file.readText().contains("NativeError:${crash.message}\n\nstacktrace:\n"))
        assertSame(crash, passedOn)

        // Calling onCreate again plays the next app start.
        app.onCreate()
        assertTrue((crashReportWith("NativeError:${crash.message}")["popis"] as String).contains("app version: 2.2.0"))
        idleUntil { true.takeIf { !file.exists() } }
    }
}
