/*
 * Exercises the scanner bridge against the app's private scans directory by writing placeholder
 * scan files, calling the bridge's unlink, restore, force-unlink, listing and PDF methods, and
 * comparing directory contents and reported names. Unlinked scans are expected to be renamed with
 * a d_ prefix and hidden from listings until restored, and a deleted scan whose files are two
 * hours old must be gone by the next listing. The second test checks that names leading out of the
 * directory through ../ or absolute paths reach nothing outside it. The activity is built lazily
 * on the first use of the bridge.
 */
package org.syriren.app.data

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity
import stubs.PdfDocumentStub

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfDocumentStub::class])
class ScannerProviderTest : AppTest() {
    private val scans by lazy {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.webView).getJavascriptInterface("NativeScannerProvider") as ScannerProvider
    }
    private val dir by lazy { RuntimeEnvironment.getApplication().getDir("scans", Context.MODE_PRIVATE) }

    /**
     * A scan is a pair of files, the image and its _thumb sibling; the content is a placeholder
     * and is never read as an image.
     */
    private fun scan(name: String) = listOf("$name.jpg", "${name}_thumb.jpg").forEach { File(dir, it).writeText("x") }
    /**
     * Sorted and comma-joined so the assertions do not depend on the order File.list returns.
     */
    private fun files() = dir.list()!!.sorted().joinToString()
    /**
     * Picks the name field of each object in the bridge's JSON array, sorted the same way as
     * files().
     */
    private fun names(json: String) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }.sorted().joinToString()

    @Test
    fun unlinkHidesUntilRestoredOrPurgedAndForceUnlinkDeletes() {
        scan("edupagescan_1")
        scan("edupagescan_2")
        scan("edupagescan_3")
        scans.unlinkScannedFile("edupagescan_1.jpg")
        scans.unlinkScannedFile("edupagescan_3.jpg")
        // Backdates only scan 3's deleted copies by 7,200,000 ms (two hours), so the next listing
        // purges them while scan 1's fresh deleted copies remain.
        dir.listFiles()!!.filter { it.name.startsWith("d_edupagescan_3") }.forEach { it.setLastModified(System.currentTimeMillis() - 7_200_000) }
        assertEquals("edupagescan_2.jpg, edupagescan_2_thumb.jpg", names(scans.getScannedDocs()))
        assertEquals("d_edupagescan_1.jpg, d_edupagescan_1_thumb.jpg, edupagescan_2.jpg, edupagescan_2_thumb.jpg", files())
        scans.restoreScannedFile("edupagescan_1.jpg")
        // getFilesToScan reports only main images, so the restored scan 1 appears here without its
        // thumbnail.
        assertEquals("edupagescan_1.jpg, edupagescan_2.jpg", names(scans.getFilesToScan()))
        scans.forceUnlinkScannedFile("edupagescan_2.jpg")
        scans.unlinkScannedFile("edupagescan_1.jpg")
        assertEquals("", names(scans.getFilesToScan()))
        assertEquals("", files())
    }

    @Test
    fun namesOutsideScansDirAreRefused() {
        // Plants a file and its thumbnail in a sibling directory outside scans, so any ../
        // handling that escapes the directory would touch them.
        val secret = File(dir.parentFile, "files/secret.jpg").apply { parentFile!!.mkdirs(); writeText("s") }
        val thumb = File(secret.parentFile, "secret_thumb.jpg").apply { writeText("t") }
        scans.unlinkScannedFile("../files/secret.jpg")
        scans.forceUnlinkScannedFile("../files/secret.jpg")
        assertTrue(secret.exists() && thumb.exists())
        // A deleted-looking file whose name walks out of scans; restoring it must not create x.jpg
        // next to the planted file.
        File(dir, "d_../files/x.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        scans.restoreScannedFile("../files/x.jpg")
        assertFalse(File(secret.parentFile, "x.jpg").exists())

        val image = File(dir, "edupagescan_4.jpg")
        // A real 20x10 JPEG, so exactly one entry in the PDF list can be decoded as an image.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image.outputStream())
        // The list mixes an absolute path outside scans, a ../ path and the valid image; in unlink
        // mode the PDF may hold only the valid image, and only that image is deleted.
        val pdf = String(Base64.decode(scans.getPdfs(JSONArray(listOf(secret.path, "$dir/../files/secret.jpg", image.path)).toString(), "unlink"), 0))
        // Counts page objects in the PDF text written through the PdfDocument stub shadow.
        assertEquals(1, Regex("/Type /Page /").findAll(pdf).count())
        assertTrue(secret.exists())
        assertFalse(image.exists())
    }
}
