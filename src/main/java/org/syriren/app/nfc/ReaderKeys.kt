package org.syriren.app.nfc

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The NFC reader's key: one EC key pair kept in the Android key store under one alias, signing
 * with SHA256withECDSA.
 */
class ReaderKeys private constructor() {
    /**
     * The Android key store must be loaded before it can be read. It takes no stream or password.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    /** Null while no key has been generated. */
    fun getPublicKey(): PublicKey? = keyStore.getCertificate(ALIAS)?.publicKey

    /** Replaces any key kept under the alias with a new pair. */
    fun generate() {
        // Generating under an existing alias replaces that entry, so a public key exported earlier
        // no longer matches new signatures.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        generator.generateKeyPair()
    }

    fun clearKey() {
        // With no key under the alias, clearing does nothing.
        if (keyStore.containsAlias(ALIAS)) {
            keyStore.deleteEntry(ALIAS)
        }
    }

    /** The public key (X.509 encoding) as base64 text, or "" while there is none. */
    fun exportPublicKey(): String {
        val key = getPublicKey() ?: return ""
        return Base64.encodeToString(key.encoded, Base64.NO_WRAP)
    }

    fun sign(data: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        // Entries here have no password, so null is passed. The cast throws while no key has been
        // generated.
        signature.initSign(keyStore.getKey(ALIAS, null) as PrivateKey)
        signature.update(data)
        // The ECDSA signature is DER-encoded, so its length can vary by a few bytes between calls.
        return signature.sign()
    }

    companion object {
        private const val KEY_STORE = "AndroidKeyStore"
        private const val ALIAS = "nfcReaderKey"

        /** The key store generates keys with KeyGenParameterSpec from Android 6 on. */
        fun canGenerateKeys(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        /**
         * Each call gives a new object, but every instance uses the same key-store entry under
         * ALIAS.
         */
        fun getInstance(): ReaderKeys = ReaderKeys()
    }
}
