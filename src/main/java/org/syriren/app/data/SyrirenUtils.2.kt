package org.syriren.app.data

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(NoSuchAlgorithmException::class)
fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    val hexChars = "0123456789abcdef"
    val result = StringBuilder(2 * bytes.size)
    for (b in bytes) {
        result.append(hexChars[b.toInt() shr 4 and 0x0f])
        result.append(hexChars[b.toInt() and 0x0f])
    }
    return result.toString()
}

@Throws(NoSuchAlgorithmException::class)
fun sha256(bytes: ByteArray): String {
    val sha = MessageDigest.getInstance("SHA-256")
    val bHash = sha.digest(bytes)
    val hexChars = "0123456789abcdef"
    val hash = StringBuilder(2 * bHash.size)
    for (b in bHash) {
        hash.append(hexChars[b.toInt() shr 4 and 0x0f])
        hash.append(hexChars[b.toInt() and 0x0f])
    }
    return hash.toString()
}

@Throws(JSONException::class)
fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith {
        when (val value = this[it]) {
            is JSONArray -> {
                // Arrays go through an index-keyed object so nested values are converted the same way
                val map = (0 until value.length()).associate { Pair(it.toString(), value[it]) }
                JSONObject(map).toMap().values.toList()
            }
            is JSONObject -> value.toMap()
            JSONObject.NULL -> null
            else -> value
        }
    }
}
