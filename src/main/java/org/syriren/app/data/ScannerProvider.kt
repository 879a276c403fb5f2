/*
 * Manages scanned images in the app's private "scans" directory for a web page, through methods
 * exposed to JavaScript. These methods list scans and thumbnail pairs, soft-delete files by
 * renaming them with a "d_" prefix, restore or hard-delete them, and merge chosen images into a
 * PDF returned as Base64. Soft-deleted files are purged later by the listing methods, so listing
 * also acts as cleanup. Any file name or path that comes from the page is checked with isInside
 * before a file is read, renamed or deleted.
 */
package org.syriren.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfDocument.PageInfo
import android.util.Base64
import android.webkit.JavascriptInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

import org.syriren.app.SyrirenApplication
import org.json.JSONArray
import org.json.JSONObject

class ScannerProvider : AbstractProvider() {

    companion object {
        /**
         * Shared instance; it is a var, so other code can replace it.
         */
        var inst = ScannerProvider()
    }

    @JavascriptInterface
    fun getScannedDocs(): String {
        return getScannedDocsArr().toString();
    }

    @JavascriptInterface
    fun getScannedDocsArr() : JSONArray {
        val result = JSONArray();
        // Without an application object there is no directory to read, so an empty array is
        // returned.
        val app = SyrirenApplication.app ?: return result;
        val dir = app.getDir("scans", Context.MODE_PRIVATE)

        dir.listFiles()!!.let {
            val hourMillis = 1000*60*60; // hour-long
            // A soft-deleted file expires once its last-modified time is before now minus one
            // hour. For example, if now is 7,200,000 ms, the cutoff is 3,600,000, so a file
            // stamped 3,000,000 is deleted and one stamped 5,000,000 is kept.
            var unusedTime = Date().time - hourMillis;

            for(fi in it) {
                if(fi.name.startsWith("edupagescan_") || fi.name.startsWith("d_edupagescan_")) {
                    val obj = JSONObject();
                    // Both accepted prefixes are longer than two characters, so this substring
                    // cannot fail. "d_" marks a soft-deleted scan, which is never listed.
                    val prefix = fi.name.substring(0, 2);
                    if(prefix == "d_") { // unlink
                        if(fi.lastModified() < unusedTime) {
                            fi.delete(); // delete expired unlinked image
                        }
                        continue;
                    }

                    obj.put("name", fi.name);
                    obj.put("fileSrc", "https://app/${fi.absolutePath}");
                    result.put(obj);
                }
            }

        }

        return result;
    }

    @JavascriptInterface
    fun getPdfs(files: String, unlinkSources: String): String { // <- this is turned into PDF in order
        val filesToMerge = JSONArray(files);
        val pageWidth = 595 // In PostScript points, which is 1/72 inch = 1 pixel on a 72 dpi device
        val pageHeight = 842
        val pageNumberStart = 1;


// Create a new document.
        val document = PdfDocument()
        val unlink = unlinkSources == "unlink";
        val scansDir = SyrirenApplication.app?.getDir("scans", Context.MODE_PRIVATE);

        for (i in 0..filesToMerge.length()) {

            val imagePath: String = filesToMerge.optString(i);
            val imgFile = File(imagePath);
            // The path must resolve inside the scans directory after canonicalization, so "../"
            // segments or links that lead outside it are rejected. Rejected or missing entries add
            // no page.
            if(scansDir == null || !isInside(scansDir, imgFile)) continue;
            if(!imgFile.exists()) continue;

            val pageInfo =
                PageInfo.Builder(pageWidth, pageHeight, i + pageNumberStart).create()
            val page = document.startPage(pageInfo);

            val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)

            // Draw the bitmap onto the page
            val canvas: Canvas = page.canvas

            val srcRect = Rect()
            // Kotlin's indexed set calls Rect.set(left, top, right, bottom), so the source covers
            // the whole bitmap.
            srcRect[0, 0, bitmap.width] = bitmap.height

            //Explicitly scale the image to the output size defined
            val destRect = Rect()

            // The image fills the page width and its height is scaled to keep the aspect ratio.
            // For example, a 1190x1684 bitmap on a 595-wide canvas gives 595/1190*1684 = 842.
            destRect[0, 0, canvas.width] =
                Math.rint((canvas.width.toFloat() / bitmap.width * bitmap.height).toDouble()).toFloat().toInt()

            //rint() returns the double closest in value to the argument and is equal to a mathematical integer. If two double values that are mathematical integers are equally close to the value of the argument, the result is the integer value that is even. Special cases:
            //If the argument is NaN or an infinity or positive zero or negative zero, then the result is the same as the argument.

            canvas.drawBitmap(
                bitmap,
                srcRect,
                destRect,
                null
            );
            document.finishPage(page);


            // A source is deleted only after its page is finished and only if it passed the checks
            // above.
            if(unlink) imgFile.delete();

        }

// Create the PDF.
        val os = ByteArrayOutputStream()
        // The whole PDF is built in memory before it is Base64-encoded.
        document.writeTo(os)
        document.close()

