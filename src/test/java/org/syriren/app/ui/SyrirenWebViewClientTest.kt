/*
 * Drives the activity's WebView client directly, without a page engine, and checks several
 * behaviours: caching school assets under filesDir/assets, recording their hashes in
 * versions.json, refetching on a force reload or an .invalid marker, serving local files on the
 * app host, and posting crash uploads. EngineRequest and the pageRequest and pageFetch extensions
 * hand a URL to shouldInterceptRequest the way the engine would, and pageFetch reads the returned
 * body as a string. Each test starts StubServers first, then builds MainActivity through
 * Robolectric. The file helper creates or locates paths relative to the activity's filesDir.
 */
package org.syriren.app.ui

import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest

import java.io.File
import java.util.zip.ZipInputStream

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.data.WebviewProvider
import org.syriren.app.data.sha256
import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient
import org.syriren.app.idleUntil

import stubs.StubServers

/** A request as the WebView engine hands it to shouldInterceptRequest. */
internal class EngineRequest(url: String, private val method: String = "GET") : WebResourceRequest {
    /**
     * The URL is parsed once, so getUrl returns the same Uri on every call.
     */
    private val uri = Uri.parse(url)
    override fun getUrl() = uri
    /**
     * Reported as a main-frame, non-redirect, gesture-free request with no headers, so the client
     * sees a plain top-level load.
     */
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = mapOf<String, String>()
}

/**
 * Uses the client installed on the activity's WebView, so the activity must already be set up; a
 * null result means the client leaves the load to the engine.
 */
internal fun WebViewActivity.pageRequest(url: String, method: String = "GET") =
    webView!!.webViewClient.shouldInterceptRequest(webView, EngineRequest(url, method))

/**
 * Gives null both when the client declines the request and when the response has no data stream.
 */
internal fun WebViewActivity.pageFetch(url: String) = pageRequest(url)?.data?.readBytes()?.let { String(it) }

class SyrirenWebViewClientTest : AppTest() {
    @Before
    fun startServers() = StubServers.start()

    /**
     * Runs the full create, start and resume lifecycle, so the WebView and its client exist before
     * any request.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * With text, it creates missing parent folders and overwrites the file; without text, it only
     * returns the File, which need not exist.
     */
    private fun WebViewActivity.file(path: String, text: String? = null) =
        File(filesDir, path).apply { if (text != null) { parentFile!!.mkdirs(); writeText(text) } }

    @Test
    fun loginPageIsCachedWithItsVersionAndReusedWithoutServer() {
        val a = start().get()
        val url = shadowOf(a.webView).lastLoadedUrl
        val page = a.pageFetch(url)!!
        // The fetched page must have been written under the login1 folder at its own path.
        val cached = a.file("assets/login1/app/Login")
        assertEquals(page, cached.readText())
        // The page carries its version in an eav HTML comment, and the client must have recorded
        // that same hex value for login1 and /app/Login.
        val eav = Regex("<!--eav:([a-f0-9]+)-->").find(page)!!.groupValues[1]
        assertEquals(eav, SyrirenWebViewClient.getResourceVersion("login1", "/app/Login", a))

        // Overwriting the cached file proves that the next fetch is served from disk rather than
        // from the server.
        cached.writeText("cached copy")
        assertEquals("cached copy", a.pageFetch(url))
    }

    @Test
    fun forceReloadAndInvalidMarkRefetchAndVersionsFileSurvivesRestart() {
        val c = start()
        val a = c.get()
        val url = "https://gymtest.syriren.org/css/app.css"
        val server = a.pageFetch(url)!!
        // Stale content is planted before a request with appForceReload=1; the flag must make the
        // client refetch and replace it, and the extra v parameter must not change which file is
        // used.
        val css = a.file("assets/gymtest/css/app.css", "stale")
        assertEquals(server, a.pageFetch("$url?v=2&appForceReload=1"))

        css.writeText("stale")
        // An .invalid marker next to a cached file forces one refetch, after which the marker is
        // removed.
        val invalid = a.file("assets/gymtest/css/app.css.invalid", "1")
        assertEquals(server, a.pageFetch(url))
        assertFalse(invalid.exists())

        // After instance state is saved, versions.json must hold the SHA-256 of the bytes the
        // server sent.
        c.saveInstanceState(Bundle())
        val versions = JSONObject(a.file("assets/versions.json").readText()).getJSONObject("gymtest")
        assertEquals(sha256(server.toByteArray()), versions.getString("/css/app.css"))
        // Clearing in-memory state acts like a restart: the stale file on disk is served again
        // because versions.json still lists it.
        SyrirenWebViewClient.clearAssetsSyriren()
        css.writeText("stale")
        assertEquals("stale", a.pageFetch(url))
    }

