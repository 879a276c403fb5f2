/*
 * Helpers for form POSTs, building server URLs from the stored login, unpacking zips, XOR
 * decoding, SHA-256 hex strings and turning JSON into Kotlin maps. httpPost sends relative paths
 * through buildUrl, which reads the last user from PersistenceProvider unless a user object is
 * passed in. httpPostSync takes a full URL and encodes its body with getPostDataString. unpackZip
 * writes only entries that resolve inside the target directory.
 */
package org.syriren.app.data

import android.util.Log
import io.ktor.client.engine.android.Android
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SyrirenUtils {

    /**
     * Creates a new Ktor client per call and closes it when the call ends. Relative URLs are
     * expanded by buildUrl first.
     */
    suspend fun httpPost(url: String, data: Map<String, String>) : String {
        return io.ktor.client.HttpClient(Android).use { client -> client.submitForm(
                url = buildUrl(url),
                formParameters = Parameters.build {
                    for (b in data) {
                        append(b.key, b.value)
                    }
                }
        ).bodyAsText() };
    }

    /**
     * Blocks the calling thread and returns "" on any exception, including the IOException
     * HttpURLConnection throws when reading the body of a status of 400 or more, so an empty reply
     * cannot be told apart from a failure.
     */
    fun httpPostSync(urlString: String, data: Map<String, String>): String {
        var conn: HttpURLConnection? = null
        try {
            val url: URL = URL(urlString);
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doInput = true
            conn.doOutput = true

            val reqentity: BufferedOutputStream = BufferedOutputStream(conn.getOutputStream());

            val writer = BufferedWriter(
                    OutputStreamWriter(reqentity, "UTF-8"))

            // Sends the form-encoded body, e.g. "q=a+b&n=1".
            writer.write(this.getPostDataString(data))

            writer.flush()
            // Closing the writer also closes the wrapped connection stream, which finishes the
            // request body before the reply is read.
            writer.close()

            reqentity.close();

            val input = BufferedInputStream(conn.getInputStream());
            var s = input.readBytes();
            input.close();
            return String(s, Charsets.UTF_8);
        } catch (e: Exception) {
            Log.e("SyrirenUtils", e.toString());
            return "";
        } finally {
            conn?.disconnect()
        }
    }
    /**
     * Joins URL-encoded UTF-8 pairs with "&" in map iteration order, so {"q" to "a b", "n" to "1"}
     * gives "q=a+b&n=1", and an empty map gives "".
     */
    fun getPostDataString(data: Map<String, String>): String {
        var first = true;
        val result: StringBuilder= StringBuilder();
        for ((key, value) in data) {

            if (first)
                first = false
            else
                result.append("&")

            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))

        }
        return result.toString();
    }



    fun getLoginSyriren (): String {
        // toto mame nadratane natvrdo
        return "login1";
    }
    /**
     * A q that starts with "http" is returned unchanged; otherwise it is treated as a path on the
     * subdomain chosen from the syriren argument, else the user's "syriren" value, else
     * getLoginSyriren.
     */
    fun buildUrl (q: String, syriren: String="", urlUser: JSONObject?=null): String {
        if (q.startsWith("http"))
            return q;

        // Without urlUser the stored last user is used, and that choice also decides whether an
        // ESID is added below.
        var key = if (urlUser == null) PersistenceProvider.inst.getGlobalDataKey("login", "lastUser") else urlUser;
        var ed = if (syriren == "" && key != null) key.optString("syriren") else syriren;

        var ed2 = if (ed == "") SyrirenUtils.getLoginSyriren() else ed;

        var s = "https://" + ed2 + ".syriren.org" + q;

        // For q "/a?b=1" this adds "&"; for "/a" it adds "?", and the mobile parameters follow.
        s += if (s.indexOf("?") >= 0) "&" else "?";
        s += "mobile=2&mobileApp=2020.0.1"

        if (key != null) {
            val esid = key.optString("esid");
            // The mobile parameters already put a "?" in s, so this always appends "&"; the ESID
            // value is followed by an empty lang parameter.
            s += if (s.indexOf("?") < 0) "?" else "&";
            s += "ESID=" + (esid + "&lang=");
        }

        return s;
    }
    /**
     * Two hex digits make one byte, high nibble first, so "0aff" gives 0x0a and 0xff; an odd
     * length makes s[i+1] run past the end.
     */
    fun hexStringToByteArray(s:String) : ByteArray {
        val len = s.length;
        val data = ByteArray(len/2);
        var i = 0;
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i],16) shl 4) + Character.digit(s[i+1], 16)).toByte();
            i += 2;
        }
        return data;
    }
    /**
     * XORs the array in place, using key byte i % key.size for byte i, so applying it twice
     * restores the input.
     */
    fun simpleDecode(bin: ByteArray) {
        val key = hexStringToByteArray("fa1bc4d3aefc3f18b4ad0b14e21a2f40");
        for (i in bin.indices) {
            bin[i] = (bin[i].toInt() xor key[i % key.size].toInt()).toByte();
        }

    }

    /**
     * Returns false on an IOException and true otherwise; entries that would land outside path are
     * skipped without notice.
     */
    fun unpackZip(path: String, zipname: String): Boolean
    {
        var `is`: InputStream
        var zis: ZipInputStream? = null
        try
        {
            `is` = FileInputStream(zipname)
            zis = ZipInputStream(BufferedInputStream(`is`))
            val buffer = ByteArray(1024)
            var count: Int
            val basePath = File(path).canonicalPath

            while (true)
            {
                val ze = zis.nextEntry ?: break
                var filename = ze.getName();
                // Canonical paths resolve "..", so for path "/data/x" an entry "../y" becomes
                // "/data/y" and is skipped; adding the separator also stops "/data/x2" from
                // passing as inside "/data/x".
                var canonicalPath = File(path + "/" + filename).canonicalPath;
                var per = canonicalPath == basePath || canonicalPath.startsWith(basePath + File.separator);

                // eliminate ../.. security problem
                if (!per) {
                    continue
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory) {
                    val fmd = File(path + "/" + filename)
                    fmd.mkdirs()
                    continue
                } else {
                    // Parent directories are created for each file, because an archive need not
                    // contain separate directory entries.
                    val fmd = File(path + "/" + filename).getParentFile();
                    if (fmd != null) {
                        fmd.mkdirs();
                    }
                }

                // Copies the entry in chunks of 1,024 bytes, and use closes the output file even
                // when the copy throws.
                FileOutputStream(path + "/" + filename).use { fout ->
                    while ((zis.read(buffer).also { count = it }) != -1) {
                        fout.write(buffer, 0, count)
                    }
                }

                zis.closeEntry()
            }

        }
        catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        finally {
            zis?.close()
        }

        return true
    }

 }

/**
 * Kotlin's toByteArray encodes the text as UTF-8, and the digest becomes 64 lowercase hex
 * characters.
 */
@Throws(NoSuchAlgorithmException::class)
fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    val hexChars = "0123456789abcdef"
    val result = StringBuilder(2 * bytes.size)
    for (b in bytes) {
        // The mask is needed because toInt sign-extends: byte 0xAB is -85, shifting right by 4
        // gives -6, and masking with 0x0f gives 10, which is 'a'.
        result.append(hexChars[b.toInt() shr 4 and 0x0f])
        result.append(hexChars[b.toInt() and 0x0f])
    }
    return result.toString()
}

/**
 * Same hex encoding as the String overload, applied to raw bytes.
 */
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

/**
 * Converts recursively: nested objects become maps, arrays become lists, and JSONObject.NULL
 * becomes null, so {"a":[1,{"b":null}]} becomes a=[1, {b=null}].
 */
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
