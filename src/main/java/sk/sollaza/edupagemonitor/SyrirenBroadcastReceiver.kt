/*
 * Handles two broadcast actions: one approves a pending two-factor login, the other opens the
 * Pipnutie activity with a status and optional user JSON. For approval, handleFa2Action reads the
 * request JSON and identifiers from the extras. It then starts two coroutines at once: an IO one
 * runs allowFa2Request, and a main-thread one cancels the notification. allowFa2Request finds the
 * stored secret for the matching user, derives a six-digit code with computeOtp, and posts it to
 * the server. The reply drives a web view callback and a toast.
 */
package sk.sollaza.edupagemonitor

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.syriren.app.SyrirenApplication
import org.syriren.app.data.SyrirenUtils
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.nfc.Pipnutie
import org.json.JSONObject

private const val TAG = "SyrirenBroadcastReceiver"

class SyrirenBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "org.syriren.accept2faLogin") {
            handleFa2Action(context, intent)
        }
        if (intent.action == "org.syriren.SyrirenAPDUMessage") {
            val status = intent.getStringExtra("status")
            val userJson = intent.getStringExtra("userJson")
            // NEW_TASK is needed because a receiver context is not an activity; NO_HISTORY keeps
            // the launched screen out of the back stack.
            val pIntent = Intent(SyrirenApplication.context, Pipnutie::class.java)
            pIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
            )
            pIntent.putExtra("status", status)
            if (userJson != null) {
                pIntent.putExtra("userJson", userJson)
            }
            context.startActivity(pIntent)
        }
    }

    fun handleFa2Action(context: Context, intent: Intent) {
        try {
            val str = intent.extras?.getString("org.syriren.fa2data")
            // A missing or empty payload ends the handling silently, with no request and no
            // notification change.
            if (str == null || str == "") return
            val data = JSONObject(str)
            val syriren = intent.extras?.getString("org.syriren.syriren")
            val userid = intent.extras?.getString("org.syriren.syrirenUserid")
            // getInt yields 0 for a missing key, so this is null only when the intent has no
            // extras at all.
            val notificationId = intent.extras?.getInt("org.syriren.notificationId")
            if (syriren == null || userid == null) return
            if (data.optString("lid") == null || data.optString("code") == null) return
            // The network call and the notification cancellation run concurrently, so the
            // notification goes away without waiting for the server.
            GlobalScope.launch(Dispatchers.IO) {
                allowFa2Request(
                    context,
                    syriren,
                    userid,
                    data.optString("lid"),
                    data.optString("code")
                )
            }
            GlobalScope.launch(Dispatchers.Main) {
                val appNf = SyrirenNotificationsManager.inst(context)
                if (appNf != null && notificationId != null) {
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(notificationId)
                    SyrirenNotificationsManager.inst(context).CancelSingle(context, notificationId)
                }
            }

        } catch (e: Exception) {
            Log.d("error", e.message!!)
        }
    }

    fun allowFa2Request(
        context: Context,
        syriren: String,
        userid: String,
        lid: String,
        code: String
    ) {
        var params = JSONObject()

        val twodata =
            PersistenceProvider.inst.getGlobalDataKey("appsettings", "g#g")
        // With no stored two-factor user list the request is never sent.
        val fa2data = twodata?.optJSONObject("twofactor")?.optJSONArray("users") ?: return
        // Stays empty if no entry matches, and the request is then still sent with an empty otp.
        var otp = ""
        for (i in 0..fa2data.length()) {
            val ob = fa2data.optJSONObject(i)
            // Both the syriren value and the user id must match; the first match wins because of
            // the break.
            if (ob != null && ob.optString("syriren") == syriren) {
                if (ob.optString("userid") == userid) {
                    otp = computeOtp(ob.optString("secret"))
                    break
                }
            }
        }

        val token =
            SyrirenApplication.notificationsToken
        params.put("lid", lid)
        params.put("code", code)
        params.put("murl", token)
        params.put("otp", otp)
        params.put("userid", userid)
        // The call is synchronous, which is why it is only reached from the IO coroutine.
        val result = SyrirenUtils.httpPostSync(
            "https://$syriren.syriren.org/login/twofactor?p=1&akcia=confirmFa2Request",
            mapOf(
                "rpcparams" to params.toString()
            )
        )
        try {
            // A reply that is not valid JSON throws here and falls through to the offline toast.
            val json = JSONObject(result)
            if (json.optString("status") == "ok") {
                GlobalScope.launch(Dispatchers.Main) {
                    // lid is passed as a quoted JS string literal
                    SyrirenApplication.mainActivity?.webView?.evaluateJavascript(
                        "if (typeof SyrirenApp != 'undefined' && SyrirenApp.cancelLoginRequest) {" +
                                "SyrirenApp.cancelLoginRequest(" + JSONObject.quote(lid) + ");}",
                        null
                    )
                }
            }
            // The server message is shown whether or not the status was ok.
            GlobalScope.launch(Dispatchers.Main) {
                val msg = json.optJSONObject("data")?.optString("msg")
                if (msg != null && msg != "") {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Log.d("error", e.message!!)
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Offline or server error, please try again later",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    fun computeOtp(secret: String): String {
        // Integer division by 30000 ms makes the counter change every 30 seconds, e.g. 60000 ms
        // gives "2".
        val ctime = ((System.currentTimeMillis() / 30000)).toString()

        val mapiKey = "eru5mCusWh"
        val cryptkey = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1")
        val hmac = Mac.getInstance("HmacSHA1")
        hmac.init(cryptkey)
        val hmacb = hmac.doFinal("$ctime;$mapiKey".toByteArray(Charsets.UTF_8))
        val hash = bytesToHex(hmacb)
        // HMAC-SHA1 gives 20 bytes, or 40 hex chars. The last hex digit picks the offset, e.g. 'a'
        // gives 10, so start is 20 and chars 20 to 27 are read. The largest start, 30, still ends
        // at 38, inside the string.
        val hashRest = hash.substring(hash.length - 1)
        val start = hashRest.toInt(16) * 2
        val part1Hex = hash.substring(start, start + 8)
        // Masking drops the sign bit. For example, 0x7fffffff is 2147483647, which reduces to
        // 483647 modulo 1000000.
        val part1 = part1Hex.toLong(16) and 0x7fffffff
        var otp = part1 % 1000000
        // Short values are left-padded, so 1234 becomes "001234".
        return otp.toString().padStart(6, '0')
    }

    private val hexArray = "0123456789abcdef".toCharArray()
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF turns signed bytes into 0..255, so byte -1 becomes 255 and renders
            // as "ff", high nibble first.
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }
}
