// Starts the app as the README says: MainActivity under Robolectric (its host here), with the
// stand-in servers of stubs/. It plays the WebView engine's part for the URL the activity loads by
// passing it through the activity's own WebViewClient.shouldInterceptRequest, and prints what the
// app shows. Run by `mvn -Dtest=StartApp`; surefire's default includes leave it out of `mvn test`.
import android.net.Uri
import android.webkit.WebResourceRequest

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

import org.syriren.app.ui.MainActivity

import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
// The JVM's own TLS reaches the stand-in servers; Robolectric's Conscrypt breaks its EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    @Test
    fun start() {
        StubServers.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        val url = webView.lastLoadedUrl
        println("MainActivity loads: $url")

        val bridges = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
            .apply { isAccessible = true }.get(webView) as Map<*, *>
        println("JavaScript bridges: " + bridges.keys.map { "$it" }.sorted().joinToString())

        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        val page = webView.webViewClient.shouldInterceptRequest(activity.webView, request)
        println("Page (${page?.mimeType}):")
        println(page?.data?.reader()?.readText())
        println("Asset cache: " + activity.filesDir.resolve("assets").walk().filter { it.isFile }
            .joinToString { it.relativeTo(activity.filesDir).path })
    }
}
