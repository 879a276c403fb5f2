/*
 * Tests the WebView file chooser two ways. Without page support, the chrome client launches
 * ACTION_OPEN_DOCUMENT and passes the picked URIs to the callback. Once the page calls
 * setJsFileBrowserSupported, choosing instead asks the page to browseForFiles. The page then lists
 * media through the NativeFilesProvider bridge and selects by id, or it opens the native browser,
 * the photo browser or the camera; each of these results also ends in the callback.
 */
package org.syriren.app.data

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity
import stubs.MediaStoreStub

class FilesProviderTest : AppTest() {
    /**
     * What the chooser callback last received.
     */
    private var picked: Array<Uri>? = null
    private val activity = lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun choose(): Boolean {
        val a = activity.value
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // true tells the WebView that the chooser took the callback.
        return shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView!!, { picked = it }, params)
    }

    /**
     * Answers the last activity started for result with RESULT_OK and returns its intent for
     * checks.
     */
    private fun answer(data: Intent?): Intent {
        val launched = shadowOf(activity.value).nextStartedActivityForResult.intent
        shadowOf(activity.value).receiveResult(launched, RESULT_OK, data)
        return launched
    }

    private fun files() = shadowOf(activity.value.webView).getJavascriptInterface("NativeFilesProvider") as FilesProvider

    @Test
    fun fileChooserHandsPickedDocumentsToPage() {
        assertTrue(choose())
        val doc = Uri.parse("content://docs.example/document/7")
        // The activity launches ACTION_OPEN_DOCUMENT, not the ACTION_GET_CONTENT that createIntent
        // gives.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Intent().setData(doc)).action)
        assertArrayEquals(arrayOf(doc), picked)
    }

    @Test
    fun pageBrowserListsMediaAndHandsSelection() {
        val media = Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val row = mapOf("_id" to 5L, "_display_name" to "a.jpg", "_size" to 10, "date_modified" to 99,
            "bucket_id" to "b1", "bucket_display_name" to "Camera", "duration" to 3000)
        // One row is served for each of images, video and audio.
        for (kind in listOf("images", "video", "audio")) media.rows[kind] = listOf(row)
        files().setJsFileBrowserSupported()
        assertTrue(choose())
        assertTrue(scripts(activity.value).last().contains("window.SyrirenApp.browseForFiles()"))
        // Numbers come back as strings; videos add duration, and audio rows carry no bucket
        // fields.
        val image = """{"id":5,"name":"a.jpg","size":"10","date":"99","bucketid":"b1","bucketName":"Camera""""
        assertEquals(JSONArray("[$image}]").toString(), files().getImages())
        assertEquals(JSONArray("[$image,\"duration\":\"3000\"}]").toString(), files().getVideos())
        assertEquals("""[{"id":5,"name":"a.jpg","size":"10","date":"99","duration":"3000"}]""", files().getAudio())
        // An entry without type is taken as an image; each id goes into the matching MediaStore
        // external URI.
        files().fileSelected("""[{"id":5},{"id":6,"type":"videos"},{"id":7,"type":"audio"}]""")
        assertArrayEquals(arrayOf(Uri.parse("content://media/external/images/media/5"),
            Uri.parse("content://media/external/video/media/6"), Uri.parse("content://media/external/audio/media/7")), picked)
    }

    @Test
    fun pageBrowserCopiesPickedFilesAndTakesCameraPhoto() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val a = activity.value
        files().setJsFileBrowserSupported()
        // Each browser copies the picked document to cacheDir/uploads under its name and tells the
        // page to cancel its own browser.
        for ((open, name) in listOf(files()::openNativeBrowser to "notes.txt", files()::openPhotosBrowser to "pic.jpg")) {
            choose()
            open()
            val doc = Uri.parse("content://docs.example/document/$name")
            shadowOf(a.contentResolver).registerInputStream(doc, name.byteInputStream())
            answer(Intent().setData(doc))
            val copy = File(a.cacheDir, "uploads/$name")
            assertArrayEquals(arrayOf(Uri.fromFile(copy)), picked)
            assertEquals(name, copy.readText())
            assertTrue(scripts(a).last().contains("cancelBrowseForFiles([])"))
        }
        choose()
        // With CAMERA granted the camera starts at once; its EXTRA_OUTPUT URI goes to the callback
        // even though the result intent is null.
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        files().openCamera()
        val shot = answer(null).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://media/external/images/media/100", shot.toString())
        assertArrayEquals(arrayOf(shot), picked)
    }
}
