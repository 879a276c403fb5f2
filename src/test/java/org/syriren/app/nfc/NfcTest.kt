/*
 * Covers three NFC paths: reader mode passing a tag id to the page, the page bridge's NFC key
 * pair, and the APDU broadcast that opens the Pipnutie status screen. NFC hardware and the feature
 * flag are faked before the activity is built, so the reader bridge sees a supported, enabled
 * adapter. The key test installs an in-memory Android key store and verifies the returned
 * signature with the exported public key.
 */
package org.syriren.app.nfc

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.util.Base64

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

import org.syriren.app.AppTest
import org.syriren.app.data.WebviewProvider
import org.syriren.app.ui.MainActivity

import stubs.InMemoryAndroidKeyStore

class NfcTest : AppTest() {
    @Test
    fun readerModeHandsThePageTheTagId() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity)).apply { setEnabled(true) }
        val nfc = shadowOf(activity.webView).getJavascriptInterface("NativeNFCReader") as NFCReader
        assertEquals("""{"supported":true,"turnedOn":true}""", nfc.isAvailable())
        nfc.enable()
        // Tag id bytes 04 A1 2B reach the page as lowercase hex 04a12b in an nfc_tag_discovered
        // event.
        adapter.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte(), 0x2B), intArrayOf(), arrayOf(), 0L))
        nfc.disable()
        assertFalse(adapter.isInReaderMode)
        assertTrue(scripts(activity).any { "'nfc_tag_discovered', {detail: {\"tag\":\"04a12b\"}}" in it })
    }

    @Test
    fun nfcKeyIsGeneratedExportedSignsAndIsRemoved() {
        InMemoryAndroidKeyStore.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        // Asking with "0" while no key exists returns empty e, k and s fields.
        assertEquals("""{"e":"","k":"","s":""}""", page.getNfcPublicKey("0"))
        // With "1" a key pair is created, and its public key k and a signature s over the
        // challenge come back Base64-encoded.
        val made = JSONObject(page.getNfcPublicKeyWithSignature("1", "challenge"))
        // k is an X.509-encoded EC public key, and s must verify as SHA256withECDSA over the same
        // challenge bytes.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(made.getString("k"), 0)))
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update("challenge".toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(made.getString("s"), 0)))
        // A later request returns the same public key, so the key is kept and reused.
        assertEquals(made.getString("k"), JSONObject(page.getNfcPublicKey("1")).getString("k"))
        // "remove" deletes the key and answers with empty fields.
        assertEquals("""{"e":"","k":"","s":""}""", page.getNfcPublicKeyWithSignature("remove", "challenge"))
    }

    @Test
    fun apduBroadcastOpensTheStatusScreenWithTheUser() {
        val app = RuntimeEnvironment.getApplication()
        // The broadcast is limited to the app's package and carries the status text and the user
        // JSON as extras.
        app.sendBroadcast(Intent("org.syriren.SyrirenAPDUMessage").setPackage(app.packageName)
            .putExtra("status", "Access granted").putExtra("userJson", """{"firstname":"Jan","lastname":"Novak"}"""))
        // Idling delivers the broadcast, whose handler starts the status screen.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Robolectric.buildActivity(Pipnutie::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Access granted", screen.statusText!!.text.toString())
        // First name and last name are joined with a space.
        assertEquals("Jan Novak", screen.userText!!.text.toString())
    }
}