    @Test
    fun checkAssetsAppliesServerAnswerAndBridgeClearsOnlyInsideSchoolFolder() {
        val a = start().get()
        val bridge = shadowOf(a.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        // srcedupage.txt names the school folder that the bridge reports and works in.
        a.file("assets/srcedupage.txt", "gymtest")
        // versions.json lists three cached assets with outdated hashes, one of which the server no
        // longer has.
        a.file("assets/versions.json", """{"gymtest":{"/css/app.css":"old","/css/gone.css":"x","/app/Main":"old"}}""")
        val css = a.file("assets/gymtest/css/app.css", "old")
        val gone = a.file("assets/gymtest/css/gone.css", "x")
        a.file("assets/gymtest/app/Main", "old")
        // Drops in-memory state so that checkAssets reads the files just written.
        SyrirenWebViewClient.clearAssetsSyriren()

        // Expected outcome: app.css is replaced by the server copy, gone.css is deleted, and
        // app/Main is only marked .invalid rather than downloaded.
        bridge.checkAssets()
        assertEquals(File("stubs/data/schools/gymtest/css/app.css").readText(), css.readText())
        assertFalse(gone.exists())
        assertTrue(a.file("assets/gymtest/app/Main.invalid").exists())
        // The page learns which paths changed through window.appReceivedNewAssets, and the JSON
        // escapes each slash as \/.
        val told = scripts(a).last()
        assertTrue(told, told.startsWith("window.appReceivedNewAssets && window.appReceivedNewAssets(["))
        assertTrue(told.contains("\"\\/css\\/app.css\"") && told.contains("\"\\/app\\/Main\""))

        assertEquals("gymtest", bridge.getAssetsSyriren())
        // A path that leaves the school folder through .. is refused, so versions.json survives.
        bridge.clearAsset("../versions.json")
        assertTrue(a.file("assets/versions.json").exists())
        // Clearing a path inside the folder removes both the file and its .invalid marker.
        bridge.clearAsset("app/Main")
        assertFalse(a.file("assets/gymtest/app/Main").exists() || a.file("assets/gymtest/app/Main.invalid").exists())
        bridge.clearAllAssets()
        assertFalse(a.file("assets").exists())
    }

    @Test
    fun oldJsVersionInCachedPageReloadsPageOnFirstDownload() {
        val a = start().get()
        // The cached login page declares version 2000.1; the first download of app.js must make
        // the activity reload the login page with mobile, mobileApp and sparams parameters.
        a.file("assets/gymtest/app/Login", """<script>window.AscMobileAppVersion = "2000.1";</script>""")
        a.pageFetch("https://gymtest.syriren.org/js/app.js")
        // The reload happens asynchronously, so the test waits through idleUntil for a gymtest URL
        // to be loaded.
        assertEquals("https://gymtest.syriren.org/app/Login?mobile=2&mobileApp=2020.0.1&sparams=",
            idleUntil { shadowOf(a.webView).lastLoadedUrl.takeIf { it.startsWith("https://gymtest") } })
    }

    @Test
    fun appHostServesLocalFilesPlainAndBase64() {
        val a = start().get()
        val f = a.file("externalfiles/photo.txt", "hi")
        assertEquals("hi", a.pageFetch("https://app/" + f.path))
        assertEquals("aGk=\n", a.pageFetch("https://app/b64/" + f.path))
        // A missing file is not served, and neither is user.ks, whether named directly or reached
        // through ..; the client returns null for each.
        assertNull(a.pageRequest("https://app/" + f.path + ".none"))
        assertNull(a.pageRequest("https://app/" + a.file("user.ks", "{}").path))
        assertNull(a.pageRequest("https://app/" + f.parent + "/../user.ks"))
    }

    @Test
    fun crashfPostUploadsAppFilesToCrashServer() {
        val a = start().get()
        // nanoTime makes the file name unique, so a report from an earlier test cannot match it.
        val name = "assets/gymtest/js/t${System.nanoTime()}.js"
        a.file(name, "x")
        // The POST to crashf.php is not answered locally; the upload runs in the background.
        assertNull(a.pageRequest("https://gymtest.syriren.org/app/crashf.php", "POST"))
        // Lists the entry names in a report's crashlog.zip part; a report without that part gives
        // an empty list.
        fun files(r: Map<String, Any>) = ZipInputStream((r["crashlog.zip"] as ByteArray? ?: ByteArray(0)).inputStream())
            .use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // Waits for the report whose zip holds the new asset; that report must also set
        // acceptFiles and include datacache.db.
        val sent = idleUntil { StubServers.crashReports().lastOrNull { name in files(it) } }
        assertEquals("1", sent["acceptFiles"])
        assertTrue("datacache.db" in files(sent))
    }
}
