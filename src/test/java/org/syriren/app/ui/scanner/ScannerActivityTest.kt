/*
 * Runs the document scanner from the page bridge through to PDF output. A Scanner request starts
 * ScannerActivity, which launches the camera with a FileProvider URI for its photoFile. Once a
 * grey JPEG is written there and the camera result is delivered, the activity finishes and answers
 * the page. The NativeScannerProvider bridge must then list exactly that scan, with a thumbnail
 * and the full image, and turn the image into a one-page PDF whose rendered page PdfDocumentStub
 * keeps for pixel checks.
 */
package org.syriren.app.ui.scanner

import android.app.Activity.RESULT_OK
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.syriren.app.AppTest
import org.syriren.app.data.ScannerProvider
import org.syriren.app.data.WebviewProvider
import org.syriren.app.ui.MainActivity
import stubs.PdfDocumentStub

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfDocumentStub::class])
class ScannerActivityTest : AppTest() {
    /**
     * Returns the only element, failing if the array does not hold exactly one.
     */
    private fun JSONArray.single() = getJSONObject(0).also { assertEquals(1, length()) }

    @Test
    fun scannedPhotoIsListedAndMadeIntoOnePagePdf() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(main.webView)
        (bridge.getJavascriptInterface("NativeWebviewProvider") as WebviewProvider).startNativeView("Scanner", """{"requestid":"s1"}""")
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val camera = shadowOf(scanner).nextStartedActivityForResult.intent
        // The camera must write to photoFile through the provider authority rather than through a
        // raw file path.
        assertEquals(FileProvider.getUriForFile(scanner, "air.org.edupage.provider", scanner.photoFile), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            .compress(Bitmap.CompressFormat.JPEG, 90, scanner.photoFile.outputStream())
        shadowOf(scanner).receiveResult(camera, RESULT_OK, null)
        assertTrue(scanner.isFinishing)

        // Strips the AscAsyncResponse wrapper to leave the JSON object sent for request s1, which
        // must equal the listed item.
        val answer = scripts(main).last().removePrefix("if (window.AscAsyncResponse) window.AscAsyncResponse('s1',").removeSuffix(")")
        val scans = bridge.getJavascriptInterface("NativeScannerProvider") as ScannerProvider
        val item = JSONArray(scans.getFilesToScan()).single()
        assertEquals(JSONObject(answer).toString(), item.toString())
        assertEquals(200, BitmapFactory.decodeFile(item.getString("thumbSrc").removePrefix("https://app/")).width)
        val image = item.getString("fileSrc").removePrefix("https://app/")
        // ISO-8859-1 maps each byte to one character, so the regex can scan the binary PDF.
        val pdf = String(Base64.decode(scans.getPdfs(JSONArray(listOf(image)).toString(), ""), 0), Charsets.ISO_8859_1)
        // The PDF must contain exactly one page object with a 595 by 842 MediaBox.
        assertEquals(1, Regex("/Type /Page /.*/MediaBox \\[0 0 595 842]").findAll(pdf).count())
        val page = PdfDocumentStub.written.single()
        // The 600 by 400 photo scaled to the 595-wide page is about 397 tall, so pixel (594, 390)
        // is grey while row 400 lies below the image and is transparent.
        assertEquals(listOf(Color.GRAY, 0), listOf(page.getPixel(594, 390), page.getPixel(0, 400)))
    }
}