        return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
    }

    @JavascriptInterface
    fun getFilesToScanArr() : JSONArray {

        val result = JSONArray();
        val app = SyrirenApplication.app ?: return result;

        val dir = app.getDir("scans", Context.MODE_PRIVATE);
        val files = dir.listFiles();

        for(fi in files) {
            // Thumbnails drive this listing, and each entry pairs X_thumb.jpg with X.jpg.
            if(!fi.name.endsWith("_thumb.jpg")) continue;
            var obj = JSONObject();
            val origName = fi.name.replace("_thumb.jpg", ".jpg");
            val imageFile = File(dir, origName);

            val prefix = origName.substring(0, 2);
            // Soft-deleted pairs are deleted here at once, with no age check, unlike in
            // getScannedDocsArr.
            if(prefix == "d_") {
                fi.delete();
                if(imageFile.exists()) imageFile.delete();
                continue;
            }

            // A thumbnail without its image is left in place but not listed.
            if(!imageFile.exists()) continue;

            obj.put("name", origName);
            obj.put("thumbSrc", "https://app/${fi.absolutePath}");
            obj.put("fileSrc", "https://app/${imageFile.absolutePath}");

            result.put(obj);
        }

        return result;
    }

    @JavascriptInterface
    fun getFilesToScan() : String {
        return getFilesToScanArr().toString();
    }

    private fun isInside(dir: File, file: File): Boolean {
        // The trailing separator stops a sibling such as "scans2" from matching the "scans"
        // prefix. It also means the directory itself does not count as inside.
        val base = dir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    @JavascriptInterface
    fun unlinkScannedFile(fn0: String) {
        val app = SyrirenApplication.app ?: return;
        val dir = app.getDir("scans", Context.MODE_PRIVATE);
        val scannedFile = File(dir, fn0);
        // For example, "a.jpg" becomes "a_thumb.jpg".
        val thumbName = fn0.replace(".jpg", "_thumb.jpg");
        val thumbFile = File(dir, thumbName);
        if(!isInside(dir, scannedFile) || !isInside(dir, thumbFile)) return;
        // This soft delete is undone by restoreScannedFile. Expired files are purged by the
        // listing methods.
        if(scannedFile.exists()) scannedFile.renameTo(File(dir, "d_"+fn0))
        if(thumbFile.exists()) thumbFile.renameTo(File(dir, "d_"+thumbName))
    }

    @JavascriptInterface
    fun forceUnlinkScannedFile(fn0: String) { // no restore possible
        val app = SyrirenApplication.app ?: return;
        val dir = app.getDir("scans", Context.MODE_PRIVATE);
        val scannedFile = File(dir, fn0);
        val thumbName = fn0.replace(".jpg", "_thumb.jpg");
        val thumbFile = File(dir, thumbName);
        if(!isInside(dir, scannedFile) || !isInside(dir, thumbFile)) return;
        if(scannedFile.exists()) scannedFile.delete();
        if(thumbFile.exists()) thumbFile.delete()
    }

    @JavascriptInterface
    fun restoreScannedFile(fn0: String) {
        val app = SyrirenApplication.app ?: return;
        val dir = app.getDir("scans", Context.MODE_PRIVATE);
        val scannedFile = File(dir, "d_"+fn0);
        val thumbName = fn0.replace(".jpg", "_thumb.jpg");
        val thumbFile = File(dir, "d_"+thumbName);
        // Both the restored names and their "d_" forms must stay inside the directory.
        if(!isInside(dir, File(dir, fn0)) || !isInside(dir, File(dir, thumbName))) return;
        if(!isInside(dir, scannedFile) || !isInside(dir, thumbFile)) return;
        if(scannedFile.exists()) {
            scannedFile.renameTo(File(dir, fn0));
            scannedFile.delete();
        }
        if(thumbFile.exists()) {
            thumbFile.renameTo(File(dir, thumbName));
            thumbFile.delete();
        }
    }
}
