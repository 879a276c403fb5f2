/*
 * Lets JavaScript in the WebView of a WebViewActivity list device media and choose files for
 * upload. getImages, getVideos and getAudio query MediaStore newest-first and return JSON array
 * strings. The page passes its choice back to fileSelected, which rebuilds content URIs and hands
 * them to the activity's pending uploadMessage callback. The open* methods start the activity's
 * system picker, photo picker or camera launchers instead; those launchers' results are handled
 * outside this class. All state lives on the activity: uploadMessage, lastFileChooserParams,
 * cameraPhotoUri and the camera permission callback, and most methods read or clear it.
 */
package org.syriren.app.data

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import org.syriren.app.ui.WebViewActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the activity that the page's calls act on; every method below goes through it for its
 * content resolver, launchers and upload state.
 */
class FilesProvider(val webViewActivity: WebViewActivity) {

    companion object

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getImages(): String {
        // Both branches address the external images collection; from Android Q it is fetched by
        // volume name.
        val externalUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri("external")
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // No selection, so every image row is returned, with DATE_MODIFIED descending putting the
        // newest first; a null cursor yields "[]".
        val cursor =
            webViewActivity.contentResolver.query(
                externalUri,
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                ),
                null,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC",
            )
        val arr = JSONArray()
        // use closes the cursor even when a getColumnIndexOrThrow or JSON call throws; such
        // exceptions leave getImages uncaught.
        cursor?.use {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameColumn =
                it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val dateColumn =
                it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            val bucketIdColumn =
                it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameColumn =
                it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (it.moveToNext()) {
                // Only id is stored as a JSON number; the other fields are read with getString, so
                // a size of 2048 appears as "2048".
                val id = it.getLong(idColumn)
                val obj = JSONObject()
                obj.put("id", id)
                obj.put("name", it.getString(nameColumn))
                obj.put("size", it.getString(sizeColumn))
                obj.put("date", it.getString(dateColumn))
                obj.put("bucketid", it.getString(bucketIdColumn))
                obj.put("bucketName", it.getString(bucketNameColumn))
                arr.put(obj)
            }
        }
        return arr.toString()
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getVideos(): String {
        // Same collection choice as getImages, here for video.
        val externalUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Video.Media.getContentUri("external")
            else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val cursor =
            webViewActivity.contentResolver.query(
                externalUri,
                arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                ),
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC",
            )
        val arr = JSONArray()
        // Rows become objects shaped like the image ones, plus a string duration.
        cursor?.use {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val dateColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
            val bucketIdColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)
            val bucketNameColumn =
                it.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                val obj = JSONObject()
                obj.put("id", id)
                obj.put("name", it.getString(nameColumn))
                obj.put("size", it.getString(sizeColumn))
                obj.put("date", it.getString(dateColumn))
                obj.put("bucketid", it.getString(bucketIdColumn))
                obj.put("bucketName", it.getString(bucketNameColumn))
                obj.put(
                    "duration",
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)),
                )
                arr.put(obj)
            }
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun getAudio(): String {
        val arr = JSONArray()
        // Unlike the image and video queries, any exception here is swallowed, so the page gets
        // whatever rows were added before the failure, or "[]".
        try {
            val externalUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.getContentUri("external")
                else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val cursor =
                webViewActivity.contentResolver.query(
                    externalUri,
                    arrayOf(
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_MODIFIED,
                        MediaStore.Audio.Media.DURATION,
                    ),
                    null,
                    null,
                    MediaStore.Audio.Media.DATE_MODIFIED + " DESC",
                )
            // Audio rows carry no bucket fields, only id, name, size, date and duration.
            cursor?.use {
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameColumn =
                    it.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val dateColumn =
                    it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val obj = JSONObject()
                    obj.put("id", id)
                    obj.put("name", it.getString(nameColumn))
                    obj.put("size", it.getString(sizeColumn))
                    obj.put("date", it.getString(dateColumn))
                    obj.put("date", it.getString(dateColumn))
                    obj.put(
                        "duration",
                        it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                    )
                    arr.put(obj)
                }
            }
        } catch (ex: Exception) {}
        return arr.toString()
    }

    @JavascriptInterface
    fun fileSelected(filesJson: String) {
        // With no pending chooser callback there is nothing to deliver, and uploadMessage is left
        // as it is.
        if (webViewActivity.uploadMessage == null) return
        // An empty string means no selection; an empty array still completes the chooser.
        if (filesJson == "") {
            val results = arrayOf<Uri>()
            webViewActivity.uploadMessage?.onReceiveValue(results)
        } else {
            try {
                val res = JSONArray(filesJson)
                val results: ArrayList<Uri> = ArrayList()
                for (i in 0 until res.length()) {
                    val item = res.getJSONObject(i)
                    results.add(
                        if (item.opt("type") == "videos") {
                            ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                (item.getLong("id")),
                            )
                        } else if (item.opt("type") == "audio") {
                            ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                (item.getLong("id")),
                            )
                        } else {
                            ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                (item.getLong("id")),
                            )
                        }
                    )
                }
                webViewActivity.uploadMessage?.onReceiveValue(results.toTypedArray<Uri>())
            } catch (ex: Exception) {
                val results = emptyArray<Uri>()
                webViewActivity.uploadMessage?.onReceiveValue(results)
            }
        }
        // Cleared in every branch that got past the guard, so the same callback is not answered
        // twice.
        webViewActivity.uploadMessage = null
    }

    @JavascriptInterface
    fun openNativeBrowser() {
        // The native pickers only run while the activity holds file chooser params from a pending
        // request.
        if (webViewActivity.lastFileChooserParams == null) {
            return
        }
        val i: Intent = webViewActivity.lastFileChooserParams!!.createIntent()
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        try {
            // The system document picker is asked for any MIME type; its result arrives through
            // the activity's launcher.
            webViewActivity.requestSelectFiles.launch(arrayOf("*/*"))
        } catch (e: ActivityNotFoundException) {
            // On failure the pending callback is dropped without being invoked, and the user sees
            // a toast.
            webViewActivity.uploadMessage = null
            Toast.makeText(webViewActivity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                .show()
        }
    }

    @JavascriptInterface
    fun openPhotosBrowser() {
        // Same guard as openNativeBrowser.
        if (webViewActivity.lastFileChooserParams == null) {
            return
        }
        try {
            // The photo picker is limited to images and videos.
            webViewActivity.requestSelectMedia.launch(
                androidx.activity.result.PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                )
            )
        } catch (e: ActivityNotFoundException) {
            webViewActivity.uploadMessage = null
            Toast.makeText(webViewActivity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                .show()
        }
    }

    @JavascriptInterface
    fun openCamera() {
        // Permission state is compared as the string "granted"; any other value takes the request
        // path.
        if (webViewActivity.hasCameraPermission() == "granted") {
            openCameraHasPermission()
        } else {
            // Stored on the activity so the permission launcher's result can resume here; a denial
            // does nothing further, leaving uploadMessage pending.
            webViewActivity.cameraPermissionCallback = ValueCallback {
                if (it) {
                    openCameraHasPermission()
                }
            }
            webViewActivity.requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    @JavascriptInterface
    fun openCameraHasPermission() {
        // The guard sits here rather than in openCamera, so a permission prompt can appear even
        // when no chooser is pending.
        if (webViewActivity.lastFileChooserParams == null) {
            return
        }
        try {
            val values = ContentValues()
            // Names the new image from the current millisecond count, so a clock value of 123
            // gives "img123.jpg".
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "img" + System.currentTimeMillis() + ".jpg")
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // Inserts a MediaStore row first to get a URI the camera app can write the photo into;
            // a null insert result throws here and lands in the catch below.
            webViewActivity.cameraPhotoUri =
                webViewActivity.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values,
                )!!
            // The capture launcher writes to cameraPhotoUri, which the activity keeps for handling
            // the result.
            webViewActivity.requestCaptureImageForUpload.launch(webViewActivity.cameraPhotoUri!!)
        } catch (e: Exception) {
            // Any failure, including the insert or launch, drops the pending callback and shows a
            // toast.
            webViewActivity.uploadMessage = null
            Toast.makeText(webViewActivity.applicationContext, "Cannot Open Camera", Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun setJsFileBrowserSupported() {
        // Only sets the activity's flag to true; nothing in this class resets it.
        webViewActivity.jsFileBrowserSupported = true
    }
}
