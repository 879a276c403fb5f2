/*
 * Exposes native Android features to script in a WebView page. Each @JavascriptInterface method
 * either returns a value right away, such as device data, token state, dark mode or keys, or acts
 * on the hosting WebViewActivity. Bridge calls arrive on a WebView background thread, so any work
 * that touches views is moved to the UI thread with runOnUiThread or a Main-dispatcher coroutine.
 * Asynchronous operations take a requestId from the page and answer later by evaluating
 * window.AscAsyncResponse(requestId, payload) in the WebView. Notification token state lives in
 * SyrirenApplication and persisted data, and queryNotificationToken is the synchronized path that
 * fetches it from Firebase and records the outcome.
 */
package org.syriren.app.data

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope

import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.io.deleteRecursively

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.syriren.app.SyrirenApplication
import org.syriren.app.nfc.ReaderKeys
import org.syriren.app.ui.SyrirenLoggedActivity
import org.syriren.app.ui.WebViewActivity
import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient
import org.syriren.app.ui.scanner.LibraryScannerActivity
import org.syriren.app.ui.scanner.QrScanActivity
import org.syriren.app.ui.scanner.ScannerActivity
import org.json.JSONObject
import org.json.JSONTokener

import sk.sollaza.edupagemonitor.SyrirenBroadcastReceiver
import sk.sollaza.edupagemonitor.SyrirenNotificationsManager

class WebviewProvider(val webViewActivity: WebViewActivity): AbstractProvider() {

    companion object {
        /**
         * Keyed by activity instance, so a recreated activity gets its own provider rather than
         * reusing one bound to an older activity.
         */
        var _insts = HashMap<WebViewActivity, WebviewProvider>()

        /**
         * Creates the provider for an activity on the first request and returns that same instance
         * on later requests.
         */
        public fun getInst(webViewActivity: WebViewActivity): WebviewProvider {
            if (!_insts.containsKey(webViewActivity)) {
                _insts[webViewActivity] = WebviewProvider(webViewActivity)
            }

            return _insts[webViewActivity]!!
        }
    }

    /**
     * Epoch milliseconds of the last token query started by getNotificationsTokenEx0. Its starting
     * value of zero makes the five-hour staleness check pass on the first non-waiting call.
     */
    var notificationTokenQueried: Long = 0

    /**
     * Maps the page's class name to an activity, and any unrecognised name falls back to
     * SyrirenLoggedActivity. Params are forwarded to that activity as string extras.
     */
    @JavascriptInterface
    public fun startNativeView(className:String,params:String) {
        val destclass = when (className) {
            "QrScan" -> QrScanActivity::class.java
            "LibraryScanner" -> LibraryScannerActivity::class.java
            "Scanner" -> ScannerActivity::class.java
            else -> SyrirenLoggedActivity::class.java
        }

        val intent = Intent(webViewActivity, destclass).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // params must be empty or the text of a JSON object, and any other JSON value makes the
        // cast throw. getString coerces values, so {"mode":1} becomes the extra mode="1".
        if (params!="") {
            val bundle = Bundle()
            val json = JSONTokener(params).nextValue() as JSONObject
            for(key in json.keys()) {
                bundle.putString(key, json.getString(key))
            }
            intent.putExtras(bundle)
        }
        webViewActivity.startActivity(intent)
    }

    /**
     * Sends the task to the background and keeps the activity alive, whereas exit finishes the
     * activity.
     */
    @JavascriptInterface
    public fun finish() {
        webViewActivity.runOnUiThread {
            CrashReporter.log("app exit - moveTaskToBack")
            webViewActivity.moveTaskToBack(true)
        }
    }

    @JavascriptInterface
    public fun exit() {
        webViewActivity.runOnUiThread {
            CrashReporter.log("app exit - exit")
            webViewActivity.finish()
        }
    }

    @JavascriptInterface
    public fun refresh() {
        webViewActivity.runOnUiThread {
            webViewActivity.refresh()
        }
    }

