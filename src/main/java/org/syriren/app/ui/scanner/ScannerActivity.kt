package org.syriren.app.ui.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

import org.json.JSONObject

/**
 * Takes a document photo into the scans dir as edupagescan_<millis>.jpg with a small
 * edupagescan_<millis>_thumb.jpg beside it, the pair that ScannerProvider lists and turns into PDFs.
 */
class ScannerActivity : CameraPhotoActivity() {
    /**
     * Set once per activity instance, so photoName and onPhoto use the same millis.
     */
    val name = "edupagescan_" + System.currentTimeMillis()

    override fun photoName(): String = "$name.jpg"

    override fun onPhoto(photo: File?): String {
        if (photo == null) return "null"
        val scanDir = getDir("scans", MODE_PRIVATE)
        val image = File(scanDir, "$name.jpg")
        val thumb = File(scanDir, "${name}_thumb.jpg")
        // Overwrites any file of the same name.
        photo.copyTo(image, true)

        val bitmap = BitmapFactory.decodeFile(image.path)
        // The thumbnail is at most 200 px wide, and its height is scaled by integer division:
        // 4000×3000 gives 200×150, while a photo 120 wide stays 120 wide.
        val width = minOf(THUMB_WIDTH, bitmap.width)
        thumb.outputStream().use {
            Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, true)
                .compress(Bitmap.CompressFormat.JPEG, 80, it)
        }

        return JSONObject().apply {
            put("name", image.name)
            put("thumbSrc", "https://app/${thumb.absolutePath}")
            put("fileSrc", "https://app/${image.absolutePath}")
        }.toString()
    }

    companion object {
        const val THUMB_WIDTH = 200
    }
}
