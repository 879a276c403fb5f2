/*
 * Hosts the app's single-page web client in a WebView and serves its static assets from an on-disk
 * cache that is kept in step with the server. The nested WebViewClient intercepts GET requests for
 * scripts, styles, images and the Main/Login pages. It downloads missing or invalidated files into
 * filesDir/assets/<syriren>/..., records a version per path in a JSON index that is saved after a
 * 10 s debounce, and periodically posts that index to a checkAssets endpoint that can replace,
 * delete or invalidate entries. A watchdog timer is started when the page finishes and restarted
 * after every served asset; it shows a crash page if the script does not report back within 50 s,
 * and it is paused while downloads run and while the activity is stopped. The nested
 * WebChromeClient and the activity result launchers route file picking, camera capture, media
 * permissions and fullscreen video between the page and Android, and most cache and timer state
 * sits in companion objects shared by every instance.
 */
package org.syriren.app.ui

import air.org.edupage.R

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.syriren.app.SyrirenApplication
import org.syriren.app.data.BiometryProvider
import org.syriren.app.data.CrashReporter
import org.syriren.app.data.SyrirenUtils
import org.syriren.app.data.FilesProvider
import org.syriren.app.data.LoginProvider
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.data.ScannerProvider
import org.syriren.app.data.WatchProvider
import org.syriren.app.data.WebviewProvider
import org.syriren.app.data.sha256
import org.syriren.app.location.LocationProvider
import org.syriren.app.nfc.NFCReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so subclasses can override loadUrl and loadData. Most state the nested clients need is kept
 * in public fields they reach through mContext, so these fields are shared between the activity,
 * its WebViewClient and its WebChromeClient.
 */
@SuppressLint("HardwareIds", "SetJavaScriptEnabled")
open class WebViewActivity : SyrirenLoggedActivity() {
    /**
     * The fullscreen video view currently shown by onShowCustomView. Non-null means fullscreen
     * mode is active, and a second custom view is refused while it is set.
     */
    var mCustomView: View? = null
    var mIsFullScreen: Boolean = false
    var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * Answered exactly once by requestCameraPermissionLauncher and then cleared, so it must be set
     * before that permission request is launched.
     */
    var cameraPermissionCallback: ValueCallback<Boolean>? = null
    /**
     * Target URI for requestCaptureImageForUpload. It must be set before that launcher starts,
     * because the result callback only reports success and reads the photo location from here.
     */
    var cameraPhotoUri: Uri? = null
    /**
     * WebView media request parked by onPermissionRequest while Android permissions are asked with
     * request code 1001. It is settled and cleared in onRequestPermissionsResult.
     */
    private var permissionPendingRequest: PermissionRequest? = null


