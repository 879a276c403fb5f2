/*
 * Drives the page's photo calls on a MainActivity. Each time, the test takes the camera intent the
 * activity started, writes a small file where the camera would, feeds back the result and reads
 * the AscAsyncResponse script the page got. It covers a plain capture, a cancel, and the scanner
 * variant with its camera permission request.
 */
package org.syriren.app.data

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity

class CapturePhotoTest : AppTest() {
    /**
     * Lazy, so the activity is built inside the test after AppTest has reset the process state.
     */
    private val a by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val page by lazy { shadowOf(a.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider }

    private fun takePhoto(result: Int): Uri {
        // Idles the main looper first, so anything the bridge call posted to the main thread has
        // run.
        scripts(a)
        val launched = shadowOf(a).nextStartedActivityForResult.intent
        val out = launched.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Filled before the result arrives, as the camera app would fill EXTRA_OUTPUT.
        File(a.filesDir, "externalfiles/photo.jpg").writeText("jpeg")
        shadowOf(a).receiveResult(launched, result, null)
        return out
    }

    /**
     * Strips the fixed call wrapper from the last script, leaving the value the page received.
     */
    private fun response(id: String) = scripts(a).last().removePrefix("if (window.AscAsyncResponse) window.AscAsyncResponse('$id',").removeSuffix(")")

    @Test
    fun capturedPhotoIsHandedToPage() {
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        page.async_capturePhoto("r1")
        assertEquals("content://air.org.edupage.provider/externalfiles/photo.jpg", takePhoto(RESULT_OK).toString())
        val photo = File(a.filesDir, "externalfiles/photo.jpg").absolutePath
        // The answer names one file by a plain URL and a b64 URL.
        assertEquals(JSONObject(mapOf("fileSrc" to "https://app/$photo", "fileSrcB64" to "https://app/b64/$photo", "fileName" to "photo.jpg")).toString(), response("r1"))
        page.async_capturePhoto("r2")
        takePhoto(RESULT_CANCELED)
        assertEquals("null", response("r2"))
    }

    @Test
    fun scannerPhotoAsksPermissionAndGoesToScans() {
        // No CAMERA grant yet, so the call starts the permission request instead of the camera.
        page.async_capturePhotoAsScanner("s1")
        fun answerPermission(result: Int) {
            val request = shadowOf(a).nextStartedActivityForResult.intent
            // Robolectric sees the request as an activity started for result, so it is answered
            // with an intent of permission names and result codes.
            val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
            assertEquals(Manifest.permission.CAMERA, request.getStringArrayExtra(names)!!.single())
            shadowOf(a).receiveResult(request, RESULT_OK, Intent().putExtra(names, arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        }
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertTrue(scripts(a).last().contains("cameraPermissionDenied()"))
        assertNull(shadowOf(a).nextStartedActivityForResult)
        page.async_capturePhotoAsScanner("s2")
        answerPermission(PackageManager.PERMISSION_GRANTED)
        takePhoto(RESULT_OK)
        val answer = JSONObject(response("s2"))
        // fileName comes without its extension; the scan sits in the scans dir as fileName.jpg
        // with its content copied unchanged, and the camera file is gone afterwards.
        val scan = File(a.getDir("scans", Context.MODE_PRIVATE), answer.getString("fileName") + ".jpg")
        assertTrue(answer.getString("fileName").startsWith("edupagescan_"))
        assertEquals("https://app/" + scan.absolutePath, answer.getString("fileSrc"))
        assertEquals("jpeg", scan.readText())
        assertFalse(File(a.filesDir, "externalfiles/photo.jpg").exists())
    }
}
