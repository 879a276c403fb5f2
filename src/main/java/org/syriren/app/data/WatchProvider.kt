/*
 * Bridges a web page to connected watches. Methods exposed to JavaScript forward requests to
 * SyrirenApplication.watch under fixed paths and return whatever sendMessage returns, or null when
 * no watch helper exists. Replies arrive asynchronously through WatchMessageBus, which the
 * constructor starts collecting on the activity's lifecycle scope. onMessageReceived turns each
 * reply into either a pushed settings view or a "watch_msg" event. Incoming data carries a request
 * id in its first REQ_ID_LEN characters, which the page receives as the event's reqId field.
 */
package org.syriren.app.data

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.wearable.DataMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.syriren.app.SyrirenApplication
import org.syriren.app.ui.WebViewActivity
import org.syriren.app.watch.WatchMessageBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "WatchProvider"
/**
 * Number of leading characters of each incoming message that are taken as the request id; the rest
 * is the payload.
 */
const val REQ_ID_LEN = 8
class WatchProvider(val webViewActivity: WebViewActivity) : AbstractProvider() {
    init {
        // Collection begins at construction and is tied to the activity's lifecycle scope, so it
        // stops when that scope is cancelled.
        listen()
    }

    private fun listen(){
        webViewActivity.lifecycleScope.launch {
            // Each bus event's bytes are decoded as UTF-8 text before being handed on, and collect
            // keeps suspending for the life of the coroutine.
            WatchMessageBus.messages.collect { e ->
                onMessageReceived(e.sourceNodeId, e.path, e.data.decodeToString())
            }
        }
    }


    @JavascriptInterface
    fun refreshWatches(){
        // The refresh runs on GlobalScope, so it is not cancelled with the activity, and the
        // JavaScript call returns immediately.
        GlobalScope.launch {
            SyrirenApplication.watch?.refresh()
        }
    }

    @JavascriptInterface
    fun getWatches(): String {
        // Without a watch helper the result is {"watches":"[]"}. Otherwise it is an object keyed
        // by watch id, e.g. {"abc":{"id":"abc","name":...,"nearby":true,"installed":false}}.
        val watch = SyrirenApplication.watch ?: return JSONObject(mapOf(
            "watches" to "[]"
        )).toString()

        val jsonObject = JSONObject()
        for (w in watch.getWatches()){
            val watchObjectJSON = JSONObject(mapOf("id" to w.id, "name" to w.name, "nearby" to w.nearby, "installed" to w.hasAppInstalled))
            // A repeated id overwrites the earlier entry.
            jsonObject.put(w.id, watchObjectJSON)
        }
        return jsonObject.toString()

    }

    @JavascriptInterface
    fun setupBeeping(id: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/setup-beeping", "")
    }


    /**
     * Only text whose trimmed form starts with { or [ is parsed; malformed JSON and plain text
     * such as "ok" come back as the original string.
     */
    fun parseJsonOrKeepOriginal(input: String): Any {
        return try {
            val trimmed = input.trim()

            when {
                trimmed.startsWith("{") -> JSONObject(input)
                trimmed.startsWith("[") -> JSONArray(input)
                else -> input
            }
        } catch (e: JSONException) {
            input
        }
    }

    fun onMessageReceived(id: String, path: String, data: String){

        // The message starts with the request id, followed by the payload
        val reqId = data.take(REQ_ID_LEN)
        // Message format is an 8-character request id followed by the payload; data shorter than 8
        // characters makes substring throw StringIndexOutOfBoundsException, while take alone
        // would not.
        val payload = data.substring(REQ_ID_LEN)
        // "/setup" messages open the watch settings view for the sending node, with the payload as
        // the section; every other path becomes a response event.
        if (path == "/setup"){
            webViewActivity.pushReactComponentView("/app/pics/jsw/views/settings/WatchView.js", JSONObject(mapOf(
                "device" to id,
                "section" to payload
            )), null)
        }
        else{

            Log.d(TAG, "onMessageReceived: $payload")
            webViewActivity.dispatchEvent("watch_msg", JSONObject(mapOf(
                "type" to "response",
                "reqId" to reqId,
                "res" to parseJsonOrKeepOriginal(
                    payload
                )
            )))
        }
    }

    @JavascriptInterface
    fun getNfcPublicKey(id: String, chall: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/get-public-key", chall)
    }

    @JavascriptInterface
    fun getData(id: String, key: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/get-data", key)
    }

    @JavascriptInterface
    fun removeNfcPublicKey(id: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/revoke", "")
    }


    @JavascriptInterface
    fun setData(id: String, key: String, data: String): String?{
        // Key and data are wrapped as a JSON object string so that both travel in a single message
        // payload.
        val pl = JSONObject(mapOf(
            "key" to key,
            "data" to data
        ))
        return SyrirenApplication.watch?.sendMessage(id, "/set-data", pl.toString())
    }

    @JavascriptInterface
    fun getSupportedFeatures(id: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/features", "")
    }

    @JavascriptInterface
    fun requestAlarmPermission(id: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/alarm-permission", "")
    }

    @JavascriptInterface
    fun requestNotificationPermission(id: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/notif-permission", "")
    }

    @JavascriptInterface
    fun sendInstantAlarm(id: String): String?{
        return SyrirenApplication.watch?.sendMessage(id, "/instant-alarm", "")
    }


    /**
     * This method is not annotated with JavascriptInterface, so the page cannot call it directly.
     */
    fun installApp(id: String){
        webViewActivity.lifecycleScope.launch {
            SyrirenApplication.watch?.appHelper?.installOnNode(id)
        }
    }

    @JavascriptInterface
    fun syncTimetable(data: String): String{
        GlobalScope.launch {
            // The timetable is sent as a data item under "/timetable" rather than as a message,
            // and the call returns a fixed string without waiting for the send.
            SyrirenApplication.watch?.sendData("/timetable", DataMap().apply {
                this.putString("timetable", data)
            })
        }
        return "test"
    }

}
