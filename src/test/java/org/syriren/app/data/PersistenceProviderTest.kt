/*
 * Tests the NativePersistenceProvider bridge of a MainActivity. It covers tables per school and
 * user with keys chosen by LIKE patterns, global data, clearing, the device key and the old
 * settings file. It also covers transactions on bad input, odd names, and replacing the database
 * and assets from base64 zips. Each row is a JSON object of data, validity and lastsync.
 */
package org.syriren.app.data

import android.os.Handler
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity

class PersistenceProviderTest : AppTest() {
    private val a by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val p by lazy { shadowOf(a.webView).getJavascriptInterface("NativePersistenceProvider") as PersistenceProvider }
    /**
     * Synced in 2030, so no cutoff in these tests removes it.
     */
    private val new = row("2030-01-01 00:00:00")

    private fun row(lastsync: String) = """{"data":"d","validity":1,"lastsync":"$lastsync"}"""
    private fun keys(json: String) = JSONObject(json).keys().asSequence().sorted().joinToString()
    /**
     * Each entry holds its own name as content, so reading a file shows which entry landed there.
     */
    private fun zip(vararg entries: String) = Base64.encodeToString(ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
    }.toByteArray(), 0)

    @Test
    fun pageStoresReadsAndClearsItsData() {
        val assets = File(a.filesDir, "assets/gymtest/app.js").apply { parentFile!!.mkdirs(); writeText("x") }
        p.storeData("news", """{"n1":$new,"x1":$new}""", "gymtest", "Student12")
        // n% matches n1 but not x1; the same table under user Student13 is empty.
        assertEquals("""{"n1":$new}""", p.getData("news", "n%", "gymtest", "Student12"))
        assertEquals("{}", p.getData("news", "n%", "gymtest", "Student13"))
        p.storeGlobalData("login", """{"lastUser":{"syriren":"gymtest"},"other":{}}""")
        p.clearGlobalData("login", "other")
        assertEquals("gymtest", JSONObject(p.getGlobalData("login", "%")).getJSONObject("lastUser").getJSONObject("data")["syriren"])
        p.clearAllUserData()
        assertEquals("{}", p.getData("news", "%", "gymtest", "Student12"))
        // clearAllUserData also removes downloaded assets but keeps the global lastUser entry.
        assertFalse(assets.exists())
        assertEquals("lastUser", keys(p.getGlobalData("login", "%")))

        val key = p.getDeviceKey()
        assertTrue(File(a.filesDir, "deviceKey").delete())
        // Deleting the file does not lose the key: a new provider gives the same key and writes it
        // back.
        assertEquals(key, PersistenceProvider().getDeviceKey())
        assertEquals(key, File(a.filesDir, "deviceKey").readText())
        // Without local_store the answer is ""; with it, its bytes come back base64.
        assertEquals("", p.getOldSettingsFile())
        File(a.filesDir, "local_store").writeText("old")
        assertEquals("old", String(Base64.decode(p.getOldSettingsFile(), 0)))
    }

    @Test
    fun likeKeysMaxSyncOlderKeysAndDailyPurge() {
        val old = row("2000-01-01 00:00:00")
        p.storeData("t", """{"a1":$old,"a2":$new,"b1":$new,"c1":$new}""")
        assertEquals("a1, a2", keys(p.getData("t", "a%")))
        // The last argument is a cutoff: a1 from 2000 goes, a2 from 2030 stays, and b1 and c1 lie
        // outside a%.
        p.clearData("t", "a%", "", "", "2020-01-01 00:00:00")
        assertEquals("a2, b1, c1", keys(p.getData("t", "%")))
        // Here a2 is removed while b1 and c1 stay.
        p.clearOlderKeys("t", "b1", "", "")
        assertEquals("b1, c1", keys(p.getData("t", "%")))
        // An empty cutoff removes every b% row.
        p.clearData("t", "b%", "", "", "")
        p.storeData("t", """{"o1":$old}""")
        // With c1 matched, c1 gets validity 0 and the old o1 row is gone; when "x" matches nothing
        // below, o1 stays.
        p.invalidateTableKeys("t", "c%")
        assertEquals("""{"c1":${new.replace("1,", "0,")}}""", p.getData("t", "%"))
        p.storeData("t", """{"o1":$old}""")
        p.invalidateTableKeys("t", "x")
        assertEquals("c1, o1", keys(p.getData("t", "%")))
    }

    @Test
    fun badValuesEndTheirTransaction() {
        // A text value where a row object is due makes the store fail; the open transaction must
        // still end, so the later store works.
        runCatching { p.storeData("t", """{"a1":$new,"a2":"text"}""") }
        assertFalse(p.db!!.inTransaction())
        runCatching { p.storeGlobalData("g", """{"k":{},"n":1}""") }
        assertFalse(p.db!!.inTransaction())
        p.storeData("t", """{"b1":$new}""")
        assertEquals("b1", keys(p.getData("t", "%")))
    }

    @Test
    fun oddSchoolAndUserNamesStayOneTable() {
        // Quotes, a semicolon, dashes, spaces and a parenthesis stay part of the names, giving one
        // table that the plain names don't reach.
        p.storeData("t", """{"k":$new}""", "gym'test;--", "Student 1\")")
        assertEquals("k", keys(p.getData("t", "k", "gym'test;--", "Student 1\")")))
        assertEquals("{}", p.getData("t", "k", "gymtest", "Student1"))
    }

    @Test
    fun replaceDataFileAndAssetsKeepZipEntriesInside() {
        // Runs the call on another thread and waits, then drops what was posted to the activity's
        // handler.
        fun offMain(call: () -> Unit) {
            thread { call() }.join()
            ReflectionHelpers.getField<Handler>(a, "mHandler").removeCallbacksAndMessages(null)
        }
        p.getData("t", "%")
        offMain { p.replaceAssets(zip("assets/gymtest/app.js", "datacache.db")) }
        assertEquals("assets/gymtest/app.js", File(a.filesDir, "assets/gymtest/app.js").readText())
        assertEquals("datacache.db", a.getDatabasePath("datacache.db").readText())
        // A zip with a .. entry is refused as a whole: neither its asset nor the outside file
        // appears.
        offMain { PersistenceProvider().replaceAssets(zip("assets/zsdemo/app.js", "../evil.txt")) }
        assertFalse(File(a.filesDir, "assets/zsdemo/app.js").exists() || File(a.dataDir, "evil.txt").exists())
        offMain { PersistenceProvider().replaceDataFile(Base64.encodeToString("db".toByteArray(), 0)) }
        assertEquals("db", a.getDatabasePath("datacache.db").readText())

        val zipFile = File(a.filesDir, "z.zip").apply { writeBytes(Base64.decode(zip("ok.txt", "../evil.txt"), 0)) }
        // unpackZip instead skips the .. entry, unpacks ok.txt and reports true.
        assertTrue(SyrirenUtils.unpackZip(File(a.filesDir, "unpacked").path, zipFile.path))
        assertEquals("ok.txt", File(a.filesDir, "unpacked/ok.txt").readText())
        assertFalse(File(a.filesDir, "evil.txt").exists())
    }
}