    @JavascriptInterface
    public fun refreshOnSyriren(syriren:String) {
        webViewActivity.runOnUiThread {
            webViewActivity.refresh(syriren)
        }
    }

    /**
     * Both status bar setters only store a value and then call updateDarkMode, which is where the
     * colour is applied.
     */
    @JavascriptInterface
    public fun setStatusBarColor(color:String) {
        webViewActivity.statusBarColor = color
        webViewActivity.updateDarkMode()
    }
    @JavascriptInterface
    public fun setDefaultStatusBarColor() {
        webViewActivity.statusBarColor = ""
        webViewActivity.updateDarkMode()
    }

    /**
     * Debugging is enabled only when the pin matches and the app carries FLAG_DEBUGGABLE. In every
     * other case a toast reports that it stayed off.
     */
    @JavascriptInterface
    public fun enableDebug(pin:String) {
        // Remote debugging of the page is for debuggable builds only.
        if (pin == "524450" && (webViewActivity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            webViewActivity.runOnUiThread {
                // setWebContentsDebuggingEnabled is a static setting that applies to every WebView
                // in the process, not just this one.
                WebView.setWebContentsDebuggingEnabled(true);
                Toast.makeText(SyrirenApplication.context, "Debugging enabled", Toast.LENGTH_LONG).show()
            }
        }
        else {
            webViewActivity.runOnUiThread {
                Toast.makeText(SyrirenApplication.context, "Debugging not enabled", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns only the cached token, or an empty string when none is known. It never starts a
     * query.
     */
    @JavascriptInterface
    public fun getNotificationsToken() : String {
        return SyrirenApplication.notificationsToken ?: "";
    }

    /**
     * On success token is set and error is null. A timeout gives a null token with "timeout". Any
     * other failure gives an empty token with an error text.
     */
    public data class QueryNotificationTokenResult(val token: String?, val error: String?)
    /**
     * Synchronized on the provider, so the bridge thread and IO coroutines wait their turn instead
     * of running overlapping blocking requests. Tasks.await throws on the main thread, so callers
     * run this on the bridge thread or on Dispatchers.IO.
     */
    @Synchronized
    fun queryNotificationToken(useTimeout:Boolean) : QueryNotificationTokenResult {
        FirebaseApp.initializeApp(webViewActivity.applicationContext)
        var token:String? = null
        var error:String? = null

        try {
            FirebaseApp.initializeApp(webViewActivity.applicationContext)

            val task = FirebaseMessaging.getInstance().token
            if (useTimeout) {
                // With a timeout the wait is capped at 10 seconds. Without one, the background
                // coroutine waits for as long as Firebase takes.
                token = Tasks.await(task, 10000, TimeUnit.MILLISECONDS)
            } else {
                token = Tasks.await(task)
            }
        } catch (ex:TimeoutException) {
            CrashReporter.log("getNotificationsTokenSync timeout: "+(ex.message ?: "-"));
            token = null
            error = "timeout"
        } catch (ex:Exception) {
            CrashReporter.log("getNotificationsTokenSync failed: "+(ex.message ?: "-"));
            token = ""
            // I/O failures, whether thrown directly or carried as the cause, become "ioerror" so
            // the page can tell network problems apart. Other failures pass their message, which
            // may be null.
            error = if (ex is IOException || ex.cause is IOException) "ioerror" else ex.message
        }

        /**
         * Every outcome is recorded in SyrirenApplication, including failures.
         */
        SyrirenApplication.updateNotificationToken(token, error);

        return QueryNotificationTokenResult(token, error);
    }

    /**
     * Builds the page's view of notification state. It picks a token from memory or persisted
     * data, then queries Firebase synchronously, in the background or not at all. It reports the
     * token, permission, error, Play Services availability, and whether the persisted token
     * belonged to another device id.
     */
    fun getNotificationsTokenEx0(waitForToken:Boolean, forceRefresh:Boolean=false) : JSONObject {
        var token:String? = SyrirenApplication.notificationsToken;
        val deviceId:String = SyrirenApplication.deviceId;
        var isNewDevice:Boolean = false;
        var error:String? = null;

        if (token.isNullOrEmpty()) {
            // if not loaded from network yet, try to use persisted values
            val persisted = PersistenceProvider.inst.getGlobalDataKey("login", "notifToken")
            // Persisted values are reused only when they were saved for the current device id. A
            // non-empty saved id that differs marks a new device, while a missing saved id does
            // not.
            val savedDeviceId:String? = persisted?.optString("deviceId");
            if (savedDeviceId == deviceId) {
                token = persisted?.optString("val")
                error = persisted?.optString("error");
                // Only a non-empty persisted token is promoted into memory, so later calls skip
                // the persistence lookup.
                if (!token.isNullOrEmpty()) {
                    SyrirenApplication.notificationsToken = token;
                }
            }
            else {
                isNewDevice = !savedDeviceId.isNullOrEmpty();
            }
        }

        // forceRefresh always queries. It blocks with the timeout when waitForToken is set;
        // otherwise a background coroutine updates SyrirenApplication, but its result does not
        // reach this return value.
        if (forceRefresh) {
            if (waitForToken) {
                val resultT = queryNotificationToken(true);
                token = resultT.token
                error = resultT.error
                notificationTokenQueried = Date().time
            } else {
                notificationTokenQueried = Date().time;
                viewModelScope.launch(Dispatchers.IO) {
                    queryNotificationToken(false);
                }
            }
        }
        else if (waitForToken && token.isNullOrEmpty()) {
            val resultT = queryNotificationToken(true);
            token = resultT.token
            error = resultT.error
        } else if (token.isNullOrEmpty() || notificationTokenQueried < Date().time - (1000 * 60 * 60 * 5)) {
            notificationTokenQueried = Date().time;
            viewModelScope.launch(Dispatchers.IO) {
                queryNotificationToken(false)
            }
        }

        // JSONObject.put with a null value removes the key, so a null token or error is absent
        // from the JSON rather than present as null.
        val result = JSONObject().apply {
            put("token", token)
            put("permission", webViewActivity.hasNotificationsPermission())
            put("error", error)
            put("playServices", webViewActivity.isGooglePlayServicesAvailable())
            put("isNewDevice", isNewDevice);
        };
        return result;
    }

    /**
     * Kotlin default arguments are not visible to JavaScript, so page code must pass both
     * booleans.
     */
    @JavascriptInterface
    public fun getNotificationsTokenEx(waitForToken:Boolean, forceRefresh:Boolean = false) : String {
        return getNotificationsTokenEx0(waitForToken, forceRefresh).toString()
    }

    /**
     * Never waits and never forces a refresh. It may start a background refresh and returns the
     * currently known token, or an empty string because optString returns that for a missing key.
     */
    @JavascriptInterface
    public fun getNotificationsTokenSync() : String {
        return getNotificationsTokenEx0(false).optString("token") ?: ""
    }

    /**
     * Returns an empty string at once and answers later through AscAsyncResponse on the main
     * thread. A cached token is sent immediately; otherwise Firebase is asked first and its result
     * is cached.
     */
    @JavascriptInterface
    fun async_getNotificationsToken(requestId:String) : String {
        if (SyrirenApplication.notificationsToken == null) {
            FirebaseApp.initializeApp(webViewActivity.applicationContext)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                var token:String? = null;
                // On failure the empty string is cached. Later calls then see a non-null token and
                // reply without asking Firebase again.
                if (!task.isSuccessful)
                {
                    val msg = task.exception?.message ?: "-";
                    CrashReporter.log("Fetching FCM registration token failed: "+msg)
                    Log.w(SyrirenApplication.NOTIFICATIONS_TAG, "Fetching FCM registration token failed", task.exception)
                    token = ""
                } else {
                    token = task.result
                }

                SyrirenApplication.apply {
                    notificationsToken = token!!
                }

                GlobalScope.launch(Dispatchers.Main) {
                            // evaluateJavascript runs on the UI thread, hence the Main dispatcher.
                            // The token is inserted inside a single-quoted script string.
                            webViewActivity.webView?.evaluateJavascript(
                                "if (window.AscAsyncResponse) window.AscAsyncResponse('${requestId}','${SyrirenApplication.notificationsToken}')",
                                null
                            )
                }

            }
        }
        else {
            GlobalScope.launch(Dispatchers.Main) {
                webViewActivity.webView?.evaluateJavascript(
                    "if (window.AscAsyncResponse) window.AscAsyncResponse('${requestId}','${SyrirenApplication.notificationsToken}')",
                    null
                )
            }
        }

        return ""
    }

    @JavascriptInterface
    public fun getDeviceName() : String {
        return Build.MODEL
    }

    @JavascriptInterface
    public fun getDeviceId() : String {
        // ANDROID_ID is read through the content resolver. On Android 8 and later its value
        // differs per app signing key and user.
        return android.provider.Settings.Secure.getString(webViewActivity?.applicationContext?.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public fun getDeviceKey() : String? {
        return PersistenceProvider.inst.getDeviceKey()
    }

    @JavascriptInterface
    public fun print() {
        webViewActivity.createWebPrintJob()
    }

    @JavascriptInterface
    public fun getOs() : String {
        return "Android"
    }

    /**
     * Returns the built-in version string when the package lookup fails or the application
     * instance is unavailable.
     */
    @JavascriptInterface
    public fun getApplicationVersion() : String {
        var version:String = "2.2.0"
        try {
            val packageInfo = SyrirenApplication.app?.packageManager?.getPackageInfo(SyrirenApplication.app?.packageName ?: "", 0)
            if (packageInfo != null) {
                version = "${packageInfo.versionName}"
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return version;
    }

    /**
     * All four clear methods resolve the manager and the system NotificationManager the same way.
     * They differ only in which SyrirenNotificationsManager method they call.
     */
    @JavascriptInterface
    public fun clearNotifications() {
        val manager = SyrirenNotificationsManager.inst(SyrirenApplication.app?.getApplicationContext());
        // If SyrirenApplication.app is null, casting the null result to the non-null
        // NotificationManager type throws.
        val notificationManager : NotificationManager =
            SyrirenApplication.app?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.CancelAllButPermanent(SyrirenApplication.app?.getApplicationContext(), notificationManager);
    }

    @JavascriptInterface
    public fun clearAllNotifications() {
        val manager = SyrirenNotificationsManager.inst(SyrirenApplication.app?.getApplicationContext());
        val notificationManager : NotificationManager =
            SyrirenApplication.app?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.CancelAll(SyrirenApplication.app?.getApplicationContext(), notificationManager);
    }

    @JavascriptInterface
    public fun clearNotificationsByTimelineid(timelineid:String) {
        val manager = SyrirenNotificationsManager.inst(SyrirenApplication.app?.getApplicationContext());
        val notificationManager : NotificationManager =
            SyrirenApplication.app?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.CancelMessagesByTimelineId(SyrirenApplication.app?.getApplicationContext(), notificationManager, timelineid);
    }

    @JavascriptInterface
    public fun clearNotificationsByType(type:String) {
        val manager = SyrirenNotificationsManager.inst(SyrirenApplication.app?.getApplicationContext());
        val notificationManager : NotificationManager =
            SyrirenApplication.app?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.CancelMessagesByType(SyrirenApplication.app?.getApplicationContext(), notificationManager, type);
    }
    /**
     * Hides the loading view and sets the static javascriptResponded flag, which marks that the
     * page's script is running.
     */
    @JavascriptInterface
    public fun javascriptLoaded() {
        webViewActivity.runOnUiThread {
            webViewActivity.loading?.visibility = View.GONE
            WebViewActivity.javascriptResponded = true
            CrashReporter.log("javascriptResponded ")
        }
    }

    /**
     * The exception is thrown inside the UI-thread Runnable, so it escapes to that thread's
     * uncaught exception handler.
     */
    @JavascriptInterface
    public fun triggerError() {
        webViewActivity.runOnUiThread {
            Toast.makeText(SyrirenApplication.context, "Error triggered", Toast.LENGTH_LONG).show()
            throw Exception("Test execption handler")
        }
    }

    /**
     * Does nothing unless mainActivity is set and getAssetsSyriren returns a non-empty value. That
     * value is then passed to checkAssets.
     */
    @JavascriptInterface
    public fun checkAssets() {
        SyrirenApplication.mainActivity?.let { it ->
            if (SyrirenWebViewClient.getAssetsSyriren(it) != "") {
                val syriren = SyrirenWebViewClient.getAssetsSyriren(it)
                SyrirenWebViewClient.checkAssets(syriren,it)
            }
        }
    }

    @JavascriptInterface
    public fun clearAllAssets() {
        val assetsFolder = File(SyrirenApplication.mainActivity?.getFilesDir(), "assets")
        if (assetsFolder.exists()) {
            assetsFolder.deleteRecursively()
        }
    }

    /**
     * Deletes one cached asset and its ".invalid" companion file. The name is first made to start
     * with "/", so "js/app.js" targets assets/<value>/js/app.js and
     * assets/<value>/js/app.js.invalid.
     */
    @JavascriptInterface
    public fun clearAsset(fn:String) {
        var filename=fn;
        SyrirenApplication.mainActivity?.let {
            if (!filename.startsWith("/")) filename = "/"+filename;
            if (SyrirenWebViewClient.getAssetsSyriren(it) != "") {
                val syriren = SyrirenWebViewClient.getAssetsSyriren(it)
                val assetFile = File(SyrirenApplication.mainActivity?.getFilesDir(), "assets/" + syriren + filename)
                val invalidFile = File(SyrirenApplication.mainActivity?.getFilesDir(), "assets/" + syriren + filename+".invalid")
                val syrirenAssetsFolder = File(SyrirenApplication.mainActivity?.getFilesDir(), "assets/" + syriren)

                // Both paths must resolve inside the folder, so a name such as "../../x" that
                // resolves outside it deletes nothing.
                if (!isWithinFolder(syrirenAssetsFolder, assetFile) || !isWithinFolder(syrirenAssetsFolder, invalidFile)) {
                    return@let
                }

                if (assetFile.exists()) {
                    assetFile.delete();
                }
                if (invalidFile.exists()) {
                    invalidFile.delete();
                }
            }
        }
    }

    /**
     * Appending the separator stops a sibling like assets/ab from matching the folder assets/a.
     * The folder itself also fails the check, and an IOException while resolving counts as
     * outside.
     */
    private fun isWithinFolder(folder: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    @JavascriptInterface
    public fun getAssetsSyriren():String {
        SyrirenApplication.mainActivity?.let {
            return SyrirenWebViewClient.getAssetsSyriren(it)
        }

        return "";
    }

    @JavascriptInterface
    public fun isDarkMode():Boolean{
        // True only when the night bits of uiMode equal UI_MODE_NIGHT_YES. A null anywhere in the
        // chain compares unequal and gives false.
        return (webViewActivity?.applicationContext?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) == Configuration.UI_MODE_NIGHT_YES
    }

    @JavascriptInterface
    public fun getAppLog():String{
        return CrashReporter._log;
    }

    /**
     * Requests a ReviewInfo from the in-app review API and then launches the review flow with it.
     * Results are only logged, and nothing is returned to the page.
     */
    @JavascriptInterface
    public fun requestReview(){
        val manager = ReviewManagerFactory.create(webViewActivity)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                CrashReporter.log("requestReview successfull")
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(webViewActivity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    CrashReporter.log("requestReview complete")
                }
            } else {
                // There was some problem, continue regardless of the result.
                CrashReporter.log("requestReview error "+task.exception)
            }
        }
    }

    @JavascriptInterface
    public fun openAppSettingsActivity() {
        webViewActivity.runOnUiThread {
            // Opens the system details screen for this app's own package, where the user can
            // change its permissions.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                val uri = Uri.fromParts("package", this@WebviewProvider.webViewActivity.packageName, null)
                data = uri
            }
            this@WebviewProvider.webViewActivity.startActivity(intent)
        }
    }

    @JavascriptInterface
    public fun requestNotificationsPermission() {
        // Below Android 13 there is no runtime notification permission to request, so nothing
        // happens.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this@WebviewProvider.webViewActivity.requestNotificationsPermission()
        }
    }

    /**
     * Without granted camera permission, this stores a callback that continues on grant and
     * launches the permission request. On denial no AscAsyncResponse is sent. The activity holds
     * only one callback, so a second call made before the answer replaces the first.
     */
    @JavascriptInterface
    public fun async_capturePhoto(requestId : String) {
        if (webViewActivity.hasCameraPermission() == "granted") {
            async_capturePhoto0(requestId)
        } else {
            webViewActivity.cameraPermissionCallback = ValueCallback { granted ->
                if (granted) {
                    async_capturePhoto0(requestId)
                }
            }
            webViewActivity.requestCameraPermissionLauncher.launch(
                Manifest.permission.CAMERA)
        }
    }

    /**
     * Same flow as async_capturePhoto, but in scanner mode, which moves the captured picture into
     * the scans directory.
     */
    @JavascriptInterface
    public fun async_capturePhotoAsScanner(requestId : String) {
        if (webViewActivity.hasCameraPermission() == "granted") {
            async_capturePhoto0(requestId, true)
        } else {
            webViewActivity.cameraPermissionCallback = ValueCallback { granted ->
                if (granted) {
                    async_capturePhoto0(requestId, true)
                }
            }
            webViewActivity.requestCameraPermissionLauncher.launch(
                Manifest.permission.CAMERA)
        }
    }

    /**
     * Captures to the fixed file filesDir/externalfiles/photo.jpg, deleting any earlier copy
     * first. It then launches the camera with a FileProvider URI and replies through
     * takePictureCallback.
     */
    fun async_capturePhoto0(requestId : String, scannerMode : Boolean=false) {
        var fn = "photo.jpg"
        var imageFile = File(webViewActivity.filesDir, "externalfiles/${fn}")
        imageFile.parentFile?.mkdirs()
        if (imageFile.exists()) {
            imageFile.delete();
        }
        // The callback's boolean is the capture result. In scanner mode the file is renamed to a
        // timestamped name in the private scans directory before either reply, and fn becomes that
        // name without ".jpg".
        webViewActivity.takePictureCallback = ValueCallback { granted ->
            if (scannerMode) {
                fn = "edupagescan_"+System.currentTimeMillis().toString()
                val scanDir = SyrirenApplication.app?.getDir("scans", Context.MODE_PRIVATE)
                val newScanFile = File(scanDir, fn+".jpg");
                newScanFile.parentFile?.mkdirs();
                // If the rename fails, imageFile keeps the original path while fn already holds
                // the new name.
                if (imageFile.renameTo(newScanFile)) {
                    imageFile = newScanFile;
                }
            }
            if (granted) {
                // responseData is inserted as a JSON object literal, unlike the single-quoted
                // token string in async_getNotificationsToken.
                val responseData = JSONObject().apply {
                    put("fileSrc", "https://app/"+imageFile.absolutePath)
                    put("fileSrcB64", "https://app/b64/"+imageFile.absolutePath)
                    put("fileName", fn);
                }

                GlobalScope.launch(Dispatchers.Main) {
                    webViewActivity.webView?.evaluateJavascript(
                        "if (window.AscAsyncResponse) window.AscAsyncResponse('${requestId}',${responseData})",
                        null
                    )
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    webViewActivity.webView?.evaluateJavascript(
                        "if (window.AscAsyncResponse) window.AscAsyncResponse('${requestId}',null)",
                        null
                    )
                }
            }
        }
        // The authority is the package name plus ".provider". It has to match a FileProvider
        // declared in the manifest whose paths cover externalfiles under filesDir.
        val photoURI = FileProvider.getUriForFile(
            webViewActivity,
            webViewActivity.getApplicationContext().getPackageName() + ".provider",
            imageFile
        )
        GlobalScope.launch(Dispatchers.Main) {
            webViewActivity.requestCaptureImage.launch(photoURI)
        }
    }

    /**
     * Works like startNativeView for QrScanActivity, but always adds requestid to the extras. A
     * params key named requestid is overwritten by the requestId argument.
     */
    @JavascriptInterface
    public fun async_scanQr(params: String, requestId: String) {
        val intent = Intent(webViewActivity, QrScanActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        val bundle = Bundle()
        if (params!="") {
            val json = JSONTokener(params).nextValue() as JSONObject
            for(key in json.keys()) {
                bundle.putString(key, json.getString(key))
            }
        }
        bundle.putString("requestid", requestId)
        intent.putExtras(bundle)
        webViewActivity.startActivity(intent)
    }

    @JavascriptInterface
    fun getTextZoom() : String {
        // Reports the activity's origTextZoom, not the WebView's current setting, so a value set
        // through setTextZoom is not reflected here.
        return webViewActivity.origTextZoom.toString()
    }

    @JavascriptInterface
    fun setTextZoom(zoom : String) {
        GlobalScope.launch(Dispatchers.Main) {
            webViewActivity.webView?.settings?.textZoom = zoom.toInt()
        }
    }
    
    @JavascriptInterface
    public fun getNfcPublicKey(generate: String) : String {
        // Same as getNfcPublicKeyWithSignature with nothing to sign.
        return getNfcPublicKeyWithSignature(generate, "");
    }

    /**
     * Returns JSON with e for error text, k for the exported public key and s for a Base64
     * signature. generate "1" creates a key only if none exists, "2" always regenerates, and
     * "remove" clears the key before export. Any other value just exports.
     */
    @JavascriptInterface
    public fun getNfcPublicKeyWithSignature(generate: String, sign: String) : String {
        var result : String = "";
        var result2 : String = "";
        var error : String = "";
        if (!ReaderKeys.canGenerateKeys()) {
            // On devices that fail canGenerateKeys, the result has an error and an empty key but
            // no s field.
            return JSONObject(mapOf("e" to "Incompatible device, minimum android version Android 6", "k" to "")).toString();
        }
        else{
            try {
                val instance = ReaderKeys.getInstance();
                if ((generate == "1" && instance.getPublicKey() == null) || generate == "2") {
                    instance.generate();
                }else if (generate == "remove") {
                    instance.clearKey();
                }
                result = instance.exportPublicKey();

            }catch (e : Exception) {
                // If key handling fails, result stays empty and the signing step below is skipped.
                error = "Error generating NFC keys: "+e.message;
            }

            try {
                val instance = ReaderKeys.getInstance();
                // Signs the UTF-8 bytes of sign only when a key was exported. NO_WRAP keeps the
                // Base64 on one line, and a signing error replaces any earlier error text.
                if (sign.isNotEmpty() && result.isNotEmpty()) {
                    val signature = instance.sign(sign.toByteArray(StandardCharsets.UTF_8));
                    result2 = Base64.encodeToString(signature, Base64.NO_WRAP);
                }
            }catch (e : Exception) {
                error = "Error signing NFC data: "+e.message;
            }
        }

        val r = JSONObject(mapOf("e" to error, "k" to result, "s" to result2));
        return r.toString();
    }

    @JavascriptInterface
    public fun debugShowNfcStatus(status: String){
        // Sends the status to SyrirenBroadcastReceiver as an explicit broadcast limited to this
        // app's package.
        SyrirenApplication.context?.sendBroadcast(
            Intent(SyrirenApplication.context, SyrirenBroadcastReceiver::class.java).apply {
                action = "org.syriren.SyrirenAPDUMessage"
                `package` = SyrirenApplication.context?.packageName
                putExtra("status", status);
            }
        );
    }

}
