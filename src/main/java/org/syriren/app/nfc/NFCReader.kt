/*
 * Lets the web page drive the device NFC reader through methods called from JavaScript, bound to
 * the hosting WebViewActivity. The page can query support, open system settings, and switch reader
 * mode on or off. Each tag found while reader mode is on comes back to the page as an
 * "nfc_tag_discovered" event.
 */
package org.syriren.app.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import android.webkit.JavascriptInterface

import org.syriren.app.ui.WebViewActivity
import org.json.JSONObject

private const val TAG = "NFCReader"

class NFCReader(private val webViewActivity: WebViewActivity) {
    val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(webViewActivity)

    @JavascriptInterface
    fun isAvailable(): String {
        // Answers as a JSON string, for example {"supported":true,"turnedOn":false} when the
        // hardware exists but is switched off.
        return JSONObject(mapOf(
            "supported" to (adapter != null),
            "turnedOn" to (adapter?.isEnabled == true)
        )).toString()
    }

    @JavascriptInterface
    fun promptTurnOn() {
        // Does nothing on devices without NFC, and opens settings only while NFC is off.
        adapter ?: return
        if (!adapter.isEnabled) {
            webViewActivity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    @JavascriptInterface
    fun enable() {
        // Reader mode polls NFC-A and NFC-B and skips the NDEF check, so the callback gets the raw
        // tag. The tag id is sent as lowercase hex, which needs the experimental opt-in.
        adapter?.enableReaderMode(
            webViewActivity,
            {
                webViewActivity.dispatchEvent(
                    "nfc_tag_discovered",
                    JSONObject(mapOf(
                        "tag" to it?.id?.toHexString(),
                    ))
                )
            },
            NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null,
        )
    }

    @JavascriptInterface
    fun disable() {
        // Undoes enable.
        adapter?.disableReaderMode(webViewActivity)
    }
}
