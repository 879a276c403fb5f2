package org.syriren.app

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.google.firebase.FirebaseApp

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

import org.syriren.app.data.LoginProvider
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.data.ScannerProvider
import org.syriren.app.data.WebviewProvider
import org.syriren.app.ui.WebViewActivity
import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient

import sk.sollaza.edupagemonitor.SyrirenNotificationsManager

/** Keeps every script the app hands the page, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Kept before calling on, so ShadowWebView still records its last script as before.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Base of the app's tests. Robolectric keeps static state from test to test, so each test starts
 * from the app's state at a fresh process start.
 */
@RunWith(RobolectricTestRunner::class)
// The JVM's own TLS reaches the stand-in servers; Robolectric's Conscrypt breaks its EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    @Before
    fun freshProcessState() {
        PersistenceProvider.inst = PersistenceProvider()
        LoginProvider.inst = LoginProvider()
        ScannerProvider.inst = ScannerProvider()
        WebviewProvider._insts.clear()
        WebViewActivity.javascriptResponded = false
        SyrirenWebViewClient.clearAssetsSyriren()
        SyrirenWebViewClient.assetsChecked = HashMap()
        SyrirenWebViewClient.firstAssetDownloaded = false
        SyrirenWebViewClient.forceCheckAssets = false
        SyrirenWebViewClient.wasForceCheckAssets = false
        // Timers are cancelled so they cannot fire into the next test.
        SyrirenWebViewClient.checkAssetsTimer?.cancel()
        SyrirenWebViewClient.checkAssetsTimer = null
        SyrirenWebViewClient.assetsTimer?.cancel()
        SyrirenWebViewClient.assetsTimer = null
        SyrirenApplication.numExceptionsCounter = 0
        SyrirenWebViewClient.jsResponseTimerPaused = false
        SyrirenWebViewClient.jsResponseDownloadingUrl = false
        // This private static has no reset call, so it is nulled by reflection.
        SyrirenNotificationsManager::class.java.getDeclaredField("m_SyrirenNotificationsManager")
            .apply { isAccessible = true }.set(null, null)
        // FileProvider caches path settings per authority in sCache. Clearing it makes them be
        // read again against this test's files dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Drops the FirebaseApp instances so the next start initialises them again.
        FirebaseApp.clearInstancesForTest()
    }

    /** Every script handed to the activity's page so far, after running what is posted to the main thread. */
    fun scripts(activity: WebViewActivity): List<String> {
        // Scripts posted to the main looper only run once it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<RecordingWebView>(activity.webView).scripts
    }
}
