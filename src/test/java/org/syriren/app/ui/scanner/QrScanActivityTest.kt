/*
 * Renders real barcodes into bitmaps with ZXing and feeds them as camera photos to the scanner
 * activities, checking the javascript each decode sends back to the page. scan opens MainActivity,
 * lets the page bridge request a scanner, and builds the started activity from its intent. It then
 * writes the photo to the activity's photoFile and delivers the camera result, and returns the
 * last script run on MainActivity's WebView as the answer. Native graphics mode is needed so that
 * the bitmaps hold real pixels to decode.
 */
package org.syriren.app.ui.scanner

import android.app.Activity.RESULT_OK
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.syriren.app.AppTest
import org.syriren.app.data.WebviewProvider
import org.syriren.app.ui.MainActivity

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScanActivityTest : AppTest() {
    private fun code(format: BarcodeFormat, text: String, width: Int, height: Int): Bitmap {
        val bits = MultiFormatWriter().encode(text, format, width, height)
        // Pixel index it maps to column it % width and row it / width, so pixels fill each row
        // from left to right.
        val pixels = IntArray(width * height) { if (bits[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun <T : CameraPhotoActivity> scan(screen: Class<T>, photo: Bitmap, ask: (WebviewProvider) -> Unit): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ask(shadowOf(main.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider)
        val activity = Robolectric.buildActivity(screen, shadowOf(main).nextStartedActivity).setup().get()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        // The photo is written to disk before the result arrives, because the result intent
        // carries no image data.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, activity.photoFile.outputStream())
        shadowOf(activity).receiveResult(camera, RESULT_OK, null)
        return scripts(main).last()
    }

    @Test
    fun qrCodeTextReachesPage() {
        val qr = code(BarcodeFormat.QR_CODE, "https://gymtest.syriren.org/x?a=1", 300, 300)
        // The text comes back quoted as JSON with each slash escaped, keyed by the request id q1.
        assertEquals("if (window.AscAsyncResponse) window.AscAsyncResponse('q1',\"https:\\/\\/gymtest.syriren.org\\/x?a=1\")",
            scan(QrScanActivity::class.java, qr) { it.async_scanQr("", "q1") })
    }

    @Test
    fun libraryCodeIsReadAndPhotoWithoutCodeAnswersNull() {
        val ean = code(BarcodeFormat.EAN_13, "5901234123457", 400, 150)
        // An EAN-13 code is read by the library scanner, and a photo with no code yields a null
        // answer.
        assertEquals("if (window.AscAsyncResponse) window.AscAsyncResponse('l1',\"5901234123457\")",
            scan(LibraryScannerActivity::class.java, ean) { it.startNativeView("LibraryScanner", """{"requestid":"l1"}""") })
        val blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertEquals("if (window.AscAsyncResponse) window.AscAsyncResponse('q2',null)",
            scan(QrScanActivity::class.java, blank) { it.startNativeView("QrScan", """{"requestid":"q2"}""") })
    }
}
