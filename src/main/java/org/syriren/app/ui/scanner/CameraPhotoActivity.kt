package org.syriren.app.ui.scanner

import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import java.io.File

import org.syriren.app.SyrirenApplication
import org.syriren.app.ui.SyrirenLoggedActivity

/**
 * Base of the scanner screens: gets one picture from the system camera app, hands it to onPhoto
 * (null when cancelled), answers the page's request and finishes.
 */
abstract class CameraPhotoActivity : SyrirenLoggedActivity() {
    lateinit var photoFile: File

    /**
     * Registered as a property initialiser, since registerForActivityResult must be called before
     * the activity starts.
     */
    val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val value = onPhoto(if (success && photoFile.length() > 0) photoFile else null)
        // The file is deleted once onPhoto returns, so a subclass must copy anything it keeps.
        photoFile.delete()
        answer(value)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The FileProvider shares files/externalfiles with the camera app.
        photoFile = File(filesDir, "externalfiles/" + photoName())
        photoFile.parentFile?.mkdirs()
        // Only on a fresh start. After recreation the pending result still reaches takePicture,
        // and launching again would open a second camera.
        if (savedInstanceState == null) {
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.provider", photoFile))
        }
    }

    open fun photoName(): String = "scan.jpg"

    /** The JavaScript value that answers the request, "null" for none. */
    abstract fun onPhoto(photo: File?): String

    /** Answers window.AscAsyncResponse when the page gave a requestid. */
    fun answer(value: String) {
        val requestId = intent.getStringExtra("requestid") ?: return
        SyrirenApplication.mainActivity?.webView?.evaluateJavascript(
            "if (window.AscAsyncResponse) window.AscAsyncResponse('${requestId}',${value})",
            null
        )
    }
}