    /**
     * Notification permission result. A grant is reported to the webView of
     * SyrirenApplication.mainActivity, which need not be this activity; nothing is sent when that
     * is null.
     */
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                val mainActivity = SyrirenApplication.mainActivity
                if (mainActivity != null) {
                    mainActivity.webView?.evaluateJavascript(
                        "if (window.SyrirenApp && window.SyrirenApp.notificationsPermissionGranted) window.SyrirenApp.notificationsPermissionGranted();",
                        null
                    )
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    notifyNotificationsPermissionDenied()
                }
            }
        }

    /**
     * Camera permission result for native callers. The waiting callback gets true or false once
     * and is dropped, and a denial also runs notifyCameraPermissionDenied on the main dispatcher.
     */
    val requestCameraPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                cameraPermissionCallback?.onReceiveValue(true)
                cameraPermissionCallback = null
            } else {
                cameraPermissionCallback?.onReceiveValue(false)
                cameraPermissionCallback = null

                GlobalScope.launch(Dispatchers.Main) {
                    notifyCameraPermissionDenied()
                }
            }
        }

    /**
     * Result of the multi-document picker. A cancelled picker yields an empty list, so the page
     * then receives an empty array rather than null.
     */
    val requestSelectFiles =
        registerForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris: List<Uri> ->
            val timeout = 1000L * 60 * 60 * 4

            // delete old files
            val currTime = System.currentTimeMillis()
            // Removes earlier upload copies whose modification time is over 4 hours old
            // (1000*60*60*4 = 14,400,000 ms). listFiles can return null, which is handled as an
            // empty array.
            for (f in getUploadsDir().listFiles() ?: arrayOf()) {
                if (currTime - f.lastModified() > timeout) {
                    f.delete()
                }
            }

            // With the page's own file browser, every non-file URI is copied into the uploads dir
            // so the page only gets file URIs. A copy that throws or returns null is skipped, and
            // its display name, or 'file' when unknown, goes into the list passed to
            // cancelBrowseForFiles.
            if (jsFileBrowserSupported) {
                val ary: MutableList<Uri> = mutableListOf()
                val unsupported = JSONArray()
                for (uri in uris) {
                    if (uri.scheme == "file") {
                        ary.add(uri)
                    } else {
                        val filename = getFileName(uri)
                        var u: Uri? = null
                        try {
                            u = copyUriToTempFile(uri, filename)
                        } catch (e: Throwable) {

                        }
                        if (u != null) {
                            ary.add(u)
                        } else {
                            unsupported.put(filename ?: "file")
                        }
                    }
                }
                // The callback is answered before the page is told which files failed, and it is
                // then cleared so a later chooser starts fresh.
                uploadMessage?.onReceiveValue(ary.toTypedArray())
                webView?.evaluateJavascript(
                    "if (window.SyrirenApp && window.SyrirenApp.cancelBrowseForFiles) window.SyrirenApp.cancelBrowseForFiles(${unsupported})",
                    null
                )
                uploadMessage = null
            } else {
                // Without the page browser, the picker URIs are passed through unchanged.
                uploadMessage?.onReceiveValue(uris.toTypedArray())
                uploadMessage = null
            }
        }

    /**
     * Same flow as requestSelectFiles, fed by the visual media picker instead. A change to one
     * copy of the loop has to be made in the other as well.
     */
    val requestSelectMedia =
        registerForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia()
        ) { uris: List<Uri> ->
            val timeout = 1000L * 60 * 60 * 4

            // delete old files
            val currTime = System.currentTimeMillis()
            for (f in getUploadsDir().listFiles() ?: arrayOf()) {
                if (currTime - f.lastModified() > timeout) {
                    f.delete()
                }
            }

            if (jsFileBrowserSupported) {
                val ary: MutableList<Uri> = mutableListOf()
                val unsupported = JSONArray()
                for (uri in uris) {
                    if (uri.scheme == "file") {
                        ary.add(uri)
                    } else {
                        val filename = getFileName(uri)
                        var u: Uri? = null
                        try {
                            u = copyUriToTempFile(uri, filename)
                        } catch (e: Throwable) {

                        }
                        if (u != null) {
                            ary.add(u)
                        } else {
                            unsupported.put(filename ?: "file")
                        }
                    }
                }
                uploadMessage?.onReceiveValue(ary.toTypedArray())
                webView?.evaluateJavascript(
                    "if (window.SyrirenApp && window.SyrirenApp.cancelBrowseForFiles) window.SyrirenApp.cancelBrowseForFiles(${unsupported})",
                    null
                )
                uploadMessage = null
            } else {
                uploadMessage?.onReceiveValue(uris.toTypedArray())
                uploadMessage = null
            }
        }

    /**
     * Camera capture for an upload. On success the page gets a one-element array and
     * cancelBrowseForFiles with an empty list; on failure, or when cameraPhotoUri is null, the
     * upload is answered with null.
     */
    val requestCaptureImageForUpload =
        registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success: Boolean ->
            val photoUri = cameraPhotoUri
            if (success && photoUri != null) {
                val uris = arrayOf(photoUri)
                uploadMessage?.onReceiveValue(uris)
                val unsupported = JSONArray()
                webView?.evaluateJavascript(
                    "if (window.SyrirenApp && window.SyrirenApp.cancelBrowseForFiles) window.SyrirenApp.cancelBrowseForFiles(${unsupported})",
                    null
                )
                uploadMessage = null
            } else {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
        }

    /**
     * Plain capture: forwards the success flag to takePictureCallback, which is not cleared
     * afterwards.
     */
    val requestCaptureImage =
        registerForActivityResult(
            ActivityResultContracts.TakePicture()
        ) { success: Boolean ->
            takePictureCallback?.onReceiveValue(success)
        }

    /**
     * Returns cacheDir/uploads and creates it on first use. Both picker launchers copy into it and
     * prune it.
     */
    fun getUploadsDir(): File {
        val uploadsDir = File(cacheDir, "uploads")

        if (!uploadsDir.exists()) {
            uploadsDir.mkdirs()
        }

        return uploadsDir
    }

    /**
     * Fires a window CustomEvent of the given type with data as its detail. The type is inserted
     * between single quotes and data as its JSON text, and the braces make the code a block
     * statement. evaluateJavascript must run on the UI thread, so the call is posted there, and
     * this method can be called from any thread.
     */
    fun dispatchEvent(type: String, data: JSONObject) {
        val jsCode = """{
                    window.dispatchEvent(new CustomEvent('${type}', {detail: ${data}}));
            }""".trimIndent()

        runOnUiThread {
            webView?.evaluateJavascript(jsCode, null)
        }
    }

    /**
     * Copies a picked URI to uploadsDir/<name> and returns its file URI, or null when the provider
     * gives no input stream. A second pick with the same name lands in the same file and replaces
     * the earlier copy. Exceptions from the resolver propagate to the caller, which catches them.
     */
    private fun copyUriToTempFile(uri: Uri, origName: String?): Uri? {
        // only the last path segment is used so the copy stays inside the uploads dir
        val destFile = File(getUploadsDir(), File(origName ?: "file").name)

        // Document URIs that are not directories are first read through a typed stream, using the
        // first MIME type the provider offers. This also reaches documents that can be read only
        // as a typed stream.
        if (DocumentsContract.isDocumentUri(this, uri) && !(DocumentsContract.isDocumentUri(
                this,
                uri
            ) && "vnd.android.document/directory" == contentResolver.getType(uri))
        ) {
            val types =
                contentResolver.getStreamTypes(uri, "*/*")
            if (DocumentsContract.isDocumentUri(
                    this,
                    uri
                ) && types != null && types.isNotEmpty()
            ) {
                contentResolver.openTypedAssetFileDescriptor(uri, types[0], null)?.use { file ->
                    file.createInputStream()?.use { inputStream ->
                        FileOutputStream(destFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                }

                return Uri.fromFile(destFile)
            }
        }
        // Fallback for other URIs, and for documents that offer no stream types: the raw stream is
        // copied.
        contentResolver.openInputStream(uri)?.use { inputStream ->
            FileOutputStream(destFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }

            return Uri.fromFile(destFile)
        }

        return null
    }

    /**
     * Finds a display name for a URI: the DISPLAY_NAME column of the first row for content URIs,
     * the last path component for file URIs, and otherwise the last path segment, which may be
     * null. A content query with no rows, or a null cursor, falls through to the last segment.
     */
    fun getFileName(uri: Uri): String? {
        if (uri.scheme == "content") {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        return cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                OpenableColumns.DISPLAY_NAME
                            )
                        )
                    }
                }
        } else if (uri.scheme == "file") {
            return File(uri.path!!).name
        }
        return uri.lastPathSegment
    }

    /**
     * The page's pending file chooser callback. At most one is held, every path that answers it
     * also sets it to null, and loadUrl answers it with null so a navigation never leaves the page
     * waiting.
     */
    var uploadMessage: ValueCallback<Array<Uri>?>? = null

    /**
     * Receives the success flag from requestCaptureImage.
     */
    var takePictureCallback: ValueCallback<Boolean>? = null

    /**
     * The last URL passed to loadUrl, reused by refresh; refresh does nothing while it is null.
     */
    var loadedUrl: String? = null

    /**
     * Handles the two request codes used with ActivityCompat.requestPermissions: 1 for file access
     * and 1001 for WebView media capture.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 1: a single granted entry is enough to reopen the page browser. Otherwise the
        // pending upload is answered with null and the page is told that access was denied.
        if (requestCode == 1) {
            var granted = false
            for (r in grantResults) {
                if (r == PackageManager.PERMISSION_GRANTED) {
                    granted = true
                }
            }

            if (granted) {
                webView?.evaluateJavascript("window.SyrirenApp.browseForFiles()", null)
            } else {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null

                webView?.evaluateJavascript(
                    "if (window.SyrirenApp && window.SyrirenApp.filesPermissionDenied) window.SyrirenApp.filesPermissionDenied() ",
                    null
                )
            }
        }

        // Code 1001: maps each granted Android permission back to its WebView resource
        // (RECORD_AUDIO to audio capture, CAMERA to video capture) and grants those, or denies
        // when none was granted. permissions and grantResults are parallel arrays, so both are
        // indexed by i.
        if (requestCode == 1001) {

            if (permissionPendingRequest != null) {
                val resources = ArrayList<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i] == Manifest.permission.RECORD_AUDIO) {
                        resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    }
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i] == Manifest.permission.CAMERA) {
                        resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    }
                }

                if (resources.size > 0) {
                    permissionPendingRequest?.grant(resources.toTypedArray())
                } else {
                    permissionPendingRequest?.deny()
                }
                // Cleared so the parked request is settled only once.
                permissionPendingRequest = null
            }
        }
    }


    /**
     * Chrome client that routes file choosing, fullscreen video and media permission prompts from
     * the page to the activity.
     */
    class SyrirenWebChromeClient(private val mContext: WebViewActivity) : WebChromeClient() {
        /**
         * Returning true tells the WebView that the callback will be answered later; false means
         * no chooser was shown.
         */
        override fun onShowFileChooser(
            webView: WebView, filePathCallback: ValueCallback<Array<Uri>?>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // A chooser still pending from an earlier request is answered with null before the new
            // callback replaces it, so the earlier page request is not left open.
            if (mContext.uploadMessage != null) {
                mContext.uploadMessage?.onReceiveValue(null)
                mContext.uploadMessage = null
            }

            mContext.lastFileChooserParams = fileChooserParams

            mContext.uploadMessage = filePathCallback

            // With the page's own browser, no Android picker is shown here. The page opens its
            // browser, and the callback is answered later by a picker launcher or by
            // onActivityResult.
            if (mContext.jsFileBrowserSupported) {
                if (!mContext.askForPermission()) {
                    webView.evaluateJavascript(
                        "if (window.SyrirenApp && window.SyrirenApp.browseForFiles) window.SyrirenApp.browseForFiles()",
                        null
                    )
                }
                return true
            }

            CrashReporter.log("onShowFileChooser")

            val intent = fileChooserParams.createIntent()

            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            try {
                mContext.requestSelectFiles.launch(arrayOf("*/*"))
            } catch (e: ActivityNotFoundException) {
                // When no picker app exists, the callback is dropped and false is returned, so the
                // WebView knows that no chooser opened.
                mContext.uploadMessage = null

                Toast.makeText(
                    mContext.applicationContext,
                    "Cannot Open File Chooser",
                    Toast.LENGTH_LONG
                ).show()
                return false
            }

            return true
        }


        /**
         * Moves the page's fullscreen element, such as an HTML5 video, into customViewContainer
         * and hides the WebView. If a custom view is already showing, the new one is refused at
         * once through its callback.
         */
        override fun onShowCustomView(
            view: View?,
            callback: CustomViewCallback?
        ) { // Called when someone presses play on an HTML5 video
            if (mContext.mCustomView != null) {
                callback?.onCustomViewHidden()
                return
            }
            mContext.mCustomView = view // we get the video view and store

            mContext.webView?.visibility = View.GONE // hide the root view
            mContext.customViewContainer?.visibility =
                View.VISIBLE // show the customViewContainer we added in the XML
            mContext.customViewContainer?.addView(view) // put the video in the customViewContainer
            mContext.customViewCallback = callback // store the callback to be called later

            mContext.toggleFullScreen(true)
        }

        /**
         * Reverses onShowCustomView: restores the WebView, hides and detaches the stored view,
         * tells the stored callback that it is gone and leaves fullscreen. Without a stored view
         * it does nothing after the base call.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()

            if (mContext.mCustomView == null) {
                return
            }

            mContext.webView?.visibility = View.VISIBLE // show the root view
            mContext.customViewContainer?.visibility =
                View.GONE // hide the customViewContainer we added in the XML
            mContext.mCustomView?.visibility =
                View.GONE // hide the customView stored with show custom view

            mContext.customViewContainer?.removeView(mContext.mCustomView) // remove the video from the customViewContainer
            mContext.customViewCallback?.onCustomViewHidden() // notify of customView destruct
            mContext.mCustomView = null

            mContext.toggleFullScreen(false)
        }

        /**
         * Handles page requests for the microphone or camera. If any needed Android permission is
         * not yet granted, the request is parked and Android asks with code 1001, and the answer
         * is finished in onRequestPermissionsResult. A second request that arrives in the meantime
         * replaces the parked one.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            val resources = request.resources

            val permissions = java.util.ArrayList<String>()
            if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            ) {
                // hasAudioPermission returns 'granted', 'ask' or 'denied'; both non-granted states
                // lead to a runtime request.
                if (mContext.hasAudioPermission() != "granted") {
                    permissions.add(Manifest.permission.RECORD_AUDIO)
                }
            }
            if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            ) {
                if (mContext.hasCameraPermission() != "granted") {
                    permissions.add(Manifest.permission.CAMERA)
                }
            }

            if (permissions.isNotEmpty()) {
                mContext.permissionPendingRequest = request

                ActivityCompat.requestPermissions(mContext, permissions.toTypedArray(), 1001);

                return
            }


            // All needed permissions are already held. The request is granted when at least one
            // requested resource is covered, and denied otherwise, for example when it asked only
            // for other resource types.
            val grantedResources = java.util.ArrayList<String>()
            if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            ) {
                if (mContext.hasAudioPermission() == "granted") {
                    grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                }
            }
            if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            ) {
                if (mContext.hasCameraPermission() == "granted") {
                    grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                }
            }

            if (grantedResources.size > 0) {
                request.grant(resources)

                return
            }


            request.deny()
        }
    }

    /**
     * Spinner shown while a page loads; it is always toggled against the WebView's visibility.
     */
    var loading: ProgressBar? = null
    var textView: TextView? = null

    /**
     * Starts the 50 s watchdog for the page's first response, cancelling any running one first so
     * that at most one is pending. Nothing is scheduled while no response is awaited, a response
     * has already arrived, the watchdog is not yet active, it is paused, or a download is running.
     * When it fires without a response, it logs, sends a report on the IO dispatcher and shows the
     * crash view on the UI thread.
     */
    @Synchronized
    fun startJsResponseTimer(dolog: Boolean = true) {
        cancelJsResponseTimer(dolog)

        if (!SyrirenWebViewClient.awaitJavascriptResponse) return
        if (javascriptResponded) return

        if (!SyrirenWebViewClient.jsResponseTimerActive) return
        if (SyrirenWebViewClient.jsResponseTimerPaused) return
        if (SyrirenWebViewClient.jsResponseDownloadingUrl) return

        if (dolog) {
            CrashReporter.log("jsResponse timer started ")
        }

        // Daemon timer thread, so a pending watchdog does not keep the process alive.
        val t = Timer("javascriptResponse", true)
        val task = object : TimerTask() {
            // Runs on the timer thread. The flags are checked again because they may have changed
            // since the task was scheduled.
            override fun run() {
                // Cleared first so cancelJsResponseTimer no longer sees a task that has already
                // fired.
                jsResponseTimer = null
                if (!SyrirenWebViewClient.awaitJavascriptResponse) {
                    CrashReporter.log("jsResponse timer ended - awaitJavascriptResponse is false")
                    return
                }
                if (!SyrirenWebViewClient.jsResponseTimerActive) {
                    CrashReporter.log("jsResponse timer ended - jsResponseTimerActive is false")
                    return
                }
                if (!javascriptResponded) {
                    CrashReporter.log("jsResponse timer ended - no response ", "error")

                    GlobalScope.launch(Dispatchers.IO) {
                        sendNoJsResponseCrash(this@WebViewActivity)
                    }

                    runOnUiThread() {
                        ShowCrashViewRunnable(this@WebViewActivity).run()
                    }

                } else
                    CrashReporter.log("jsResponse timer ended - response OK")
            }
        }

        // 50000 ms = 50 s after the last start or reset.
        t.schedule(task, 50000)

        jsResponseTimer = task
    }

    /**
     * Restarts the 50 s window without logging. It is called after each intercepted asset, so the
     * watchdog measures time since the last served file rather than since the page finished.
     */
    @Synchronized
    fun resetJsResponseTimer() {
        startJsResponseTimer(false)
    }


    /**
     * Cancels the pending watchdog task, if any; it does nothing when none is pending.
     */
    @Synchronized
    fun cancelJsResponseTimer(dolog: Boolean = true) {
        if (jsResponseTimer != null) {
            if (dolog) {
                CrashReporter.log("cancelJsResponseTimer")
            }
            jsResponseTimer?.cancel()
            jsResponseTimer = null
        }
    }

    /**
     * Sets the paused flag before cancelling, so startJsResponseTimer refuses to restart until
     * resumeJsResponseTimer clears it. Used from onStop.
     */
    @Synchronized
    fun pauseJsResponseTimer() {
        SyrirenWebViewClient.jsResponseTimerPaused = true

        cancelJsResponseTimer()
    }


    /**
     * Clears the pause flag and tries to start; the other flags still decide whether a watchdog is
     * actually scheduled.
     */
    @Synchronized
    fun resumeJsResponseTimer() {
        SyrirenWebViewClient.jsResponseTimerPaused = false
        startJsResponseTimer()
    }

    /**
     * Pending watchdog task, or null.
     */
    var jsResponseTimer: TimerTask? = null
    /**
     * Repeating task started by loadUrl and stopped in onPageFinished or by itself.
     */
    var downloadedBytesTimer: TimerTask? = null

    /**
     * Runs StartDownloadedBytesRunnable on the UI thread once per second, starting after 1 s. Once
     * javascriptResponded is true the task cancels itself, but the tick that notices still posts
     * the runnable. The earlier task is cancelled only after the new one is scheduled, so each
     * call replaces it.
     */
    fun startDownloadedBytesTimer() {
        val t = Timer("javascriptResponse", true)
        val task = object : TimerTask() {
            override fun run() {
                if (javascriptResponded) {
                    cancel()
                }

                runOnUiThread() {
                    StartDownloadedBytesRunnable(this@WebViewActivity).run()
                }
            }
        }

        t.schedule(task, 1000, 1000)

        downloadedBytesTimer?.cancel()
        downloadedBytesTimer = task
    }

    /**
     * Marks a download in progress and stops the watchdog, so a slow download is not counted as an
     * unresponsive page. Calls nest, and numDownloadingUrls counts them: two parallel downloads
     * raise it to 2.
     */
    @Synchronized
    fun pauseJsResponseDownloadingUrl() {
        SyrirenWebViewClient.jsResponseDownloadingUrl = true

        cancelJsResponseTimer()

        numDownloadingUrls++
    }

    /**
     * Number of downloads in progress; changed only inside the synchronized pause and resume
     * methods.
     */
    var numDownloadingUrls = 0

    /**
     * The flag is cleared and the watchdog restarted only when the last download ends. With two
     * downloads running, the first resume leaves 1 and changes nothing.
     */
    @Synchronized
    fun resumeJsResponseDownloadingUrl() {
        numDownloadingUrls--
        if (numDownloadingUrls <= 0) {
            SyrirenWebViewClient.jsResponseDownloadingUrl = false
            startJsResponseTimer()
        }
    }

    /**
     * Shows the offline crash page. It is posted to the UI thread because callers include request
     * interception, which runs on a WebView background thread.
     */
    @Synchronized
    fun showLoadingCrash(url: String) {
        CrashReporter.log("showLoadingCrash $url")
        runOnUiThread {
            showCrashView("To start using SyriRen for the first time you must be online. We were unable to download core application files. Please check your internet connection.")
        }
    }

    /**
     * Root layout; its insets listener sizes the four edge strips below.
     */
    var layoutMain: ConstraintLayout? = null
    /**
     * Strips behind the status bar, the navigation bar and the side insets. onCreate sizes them
     * from window insets and updateDarkMode colours them.
     */
    var layoutTop: LinearLayout? = null
    var layoutBottom: LinearLayout? = null
    var layoutLeft: LinearLayout? = null
    var layoutRight: LinearLayout? = null

    /**
     * WebViewClient that serves the app's assets from the on-disk cache, keeps external links out
     * of the WebView, and drives the page-load reveal and the watchdog. Its companion holds the
     * cache index and the timers, shared by every instance.
     */
    class SyrirenWebViewClient(val mContext: WebViewActivity) : WebViewClient() {
        /**
         * Legacy error callback. Only failures of the Main or Login page (path /app/Main or
         * /app/Login, optionally with a query) on one of the app's subdomains are handled: an
         * asset check is attempted and the offline crash page is shown. Other failing URLs are
         * ignored.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            if (Regex("^https://[^\\.]+\\.syriren\\.org/app/(Main|Login)(\\?.*)?\$").matches(
                    failingUrl
                )
            ) {
                checkAssets(getAssetsSyriren(mContext), mContext)
                mContext.showLoadingCrash(failingUrl)
            }
        }


        /**
         * Same handling as the legacy overload, reading the URL from the request. This overload
         * also fires for subresources, but the regex limits it to the Main and Login pages.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            if (Regex("^https://[^\\.]+\\.syriren\\.org/app/(Main|Login)(\\?.*)?\$").matches(
                    request.url.toString()
                )
            ) {
                checkAssets(getAssetsSyriren(mContext), mContext)
                mContext.showLoadingCrash(request.url.toString())
            }
        }

        /**
         * Both overloads go through shouldOverrideUrlLoading0. A null request becomes the string
         * 'null', because toString on a null receiver yields that text.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return shouldOverrideUrlLoading0(view, request?.url.toString())
        }

        /**
         * Delegates to the default, which returns null for every URL; the request-based overload
         * below does the interception.
         */
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return shouldOverrideUrlLoading0(view, url)
        }

        /**
         * Decides whether the WebView loads a URL itself. mailto: and tel: links open the mail or
         * dial app, and failures are ignored. Other URLs stay in the WebView only when the host is
         * a single label under the app's domain, is not one of the two excluded hosts, and the URL
         * carries mobileApp=. Everything else is handed to another app, and true is returned.
         */
        fun shouldOverrideUrlLoading0(view: WebView?, url: String?): Boolean {
            if (url.toString().startsWith("mailto:")) {
                try {
                    mContext.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                } catch (e: Exception) {
                }
            } else if (url.toString().startsWith("tel:")) {
                try {
                    mContext.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } catch (e: Exception) {
                }
            } else {

                val uri = Uri.parse(url);
                // A URL without a host, such as an opaque URI, skips the check and is always
                // handed to another app.
                if (uri.host != null) {
                    if (Regex("^[^\\.]*\\.syriren\\.org\$").matches(uri.host!!) && uri.host != "www.syriren.org" && uri.host != "present.syriren.org") {
                        if (url == null || url.indexOf("mobileApp=") != -1) {
                            return false
                        }
                    }
                }

                try {
                    val browserIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                    mContext.startActivity(browserIntent)
                } catch (e: Exception) {
                    // When no app can open the URL, the page receives {url: ...} through
                    // noApplicationForUrl, if it defines that handler.
                    val param = JSONObject()
                    param.put("url", url)
                    mContext.webView?.evaluateJavascript(
                        "if (typeof SyrirenApp != 'undefined' && SyrirenApp.inst && SyrirenApp.inst.noApplicationForUrl) SyrirenApp.inst.noApplicationForUrl($param)",
                        null
                    )
                }
            }
            return true
        }

        /**
         * Sets pageStartAnimation so the matching onPageFinished runs its reveal once, then shows
         * the spinner and hides the WebView.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            CrashReporter.log("onPageStarted $url")

            pageStartAnimation = true
            mContext.runOnUiThread {
                mContext.loading?.setVisibility(View.VISIBLE)
                mContext.webView?.setVisibility(View.INVISIBLE)
            }
        }

        /**
         * Runs the reveal only for the first finish after a start or loadUrl, since the flag is
         * cleared here. The WebView becomes visible at alpha 0.001, which keeps it laid out but
         * practically invisible, and PageFinishedRunnable runs 250 ms later on the UI thread.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (pageStartAnimation) {
                CrashReporter.log("onPageFinished ")

                pageStartAnimation = false
                mContext.runOnUiThread {
                    mContext.webView?.setAlpha(0.001f)
                    mContext.webView?.setVisibility(View.VISIBLE)
                }

                // Non-daemon timer; each finish that reveals creates a new timer thread.
                val t = Timer("showwebview", false)
                t.schedule(object : TimerTask() {
                    override fun run() {
                        mContext.runOnUiThread {
                            PageFinishedRunnable(this@SyrirenWebViewClient).run()
                        }
                    }
                }, 250)

                // The watchdog is activated only here, so before the first page finish
                // startJsResponseTimer does nothing.
                if (awaitJavascriptResponse && !javascriptResponded) {
                    jsResponseTimerActive = true
                    mContext.startJsResponseTimer()
                }
            }

            // The byte counter ticks stop on every finish, whether or not the reveal ran.
            mContext.downloadedBytesTimer?.cancel()

        }

        /**
         * Process-wide state for the asset cache and the watchdog flags, shared by every client
         * and activity instance. The methods that touch the index are synchronized on this
         * companion.
         */
        companion object {
            /**
             * True between a page start (or loadUrl) and the first onPageFinished that follows it.
             */
            var pageStartAnimation = false
            /**
             * Set once checkJsVersionForceReload has run, which limits that check to once per
             * process.
             */
            var firstAssetDownloaded = false
            /**
             * Set by refresh so the next intercepted asset request runs checkAssets at once; that
             * request clears it again.
             */
            var forceCheckAssets = false
            /**
             * Copy of forceCheckAssets taken by loadUrl. While it is true, the version check
             * before downloads is skipped.
             */
            var wasForceCheckAssets = false
            var lastContext: WebViewActivity? = null
            /**
             * Bytes read by downloadUrl0 since the last loadUrl.
             */
            var bytesLoaded = 0L


            /**
             * Time in ms when the last asset check started, per syriren key. refresh replaces it
             * with an empty map to lift the throttle.
             */
            var assetsChecked = HashMap<String, Long>()

            /**
             * Writes the in-memory version index to filesDir/assets/versions.json. On any failure
             * it shows the storage crash page with the free space, deletes the whole assets dir so
             * cached files are downloaded again, waits 1 s on the calling thread and sends a crash
             * report.
             */
            @Synchronized
            fun saveAssetsFile(mContext: WebViewActivity) {
                var out: BufferedWriter? = null

                try {
                    CrashReporter.log("saveAssetsFile")

                    val assetsFile = File(mContext.filesDir, "assets/versions.json")
                    File(assetsFile.parent).mkdirs()

                    out = assetsFile.bufferedWriter()
                    out.write(getAssetVersions(mContext).toString())
                    out.close()
                } catch (e: Exception) {
                    out?.close()
                    // writing to file failed
                    // clear all assets

                    val freeSpace =
                        mContext.filesDir?.usableSpace?.let { readableFileSize(it) } ?: "N/A"

                    mContext.runOnUiThread {
                        mContext.showCrashView("File write error. Please check if your device has enough internal storage space and application is allowed to write files. Free disk space: $freeSpace")
                    }

                    val assetsDir = File(mContext.filesDir, "assets")
                    if (assetsDir.exists()) {
                        assetsDir.deleteRecursively()
                    }

                    // Blocks the calling thread while the companion lock is held, whether that
                    // thread is the 10 s save timer or the UI thread from onSaveInstanceState.
                    Thread.sleep(1000)

                    val date = Date()

                    var crashReport = ""
                    crashReport += DateFormat.getDateTimeInstance().format(date) + "\n"
                    crashReport += "NativeError:" + e.message + "\n\n"
                    crashReport += "Stacktrace:\n" + Log.getStackTraceString(e) + "\n\n"
                    crashReport += "Free space:" + freeSpace + "\n\n"

                    CrashReporter.sendCrash(mContext, crashReport, null, false)

                    Log.d("d", e.message + " error: \n" + e.stackTrace)
                }
            }

            /**
             * Reads versions.json. A missing or unparsable file yields an empty object, and the
             * cache then counts as having no versions.
             */
            @Synchronized
            fun loadAssetsFile(mContext: WebViewActivity): JSONObject {
                val assetsFile = File(mContext.filesDir, "assets/versions.json")

                CrashReporter.log("loadAssetsFile")

                if (assetsFile.exists()) {
                    try {
                        var str = assetsFile.readText(Charsets.UTF_8)

                        return JSONObject(str)
                    } catch (e: Exception) {
                        return JSONObject()
                    }
                }

                return JSONObject()
            }

            /**
             * Cached index with the shape {syriren: {path: version}}. It is null until the first
             * read and again after clearAssetsSyriren.
             */
            var _assetVersions: JSONObject? = null

            /**
             * Loads the index from disk on first use and returns the same object afterwards, so
             * callers change the cached index in place.
             */
            @Synchronized
            fun getAssetVersions(mContext: WebViewActivity): JSONObject {
                if (_assetVersions == null) {
                    _assetVersions = loadAssetsFile(mContext)
                }

                return _assetVersions!!
            }

            /**
             * Pending debounced save, or null.
             */
            var assetsTimer: TimerTask? = null

            /**
             * Records a version for one asset path under its syriren key, creating the inner
             * object when it is missing. Only the first change in a quiet period schedules a save,
             * which runs 10 s later and includes every change made meanwhile: three assets stored
             * within 4 s are written in one file write.
             */
            @Synchronized
            fun addResourceVersion(
                syriren: String,
                name: String,
                version: String,
                mContext: WebViewActivity
            ) {
                if (getAssetVersions(mContext).opt(syriren) == null) {
                    getAssetVersions(mContext).put(syriren, JSONObject())
                }

                CrashReporter.log("addResourceVersion $name: $version")

                val ver = getAssetVersions(mContext).get(syriren) as JSONObject
                ver.put(name, version)

                // save to file in 10s

                if (assetsTimer == null) {
                    val t = Timer("saveResourceFile", false)


                    // kotlin.concurrent.schedule returns the TimerTask, which is kept so
                    // onSaveInstanceState can cancel it and save at once. This is a non-daemon
                    // timer.
                    val task = t.schedule(10000) {
                        // Cleared before saving, so a change made during the save schedules a
                        // fresh one.
                        assetsTimer = null

                        saveAssetsFile(mContext)
                    }

                    assetsTimer = task
                }
            }

            /**
             * Returns null for a null path or an unknown syriren key. A known key without the path
             * gives an empty string, because optString returns "" for missing names. Callers treat
             * both null and empty as not cached.
             */
            @Synchronized
            fun getResourceVersion(
                syriren: String,
                name: String?,
                mContext: WebViewActivity
            ): String? {
                if (name == null) {
                    return null
                }

                val ver = getAssetVersions(mContext).optJSONObject(syriren)
                if (ver != null) {
                    return ver.optString(name)
                }

                return null
            }

            /**
             * Cached syriren key that all assets are stored under: null means not read yet, and
             * empty means none is pinned.
             */
            var _assetsSyriren: String? = null

            /**
             * Reads the pinned key from assets/srcedupage.txt, trimmed and lowercased. A missing
             * file, or content that starts with 'cloud', gives an empty string. The result is
             * cached until clearAssetsSyriren.
             */
            @Synchronized
            fun getAssetsSyriren(mContext: WebViewActivity): String {
                if (_assetsSyriren == null) {
                    val assetsFile = File(mContext.filesDir, "assets/srcedupage.txt")
                    _assetsSyriren = ""
                    if (assetsFile.exists()) {
                        val content = assetsFile.readText(Charsets.UTF_8).trim().lowercase()
                        _assetsSyriren = content
                    }
                    if (_assetsSyriren != null && _assetsSyriren!!.startsWith("cloud")) {
                        _assetsSyriren = ""
                    }
                }

                return _assetsSyriren!!
            }

            /**
             * Drops both caches, so the next access reloads the key and the index from disk.
             */
            @Synchronized
            fun clearAssetsSyriren() {
                _assetsSyriren = null
                _assetVersions = null
            }

            /**
             * Persists a new pinned key only when it differs from the current one, creating the
             * assets dir if needed.
             */
            @Synchronized
            fun setAssetsSyriren(value: String, mContext: WebViewActivity) {
                if (value != getAssetsSyriren(mContext)) {
                    val assetsFile = File(mContext.filesDir, "assets/srcedupage.txt")
                    File(assetsFile.parent).mkdirs()
                    assetsFile.writeText(value.trim().lowercase())

                    _assetsSyriren = value
                }
            }

            /**
             * Returns 0 when the key was never checked, so it always counts as older than any
             * cutoff.
             */
            @Synchronized
            fun getLastCheckAssets(syriren: String): Long {
                var lastCheck = 0L

                if (assetsChecked.contains(syriren) && assetsChecked[syriren] != null) {
                    lastCheck = assetsChecked[syriren]!!
                }

                return lastCheck
            }

            @Synchronized
            fun setLastCheckAssets(syriren: String) {
                assetsChecked[syriren] = Date().time
            }

            /**
             * Pending delayed asset check, or null. lastCheckAssestsDelay holds the delay that
             * task was scheduled with.
             */
            var checkAssetsTimer: TimerTask? = null
            var lastCheckAssestsDelay = 0L

            /**
             * Schedules PlanNextCheckAssetsTask after delay ms unless one is already pending. A
             * pending task is replaced only when it was scheduled with a longer delay: a 3 h task
             * gives way to a 3 s request, while a pending 3 s task turns a new 3 h request into a
             * no-op.
             */
            @Synchronized
            fun planNextCheckAssets(syriren: String, mContext: WebViewActivity, delay: Long = 3000L) {
                if (checkAssetsTimer != null && lastCheckAssestsDelay > delay) {
                    checkAssetsTimer?.cancel()
                    checkAssetsTimer = null
                }

                if (checkAssetsTimer != null) return

                lastCheckAssestsDelay = delay

                // Daemon timer, with a new thread for each schedule.
                val t = Timer("checkAssets", true)

                val task = PlanNextCheckAssetsTask(syriren, mContext)

                t.schedule(task, delay)

                checkAssetsTimer = task
            }

            /**
             * Serialized versions for one key, or an empty string when the key has none; this is
             * sent as the assets form field.
             */
            @Synchronized
            fun getSyrirenAssetsStr(syriren: String, mContext: WebViewActivity): String {
                var assets = getAssetVersions(mContext).opt(syriren) ?: return ""

                return assets.toString()
            }

            @Synchronized
            fun getSyrirenAssetsVersions(
                syriren: String,
                mContext: WebViewActivity
            ): JSONObject? {
                return getAssetVersions(mContext).optJSONObject(syriren)
            }

            /**
             * Throttle: returns false if a check for this key started less than 2 h ago
             * (1000*60*60*2 = 7,200,000 ms). Otherwise the check time is recorded before the
             * versions are inspected, so a key with no recorded versions also waits 2 h before it
             * is tried again. When versions exist, the next check is planned 3 h ahead and true is
             * returned.
             */
            @Synchronized
            fun canStartAssestsCheck(
                syriren: String,
                mContext: WebViewActivity
            ): Boolean {
                val cutoff = Date().time - 1000 * 60 * 60 * 2

                if (getLastCheckAssets(syriren) > cutoff) {
                    return false
                }

                val assets = getSyrirenAssetsVersions(syriren, mContext)

                setLastCheckAssets(syriren)

                if (assets == null) {
                    return false
                }


                planNextCheckAssets(syriren, mContext, 1000L * 60 * 60 * 3)

                return true
            }

            /**
             * Posts the key's version index to the server and applies the answer per asset,
             * running the HTTP call synchronously on the calling thread. Each answer key is an
             * asset path, except 'all', whose status 'clear' wipes all user data. 'newdata' writes
             * the base64 body and records its SHA-256 as the version, and 'unlink' deletes the
             * file. 'invalidate' drops a .invalid marker holding the current time, unless one
             * exists, so the next request downloads the file again.
             */
            fun checkAssets(syriren: String, mContext: WebViewActivity) {
                if (canStartAssestsCheck(syriren, mContext)) {

                    CrashReporter.log("checkAssets")
                    Log.d("syriren", "checking assets")

                    var response = SyrirenUtils.httpPostSync(
                        "https://$syriren.syriren.org/app/checkAssets",
                        mapOf("assets" to getSyrirenAssetsStr(syriren, mContext)))

                    // An empty JSON array answer is turned into an empty object, since JSONObject
                    // cannot parse an array.
                    if (response == "[]") {
                        response = "{}"
                    }

                    var hasNewVersions = false
                    var ary: JSONArray = JSONArray()

                    // A malformed answer or a missing field stops processing at that entry.
                    // Entries already applied stay applied and still count toward the notice
                    // below.
                    try {
                        var json = JSONObject(response)

                        for (key in json.keys()) {
                            val obj = json.getJSONObject(key);

                            if (key == "all") {

                                if (obj.getString("status") == "clear") {
                                    PersistenceProvider.inst.clearAllUserData()
                                }

                                continue
                            }

                            val status = obj.getString("status");

                            val assetFile = File(mContext.filesDir, "assets/" + syriren + "/" + key)

                            if (status == "newdata") {
                                val newContent = obj.getString("data");

                                var decoded =
                                    Base64.decode(newContent, Base64.DEFAULT)

                                // Needs the asset's parent directory to exist; a write failure
                                // ends processing through the surrounding catch.
                                assetFile.writeBytes(decoded)

                                val hash = sha256(decoded)
                                addResourceVersion(syriren, key, hash, mContext)
                                ary.put(key)
                                hasNewVersions = true
                            } else if (status == "unlink") {
                                if (assetFile.exists()) {
                                    assetFile.delete()
                                }
                            } else if (status == "invalidate") {
                                val assetInvalidFile =
                                    File(mContext.filesDir, "assets/" + syriren + "/" + key + ".invalid")
                                if (assetFile.exists() && !assetInvalidFile.exists()) {
                                    assetInvalidFile.writeText(Date().time.toString())
                                    ary.put(key)
                                    hasNewVersions = true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        CrashReporter.log("checkAssets exception: " + e.message)
                    }

                    // Changed paths, such as ["/app/Main"], are passed to appReceivedNewAssets on
                    // the UI thread after the watchdog is stopped.
                    if (hasNewVersions) {
                        val strary = ary.toString()
                        CrashReporter.log("checkAssets hasNewVersions $strary")
                        mContext.runOnUiThread {
                            mContext.cancelJsResponseTimer()
                            mContext.webView?.evaluateJavascript(
                                "window.appReceivedNewAssets && window.appReceivedNewAssets($strary)",
                                null
                            )
                        }
                    } else {
                        CrashReporter.log("checkAssets noNewVersions")
                    }
                }
            }

            /**
             * Watchdog flags read by startJsResponseTimer. The await flag is set by loadUrl and
             * cleared by showCrashView; paused follows onStop and onResume; downloading follows
             * downloadUrl; active is set in onPageFinished and cleared by loadUrl.
             */
            var awaitJavascriptResponse = false
            var jsResponseTimerPaused = false
            var jsResponseDownloadingUrl = false
            var jsResponseTimerActive = false
        }

        /**
         * Called on a WebView background thread for every request. It handles four cases in order:
         * thumb URLs, app file URLs, crash report posts, and cacheable GETs on the app's
         * subdomains. Returning null lets the WebView fetch normally.
         */
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // Thumb URLs carry the type in characters 14 to 16 and the numeric id from character
            // 18 on: for img/123 after the thumb prefix, the type is img and the id is 123.
            if (request != null && request.url.toString().startsWith("https://thumb/")) {
                val id = request.url.toString().substring(18).toLong()
                val type = request.url.toString().substring(14, 17);
                var bitmap = try {
                    // img and vid read the MediaStore mini thumbnail. Any other type, or an
                    // exception during the lookup, yields a blank 100x100 bitmap.
                    if (type == "img") {
                        MediaStore.Images.Thumbnails.getThumbnail(
                            mContext.contentResolver,
                            id,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null
                        )
                    } else if (type == "vid") {
                        BitmapFactory.Options().let {
                            it.inSampleSize = 1
                            MediaStore.Video.Thumbnails.getThumbnail(
                                mContext.contentResolver,
                                id,
                                MediaStore.Images.Thumbnails.MINI_KIND,
                                it
                            )
                        }
                    } else {
                        Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8)
                    }
                } catch (e: Exception) {
                    Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8)
                }

                val stream = ByteArrayOutputStream()
                // Re-encoded as JPEG at quality 90 and served with a wildcard CORS header, so page
                // scripts can read it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val byteArray: ByteArray = stream.toByteArray()

                return WebResourceResponse(
                    "image/jpeg", "binary", 200, "OK",
                    mutableMapOf(
                        "Access-Control-Allow-Origin" to "*"
                    ),
                    ByteArrayInputStream(byteArray)
                )
            }
            // App file URLs: the part after the 12-character prefix is an absolute path. A b64/
            // prefix asks for the file as base64 text, so for b64//x/y.jpg the path is /x/y.jpg
            // and the body comes back as text/plain.
            if (request != null && request.url.toString().startsWith("https://app/")) {
                var file = request.url.toString().substring(12)
                var b64 = false

                if (file.startsWith("b64/")) {
                    b64 = true
                    file = file.substring(4)
                }

                val f = File(file)
                // Only the photos and scans that the app hands the page are served.
                val served = listOf(mContext.getDir("scans", Context.MODE_PRIVATE), File(mContext.filesDir, "externalfiles"))
                    .any { f.canonicalPath.startsWith(it.canonicalPath + File.separator) }
                // Paths are compared in canonical form, so a path with .. segments is judged by
                // where it resolves. Any other path, or a missing file, returns null.
                if (served && f.exists()) {
                    var stream: InputStream = f.inputStream()
                    var mime: String? = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(f.extension)
                    var encoding = "binary"
                    if (b64) {
                        // Base64 mode reads the whole file into memory; the stream opened above is
                        // closed first.
                        stream.close()
                        stream = ByteArrayInputStream(Base64.encode(f.readBytes(), Base64.DEFAULT))
                        mime = "text/plain"
                        encoding = "utf8"
                    }

                    return WebResourceResponse(
                        mime, encoding, 200, "OK",
                        mutableMapOf(
                            "Access-Control-Allow-Origin" to "*"
                        ),
                        stream
                    )
                }

                return null
            } else if (request != null && request.method == "POST" && Regex("^https://[^\\.]+\\.syriren\\.org/app/crashf.php(\\?.*)?\$").matches(
                    request.url.toString()
                )
            ) {
                // A POST to the crash endpoint also triggers a native crash report on the IO
                // dispatcher; the request itself still goes to the network.
                CrashReporter.log("intercepted crashf.php")
                GlobalScope.launch(Dispatchers.IO) {
                    CrashReporter.sendCrash(mContext, "", null, true)
                }

                return null
            } else if (request != null && request.method == "GET" &&
                (Regex("^https://[^\\.]+\\.syriren\\.org/(.*)\\.(css|js|jpg|png|jpeg|gif|html|xml|ico|svg|woff|woff2|eot|ttf)(\\?.*)?\$").matches(
                    request.url.toString()
                )
                        ||
                        Regex("^https://[^\\.]+\\.syriren\\.org/app/(Main|Login)(\\?.*)?\$").matches(
                            request.url.toString()
                        )
                        )
            ) {
                // The key is the host minus the app domain suffix. The first key seen that starts
                // with neither login nor cloud is pinned, and from then on every request is stored
                // and fetched under the pinned key, whatever host it came to.
                var syriren = request.url!!.host!!.replace(".syriren.org", "")

                var assetsSyriren = getAssetsSyriren(mContext)
                if (assetsSyriren == "") {
                    if (!syriren.startsWith("login") && !syriren.startsWith("cloud")) {
                        setAssetsSyriren(syriren, mContext)
                    }
                } else {
                    syriren = assetsSyriren
                }

                // After refresh, the first request runs a full asset check synchronously.
                // Otherwise, if the key was last checked over 3 h ago, a check is planned 3 s out.
                if (forceCheckAssets) {
                    forceCheckAssets = false
                    checkAssets(syriren, mContext)
                } else if (syriren != "" && (getLastCheckAssets(syriren) < Date().time - 1000 * 60 * 60 * 3)) {
                    planNextCheckAssets(syriren, mContext)
                }

                // appForceReload= anywhere in the query discards the cached file and its invalid
                // marker.
                val forceReload =
                    Regex("(\\?|&)appForceReload=.*").containsMatchIn(request.url.toString())

                // The cache path is filesDir/assets/<key><url path>: key abc and path /app/Main
                // give assets/abc/app/Main. The query string is not part of it.
                val assetsFile = File(mContext.filesDir, "assets/" + syriren + request.url.path)
                var assetsFileInvalid =
                    File(mContext.filesDir, "assets/" + syriren + request.url.path + ".invalid")

                val oldVersion = getResourceVersion(syriren, request.url.path, mContext)

                if (forceReload && assetsFile.exists()) {
                    assetsFile.delete()
                    if (assetsFileInvalid.exists()) {
                        assetsFileInvalid.delete()
                    }
                }
                // The cached file is reused only when it exists, is non-empty, has no .invalid
                // marker, has a non-empty recorded version and no reload was forced; in every
                // other case it is downloaded again.
                if (!(assetsFile.exists() && assetsFile.length() != 0L && !assetsFileInvalid.exists() && oldVersion != null && oldVersion != "" && !forceReload)) {
                    // Before the first download in the process, the cached Main page's version is
                    // checked, unless this load came from refresh.
                    if (!wasForceCheckAssets) {
                        checkJsVersionForceReload(syriren)
                    }
                    try {
                        // The download goes to the pinned key's host, keeping the original path
                        // and query.
                        var url = request.url.toString().replace(
                            Regex("^https://[^\\.]+\\.syriren\\.org/"),
                            "https://$syriren.syriren.org/"
                        )
                        CrashReporter.log("downloading asset " + url)
                        File(assetsFile.parent).mkdirs()

                        var data = downloadUrl(url)

                        // If the download failed, nothing is cached and the page has not responded
                        // yet, the offline crash page is shown. When an older copy exists, it is
                        // still served below.
                        if (data == null && !javascriptResponded && (!assetsFile.exists() || assetsFile.length() == 0L)) {

                            mContext.showLoadingCrash(url)

                            return null
                        }

                        // Data is written to a temp file under assets/temp and then renamed over
                        // the cache path, so the cache path never holds a partly written download.
                        // onCreate deletes leftovers in assets/temp.
                        if (null != data) {
                            val tempDir = File(mContext.filesDir, "assets/temp")
                            tempDir.mkdirs()

                            val tempFw = File.createTempFile("asset", null, tempDir)
                            val bos = BufferedOutputStream(FileOutputStream(tempFw))
                            bos.write(data)
                            bos.close()

                            if (assetsFile.exists()) {
                                assetsFile.delete()
                            }
                            tempFw.renameTo(assetsFile)

                            val assetKey = request.url.path!!

                            // Static files are versioned by the SHA-256 of the stored bytes. Main
                            // and Login pages use the hex digits of an <!--eav:...--> marker
                            // instead: substring(8, length-3) strips the 8-character opening and
                            // the 3-character closing, so <!--eav:ab12--> gives ab12. A page
                            // without the marker gets an empty version and is downloaded again
                            // next time.
                            val hash = if(!assetKey.startsWith("/app/Main") && !assetKey.startsWith("/app/Login")) {
                                sha256(assetsFile.readBytes())
                            }
                            else {
                                var str = String(data, Charset.defaultCharset())

                                val m = Regex("<\\!--eav:[a-f0-9]+-->").find(str, 0)
                                if (m != null) {
                                    str = m.value.substring(8, m.value.length - 3)
                                } else {
                                    str = ""
                                }

                                Log.d(
                                    "syriren",
                                    "main version: " + str + ";"
                                )

                                str
                            }

                            addResourceVersion(
                                syriren,
                                assetKey,
                                hash,
                                mContext
                            )

                            if (assetsFileInvalid.exists()) {
                                assetsFileInvalid.delete()
                            }
                        }
                    } catch (e: Exception) {
                        // Any error while downloading or storing removes the cached file and lets
                        // the WebView fetch the URL itself.
                        if (assetsFile.exists()) {
                            assetsFile.delete()
                        }

                        return null
                    }
                } else {
                    CrashReporter.log("reusing asset assets/" + syriren + request.url.path)
                }

                // Every request that reaches this point, cached or freshly downloaded, restarts
                // the 50 s watchdog.
                mContext.resetJsResponseTimer();

                if (!assetsFile.exists() || assetsFile.length() <= 0) {
                    return null
                }

                try {
                    val fis = FileInputStream(assetsFile)
                    val bis = BufferedInputStream(fis)
                    // The MIME type comes from the extension. An unknown js type gets
                    // application/javascript, and anything else unknown, including the
                    // extensionless Main and Login pages, is served as text/html. Text types are
                    // labelled utf-8 and all others binary.
                    var type: String =
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(assetsFile.extension)
                            ?: ""

                    if (type == "" && assetsFile.extension == "js") {
                        type = "application/javascript"
                    }

                    // fallback mime type
                    if (type == "") {
                        type = "text/html"
                    }

                    var expireDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz")

                    return WebResourceResponse(
                        type, when (type) {
                            "text/html" -> "utf-8"
                            "text/css" -> "utf-8"
                            "application/javascript" -> "utf-8"
                            else -> "binary"
                        }, 200, "OK",
                        mutableMapOf(
                            "Access-Control-Allow-Origin" to "*"
                        ), bis
                    )
                } catch (e: Exception) {
                    // Opening the file failed: the cached file is deleted and null is returned, so
                    // the WebView fetches normally.
                    CrashReporter.log("eroor sending asset to webiew assets/" + syriren + "/" + request.url.path + " " + e.message)
                    if (assetsFile.exists()) {
                        assetsFile.delete()
                    }
                }

            } else if (request != null) {
                CrashReporter.log("not itercepted request: " + request.method + ": " + request.url)
            }

            return null
        }

        /**
         * Once per process, reads the version string assigned in the cached Main page (or Login
         * when Main is missing) and posts it to checkJsVersion. The answer 'reload' reloads the
         * page, and 'clearassets' deletes the whole asset cache first; both reload on the main
         * dispatcher. Any other answer, or an error, leaves the cache alone.
         */
        @Synchronized
        fun checkJsVersionForceReload(syriren: String) {
            if (firstAssetDownloaded) {
                return
            }
            // Set before any early return, so a missing file or version still counts as the one
            // check.
            firstAssetDownloaded = true

            try {
                var mainFile = File(mContext.filesDir, "assets/" + syriren + "/app/Main")
                if (!mainFile.exists()) {
                    mainFile = File(mContext.filesDir, "assets/" + syriren + "/app/Login")
                }

                if (!mainFile.exists()) {
                    CrashReporter.log("checkJsVersionForceReload no Main file")
                    return
                }

                val contents = mainFile.readText(Charsets.UTF_8)

                var jsVersion: String? = null

                var matchResult = Regex("window.AscMobileAppVersion\\s*=\\s*\"([^\"]+)\"").find(
                    contents,
                    0
                )
                jsVersion = matchResult?.groupValues?.get(1)

                if (jsVersion == null) {
                    CrashReporter.log("checkJsVersionForceReload no jsVersion found")
                    return
                }

                CrashReporter.log("checkJsVersionForceReload - checking if version $jsVersion is OK")

                var response = SyrirenUtils.httpPostSync(
                    "https://$syriren.syriren.org/app/checkJsVersion",
                    mapOf("jsVersion" to jsVersion))

                // Only the first 250 characters of the answer are logged.
                CrashReporter.log("checkJsVersionForceReload - response " + response.substring(
                    0,
                    min(250, response.length)
                ))

                if (response.trim() == "reload") {
                    GlobalScope.launch(Dispatchers.Main) {
                        mContext.refresh(syriren)
                    }
                } else if (response.trim() == "clearassets") {
                    val assetsDir = File(mContext.filesDir, "assets")
                    if (assetsDir.exists()) {
                        assetsDir.deleteRecursively()
                    }
                    GlobalScope.launch(Dispatchers.Main) {
                        mContext.refresh(syriren)
                    }
                }
            } catch (e: Exception) {
                CrashReporter.log("checkJsVersionForceReload failed " + e.message)
            }
        }

        /**
         * Wraps downloadUrl0 in the watchdog pause counter, so the timer stays off for the whole
         * download, including retries.
         */
        fun downloadUrl(url: String): ByteArray? {
            mContext.pauseJsResponseDownloadingUrl()

            val ret = downloadUrl0(url, 3)

            mContext.resumeJsResponseDownloadingUrl()

            return ret
        }

        /**
         * Fetches a URL with 20 s connect and read timeouts. A non-200 status, a body shorter than
         * the declared Content-Length, or an exception causes a retry; starting at 3 gives up to 4
         * attempts before null is returned. The body is read one byte at a time, and each byte is
         * counted into bytesLoaded.
         */
        fun downloadUrl0(url: String, retryCounter: Int): ByteArray? {
            var bis: BufferedInputStream? = null
            var bos: ByteArrayOutputStream? = null

            try {
                val conn = URL(url).openConnection() as HttpURLConnection

                conn.setReadTimeout(20000) /* milliseconds */

                conn.setConnectTimeout(20000) /* milliseconds */

                val contentLength = conn.contentLength

                bis = BufferedInputStream(conn.inputStream)
                bos = ByteArrayOutputStream()
                var byte: Int
                byte = bis.read()
                while (byte != -1) {
                    bos.write(byte)
                    byte = bis.read()
                    bytesLoaded++
                }
                val data = bos.toByteArray()

                bis.close()
                bos.close()

                // contentLength is -1 when the server sends none, so the length check applies only
                // to declared sizes: declared 1000 and read 800 causes a retry.
                if (conn.responseCode != 200 || (contentLength > 0 && contentLength > data.size)) {
                    if (retryCounter > 0) {
                        return downloadUrl0(url, retryCounter - 1);
                    }

                    return null
                }

                return data
            } catch (e: Exception) {
                // On an exception, the retry runs before this attempt's streams are closed.
                if (retryCounter > 0) {
                    val ret = downloadUrl0(url, retryCounter - 1)

                    bis?.close()
                    bos?.close()

                    return ret
                }

                CrashReporter.log("downloadUrl failed " + url)

                bis?.close()
                bos?.close()

                return null
            }
        }


    }

    /**
     * During fullscreen video, the system bars are hidden again whenever the window regains focus
     * while a custom view is shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && mCustomView != null) {
            toggleFullScreen(true)
        }
    }

    /**
     * true hides the system bars with transient-by-swipe behaviour, so a swipe shows them briefly;
     * false shows them again.
     */
    fun toggleFullScreen(value: Boolean) {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)

        if (value) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Process-wide flags. javascriptResponded is reset by loadUrl and read by both timers and by
     * the interception code.
     */
    companion object {
        /**
         * Request code checked by onActivityResult for the legacy file chooser result.
         */
        var REQUEST_SELECT_FILE = 100
        var FILECHOOSER_RESULTCODE = 1
        var javascriptResponded = false

        /**
         * Picks a unit from the base-1024 logarithm: for 1536, log10(1536)/log10(1024) ≈ 1.06,
         * truncated to 1, so 1536/1024 = 1.5 is printed as '1.5 kB'. Zero or negative sizes give
         * '0B'.
         */
        fun readableFileSize(size: Long): String {
            if (size <= 0) return "0B"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(
                size / 1024.0.pow(digitGroups.toDouble())
            ) + " " + units[digitGroups]
        }
    }


    /**
     * Legacy file chooser result for REQUEST_SELECT_FILE. A single result comes from parseResult,
     * while several come from ClipData and fill an array of placeholders that are overwritten item
     * by item. Without a pending upload, nothing happens.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        CrashReporter.log("activity onActivityResult (fileupload selected file)")

        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) {
                return
            }
            var results: Array<Uri>? = null

            if (data?.getData() != null) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            } else if (data?.getClipData() != null) {
                val clipData = data.getClipData()!!;

                results = Array(
                    clipData.itemCount
                ) {
                    Uri.parse("")
                }
                for (i in 0 until clipData.itemCount) {
                    val item: ClipData.Item = clipData.getItemAt(i)
                    val imageUri: Uri = item.uri
                    results[i] = imageUri
                }
            }

            // With the page browser, only a non-null result is delivered, and the page is told to
            // close its browser; a null result leaves the callback pending.
            if (jsFileBrowserSupported) {
                if (results != null) {
                    uploadMessage?.onReceiveValue(results)
                    webView?.evaluateJavascript(
                        "if (window.SyrirenApp && window.SyrirenApp.cancelBrowseForFiles) window.SyrirenApp.cancelBrowseForFiles()",
                        null
                    )
                    uploadMessage = null
                }

                return
            }

            // Otherwise the result answers the callback, and it is null when the user cancelled.
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }
    }

    /**
     * Reloads the last URL with a fresh asset-check throttle and forceCheckAssets set, so the
     * first intercepted asset request checks assets synchronously. loadUrl copies the flag into
     * wasForceCheckAssets, which skips the version check during that load.
     */
    fun refresh(syriren: String = "") {
        if (loadedUrl != null) {
            CrashReporter.log("reload webview, recheck assets")
            SyrirenWebViewClient.assetsChecked = HashMap()
            SyrirenWebViewClient.forceCheckAssets = true
            loadUrl(loadedUrl!!, syriren)
        }
    }

    /**
     * Tells the page it is in the foreground, then clears the watchdog pause. The watchdog
     * restarts only if a response is still awaited.
     */
    override fun onResume() {
        super.onResume()

        CrashReporter.log("activity onResume")

        webView?.evaluateJavascript(
            "if (window.SyrirenApp) window.SyrirenApp.enterForegroundHandler()",
            null
        )

        resumeJsResponseTimer()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Pauses the watchdog before telling the page it is in the background, so time spent stopped
     * is not counted.
     */
    override fun onStop() {
        super.onStop()

        CrashReporter.log("activity onStop")

        pauseJsResponseTimer()

        webView?.evaluateJavascript(
            "if (window.SyrirenApp) window.SyrirenApp.enterBackgroundHandler()",
            null
        )
    }

    /**
     * Cancels the pending 10 s save and writes the version index at once on the calling thread.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (SyrirenWebViewClient.assetsTimer != null) {
            SyrirenWebViewClient.assetsTimer?.cancel()
            SyrirenWebViewClient.assetsTimer = null
        }

        SyrirenWebViewClient.saveAssetsFile(this)
    }

    /**
     * Requests a GC and forwards the trim level to the page's onTrimMemory handler, when one is
     * defined.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        CrashReporter.log("activity onTrimMemory: $level")

        System.gc()

        webView?.evaluateJavascript(
            "if (window.SyrirenApp && window.SyrirenApp.onTrimMemory) window.SyrirenApp.onTrimMemory($level)",
            null
        )
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Restyles the page and recolours the edge strips for the new configuration, such as a night
     * mode change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        CrashReporter.log("activity onConfigurationChanged (resize, darkmode, etc)")

        webView?.evaluateJavascript(
            "if (typeof SyrirenApp != 'undefined' && SyrirenApp.inst && SyrirenApp.inst.initStyle) SyrirenApp.inst.initStyle()",
            null
        )
        updateDarkMode()
    }

    /**
     * Text zoom the WebView started with, read in onCreate.
     */
    var origTextZoom: Int = 100
    /**
     * Status strip colour as a colour string; empty selects the default colours, and exactly
     * #000000 also turns the navigation strip black.
     */
    var statusBarColor: String = ""

    /**
     * Colours the edge strips. The top strip uses statusBarColor, or one of two fixed defaults
     * chosen by night mode, and the bottom strip is #000000 when statusBarColor is exactly that,
     * otherwise a night-mode default. The left strip gets the bottom colour and the right strip
     * the top colour, swapped when the navigation bar sits on the right.
     */
    fun updateDarkMode() {
        var isDarkMode =
            applicationContext?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // Color.parseColor throws for a string it cannot parse, so statusBarColor must be a valid
        // colour string.
        val systemStatusColor =
            Color.parseColor(if (statusBarColor == "") (if (isDarkMode) "#0a131d" else "#152230") else statusBarColor)

        val systemNavColor =
            Color.parseColor(if (statusBarColor == "#000000") "#000000" else (if (isDarkMode) "#0a131d" else "#f5f5f5"))
        layoutTop?.setBackgroundColor(systemStatusColor)
        layoutBottom?.setBackgroundColor(systemNavColor)


        var layoutRight2 = layoutRight;
        var layoutLeft2 = layoutLeft;


        var windowInsets = this.layoutMain?.let { ViewCompat.getRootWindowInsets(it) };

        if (windowInsets != null) {
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // navigation bar on the right side: swap the side colors
            if (insets != null && insets.right > 0) {
                layoutRight2 = layoutLeft;
                layoutLeft2 = layoutRight;
            }
        }


        layoutLeft2?.setBackgroundColor(systemNavColor)
        layoutRight2?.setBackgroundColor(systemStatusColor)

        // From API 29, nav bar contrast enforcement is turned off and the nav bar icon appearance
        // is set: light appearance is off in night mode and always off with #000000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window?.setNavigationBarContrastEnforced(false)

            val insetsController = WindowCompat.getInsetsController(window, window.decorView)

            if (insetsController != null) {
                if (statusBarColor == "#000000") {
                    insetsController.isAppearanceLightNavigationBars = false
                } else {
                    insetsController.isAppearanceLightNavigationBars = !isDarkMode
                }
            }
        }
    }

    /**
     * Holds the fullscreen video view; it is visible only while mCustomView is set.
     */
    var customViewContainer: FrameLayout? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Null only until onCreate finds it, which is why callers use ?. on it.
     */
    var webView: WebView? = null

    /**
     * Params of the latest chooser request, stored for the page browser flow.
     */
    var lastFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * When true, file choosing is done by the page's own browser, and picked content is copied
     * into the uploads dir.
     */
    var jsFileBrowserSupported = false


    /**
     * Replaces the page with a static error page whose buttons call NativeWebviewProvider.refresh
     * and exit. The watchdog is cancelled on every call, but the page is loaded only once per
     * load, since loadUrl resets crashViewShown. An empty message selects the generic text.
     */
    @Synchronized
    fun showCrashView(msg0: String = "") {
        CrashReporter.log("showCrashView $msg0")

        cancelJsResponseTimer()

        if (crashViewShown) {
            return
        }

        val msg =
            if (msg0 == "") "Whoops, something went wrong. Please try to restart the application. We apologize for the inconvenience" else msg0

        val html =
            """<!DOCTYPE html>
<html>
<head>	
<meta name="viewport" content="width=device-width, minimum-scale=1, maximum-scale=1, user-scalable=no" />
<title>SyriRen</title>
</head>
<body style="background-color:#152230;color:#fff;">
<div style="padding:25vh 20px;text-align:center;font-size:16px"><div style="font-size:32px;margin-bottom: 30px;">SyriRen</div><div style="opacity:0.4">$msg</div><div style="margin-top:30px"><input type="button" value="Try again" onclick="NativeWebviewProvider.refresh()" style="background-color:#4CAF50;color:#fff;padding:15px 12px;text-transform:uppercase;border:0;box-shadow:0px 1px 3px rgba(0,0,0,0.3)"> <input type="button" value="Exit" onclick="NativeWebviewProvider.exit()" style="background-color:#4CAF50;color:#fff;padding:15px 12px;text-transform:uppercase;border:0;box-shadow:0px 1px 3px rgba(0,0,0,0.3)"></div></div></body>
</html>"""

        // Stops the watchdog from restarting while the error page is shown.
        SyrirenWebViewClient.awaitJavascriptResponse = false

        // The HTML is passed base64 encoded together with the base64 encoding argument, so
        // characters such as # or % in it are not read as URL syntax.
        webView?.loadData(
            Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING),
            "text/html; charset=UTF-8",
            "base64"
        )

        loading?.setVisibility(View.GONE)
        webView?.setVisibility(View.VISIBLE)

        crashViewShown = true
    }

    var crashViewShown = false

    /**
     * Sets up the WebView: enables JavaScript, DOM storage and file and content access, installs
     * the two clients and registers the native bridges under the names that page scripts use. It
     * also clears assets/temp, sizes the edge strips from window insets and routes Back to
     * handleBack.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.enableEdgeToEdge(window)

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_web_view)

        webView = findViewById<WebView>(R.id.webview)

        loading = findViewById(R.id.loading)
        textView = findViewById(R.id.textView)

        // Save a reference to the CustomView container
        customViewContainer = findViewById(R.id.customViewContainer)

        layoutMain = findViewById(R.id.layoutMain)

        layoutTop = findViewById(R.id.layoutTop);
        layoutBottom = findViewById(R.id.layoutBottom);
        layoutLeft = findViewById(R.id.layoutLeft);
        layoutRight = findViewById(R.id.layoutRight);

        System.setProperty("http.keepAlive", "true")


        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true

        // Keeps the initial text zoom before anything changes it.
        webView?.settings?.textZoom?.let { origTextZoom = it }

        webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT;
        webView?.settings?.savePassword = false;
        webView?.settings?.saveFormData = false;

        webView?.settings?.mediaPlaybackRequiresUserGesture = false

        webView?.setBackgroundColor(Color.parseColor("#152230"))

        // Both clients receive this activity and reach its fields through it.
        webView?.webViewClient = SyrirenWebViewClient(this)
        webView?.webChromeClient = SyrirenWebChromeClient(this)
        webView?.addJavascriptInterface(
            ScannerProvider.inst,
            "NativeScannerProvider"
        )
        webView?.addJavascriptInterface(
            LoginProvider.inst,
            "NativeLoginProvider"
        )
        webView?.addJavascriptInterface(
            WebviewProvider.getInst(this),
            "NativeWebviewProvider"
        )
        webView?.addJavascriptInterface(
            PersistenceProvider.inst,
            "NativePersistenceProvider"
        )
        webView?.addJavascriptInterface(
            FilesProvider(this),
            "NativeFilesProvider"
        )

        webView?.addJavascriptInterface(
            WatchProvider(this),
            "NativeWatchProvider"
        )

        webView?.addJavascriptInterface(NFCReader(this), "NativeNFCReader")
        webView?.addJavascriptInterface(LocationProvider(this), "NativeLocationProvider")

        // The biometry bridge is registered only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webView?.addJavascriptInterface(BiometryProvider(this), "NativeBiometryProvider")
        }

        webView?.setOverScrollMode(View.OVER_SCROLL_NEVER);


        // Set again here; this later colour is the one in effect.
        webView?.setBackgroundColor(Color.parseColor("#222f3e"))


        WebView.setWebContentsDebuggingEnabled(false)

        CrashReporter.log("activity onCreate")

        // clean temp assets
        val assetsTempFile = File(filesDir, "assets/temp")
        if (assetsTempFile.exists()) {
            assetsTempFile.deleteRecursively()
        }

        // Insets listener: the display cutout is added to the system bar insets only while the
        // navigation bars are visible. The top strip height follows the status bar, the bottom
        // follows the nav bar or, with the keyboard open, the IME inset, and the sides follow the
        // left and right insets. Returns CONSUMED so child views get no further insets.
        ViewCompat.setOnApplyWindowInsetsListener(layoutMain!!) { v, windowInsets ->
            val insets: Insets

            if (windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
                insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
            } else {
                insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            }

            val imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            val imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;

            var layoutMarginParams: ViewGroup.MarginLayoutParams

            if (layoutTop != null) {
                layoutMarginParams = layoutTop!!.layoutParams as ViewGroup.MarginLayoutParams
                layoutMarginParams.height = insets.top
                layoutTop!!.layoutParams = layoutMarginParams;
            }

            if (layoutBottom != null) {
                layoutMarginParams = layoutBottom!!.layoutParams as ViewGroup.MarginLayoutParams
                layoutMarginParams.height = if (!imeVisible) insets.bottom else (imeBottom)
                layoutBottom!!.layoutParams = layoutMarginParams
            }

            if (layoutLeft != null) {
                layoutMarginParams = layoutLeft!!.layoutParams as ViewGroup.MarginLayoutParams
                layoutMarginParams.width = insets.left
                layoutLeft!!.layoutParams = layoutMarginParams;
            }

            if (layoutRight != null) {
                layoutMarginParams = layoutRight!!.layoutParams as ViewGroup.MarginLayoutParams
                layoutMarginParams.width = insets.right
                layoutRight!!.layoutParams = layoutMarginParams;
            }

            updateDarkMode();

            WindowInsetsCompat.CONSUMED
        };

        // Back presses go to handleBack instead of finishing the activity.
        onBackPressedDispatcher.addCallback(this) {
            handleBack()
        }

        updateDarkMode()


    }

    /**
     * Asks the page to go back and schedules GoBackRunnable 1080 ms later on the UI thread.
     * evaluateJavascript reports the result JSON-encoded, so a page without a goBack handler
     * yields the string "gone" with its quotes, and that cancels the scheduled runnable.
     */
    fun handleBack() {
        val t = Timer("gobackwebview", false)
        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    GoBackRunnable(this@WebViewActivity).run()
                }
            }
        }
        t.schedule(task, 1080)

        webView?.evaluateJavascript("(typeof SyrirenApp != 'undefined' && SyrirenApp.inst && SyrirenApp.inst.goBack ? SyrirenApp.inst.goBack() : 'gone')",
            {
                if (it == "\"gone\"") {
                    task.cancel()
                }
            })
    }

    /**
     * Forwards notification parameters on the UI thread to the page of
     * SyrirenApplication.mainActivity, which may be another instance; it does nothing when
     * mainActivity is null.
     */
    fun handleNotificationReceived(parameters: JSONObject) {
        runOnUiThread {
            CrashReporter.log("handleNotificationReceived")
            val mainActivity = SyrirenApplication.mainActivity
            var jsparams = if (parameters == null) "null" else parameters.toString()
            if (mainActivity != null) {
                mainActivity.webView!!.evaluateJavascript(
                    "if (typeof SyrirenApp != 'undefined' && SyrirenApp.inst && SyrirenApp.inst.handleNotificationReceived) SyrirenApp.inst.handleNotificationReceived(" + jsparams + ")",
                    null
                )
            }
        }
    }

    /**
     * Asks the page to pop its top view when SyrirenApp exists.
     */
    fun popView() {
        webView?.evaluateJavascript(
            "if (typeof SyrirenApp != 'undefined') SyrirenApp.popView()",
            null
        )
    }

    /**
     * path is placed between single quotes, and props and opts go in as their JSON text; a null
     * opts becomes the literal null through string concatenation.
     */
    fun pushReactComponentView(path: String, props: JSONObject, opts: JSONObject? = null) {
        webView?.evaluateJavascript(
            "if (typeof SyrirenApp != 'undefined') SyrirenApp.pushReactComponentView('" + path + "'," + props + "," + opts + ")",
            null
        )
    }

    /**
     * Empty hook for subclasses.
     */
    open fun loadData(data: String) {

    }

    /**
     * Starts a fresh load. It answers any pending chooser with null, resets the response flag, the
     * crash page flag, the byte counter and the watchdog state, arms the reveal and hides the
     * WebView behind the spinner. The URL from SyrirenUtils.buildUrl gets an encoded sparams
     * parameter, joined with & when a ? is present, so x?a=1 with params p becomes
     * x?a=1&sparams=p. History is cleared after the load starts, and the byte counter timer
     * begins.
     */
    open fun loadUrl(url: String, syriren: String = "", params: String = "") {
        if (uploadMessage != null) {
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }

        javascriptResponded = false

        loadedUrl = url;

        crashViewShown = false

        SyrirenWebViewClient.bytesLoaded = 0
        SyrirenWebViewClient.awaitJavascriptResponse = true
        SyrirenWebViewClient.jsResponseTimerActive = false
        cancelJsResponseTimer()

        SyrirenWebViewClient.pageStartAnimation = true;
        // Records whether this load came from refresh before interception consumes
        // forceCheckAssets.
        SyrirenWebViewClient.wasForceCheckAssets = SyrirenWebViewClient.forceCheckAssets;

        webView?.setVisibility(View.INVISIBLE)
        loading?.setVisibility(View.VISIBLE)

        var link = SyrirenUtils.buildUrl(url, syriren)

        link += (if (link.indexOf("?") >= 0) "&" else "?") + "sparams=" + Uri.encode(params)

        webView?.loadUrl(link);

        webView?.clearHistory()

        textView?.setText("Loading, please wait")

        CrashReporter.log("loadUrl: $link")

        startDownloadedBytesTimer();
    }

    /**
     * Returns false, so onShowFileChooser always asks the page to open its browser directly.
     */
    fun askForPermission(): Boolean {
        return false;
    }

    /**
     * Prints the WebView contents through the system print service on the UI thread, and returns
     * silently when no print manager is available.
     */
    fun createWebPrintJob() {
        runOnUiThread(Runnable {
            val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return@Runnable
            val jobName = getString(R.string.app_name) + " Document"
            val printAdapter = webView!!.createPrintDocumentAdapter(jobName)
            printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
        })
    }

    /**
     * The result arrives in requestPermissionLauncher.
     */
    fun requestNotificationsPermission() {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Returns 'granted', 'ask' or 'denied'. Below API 33 there is no runtime notification
     * permission, so the result is 'granted'. 'ask' means Android recommends showing a rationale,
     * and a permission that was never requested also reports 'denied', since no rationale is
     * suggested then.
     */
    fun hasNotificationsPermission(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return "granted"
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS))
            {
                return "ask"
            }
            else {
                return "denied"
            }
        }

        return "granted"
    }

    /**
     * Same three states for the camera; here too, 'denied' also covers a permission that was never
     * asked for.
     */
    fun hasCameraPermission(): String {
        val permission = Manifest.permission.CAMERA;

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission
                )
            ) {
                return "ask";
            }
        }

        return "denied";
    }

    /**
     * Same three states for the microphone, as used by onPermissionRequest.
     */
    fun hasAudioPermission(): String {
        val permission = Manifest.permission.RECORD_AUDIO;

        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission
                )
            ) {
                return "ask";
            }
        }

        return "denied";
    }

    /**
     * True only when Google Play services report SUCCESS; any other status, such as an update
     * being required, gives false.
     */
    fun isGooglePlayServicesAvailable(): Boolean {
        val instance = GoogleApiAvailability.getInstance()
        val status = instance.isGooglePlayServicesAvailable(applicationContext)
        return status == ConnectionResult.SUCCESS
    }
}
