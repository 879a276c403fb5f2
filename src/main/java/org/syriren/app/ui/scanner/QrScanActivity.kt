/*
 * Decodes one camera photo with ZXing: the file becomes a Bitmap, its pixels feed an RGB luminance
 * source and a hybrid binarizer, and MultiFormatReader searches only the formats listed in
 * formats.
 */
package org.syriren.app.ui.scanner

import android.graphics.BitmapFactory

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.io.File

import org.json.JSONObject

/**
 * Reads a QR code from a photo of the system camera app and answers the page with its text.
 */
open class QrScanActivity : CameraPhotoActivity() {
    /**
     * LibraryScannerActivity overrides this list with barcode formats.
     */
    open val formats = listOf(BarcodeFormat.QR_CODE)

    override fun onPhoto(photo: File?): String {
        // A cancelled shot and a file BitmapFactory cannot decode both answer "null".
        val bitmap = photo?.let { BitmapFactory.decodeFile(it.path) } ?: return "null"
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
        return try {
            // quote turns the text into a JavaScript string literal for the AscAsyncResponse call;
            // when no code is found ZXing throws ReaderException.
            JSONObject.quote(MultiFormatReader().decode(image, hints).text)
        } catch (e: ReaderException) {
            "null"
        }
    }
}
