/*
 * Tracks the phone's connected Wear OS nodes and sends messages and data items to them through the
 * Wearable API. On construction, a coroutine on the IO scope runs refresh. Refresh merges the
 * connected nodes into a shared list, then asks which nodes advertise the app's capability, sets
 * hasAppInstalled and calls the optional onInitialize. Messages carry a random request-id prefix,
 * and data items carry a timestamp and are marked urgent.
 */
package org.syriren.app.watch

import android.content.Context
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.horologist.data.WearDataLayerRegistry
import com.google.android.horologist.datalayer.phone.PhoneDataLayerAppHelper
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.syriren.app.data.REQ_ID_LEN

class WatchMessaging(
    private val context: Context,
    private val onInitialize: ((List<Watch>) -> Unit)? = null
) {

    /**
     * SupervisorJob stops one failed child coroutine from cancelling the others in this scope; the
     * data layer registry below also runs on it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val CAPABILITY = "syriren_app_watch"

    data class Watch(
        val id: String,
        val name: String,
        var nearby: Boolean,
        var hasAppInstalled: Boolean?
    )

    /**
     * Copy-on-write lets the capability listener and getWatches iterate a snapshot while refresh
     * adds entries from another thread.
     */
    private val nodes = CopyOnWriteArrayList<Watch>()

    init {
        scope.launch { refresh() }
    }


    suspend fun refresh() {
        try {
            onNodesFound(
                Wearable.getNodeClient(context)
                    .connectedNodes
                    .await()
            )
        } catch (e: ApiException) {
            // This status is logged at debug level; either way the empty list still runs the
            // capability step and the callback.
            if (e.statusCode == ConnectionResult.API_UNAVAILABLE) {
                Log.d("WatchCommunication", "refresh: API_UNAVAILABLE")
            } else {
                Log.e("WatchCommunication", "refresh: $e")
            }

            onNodesFound(emptyList())
        }
    }

    private fun onNodesFound(currentNodes: List<Node>) {

        for (node in currentNodes) {
            // Known watches keep their entry and only nearby is updated; nodes that have
            // disconnected are never removed.
            var watch = nodes.find { it.id == node.id }

            if (watch != null) {
                watch.nearby = node.isNearby
                watch.name
            } else {
                // hasAppInstalled stays null, meaning unknown, until the capability query answers.
                watch = Watch(node.id, node.displayName, node.isNearby, null)
                this.nodes.add(watch)
            }
        }

        Wearable
            .getCapabilityClient(context)
            .getCapability(CAPABILITY, CapabilityClient.FILTER_ALL)
            .addOnSuccessListener {
                // FILTER_ALL counts reachable and unreachable nodes; with nodes {A, B} and the
                // capability on B, A gets false and B gets true.
                val watches = it.nodes.map { node -> node.id }.toSet()
                for (watch in nodes) {
                    watch.hasAppInstalled = watch.id in watches
                }
                onInitialize?.invoke(nodes)
            }.addOnFailureListener {
                // On failure, hasAppInstalled keeps its old value, which is null for new watches,
                // and the callback still fires.
                onInitialize?.invoke(nodes)
            }
    }

    // The payload is prefixed with a fresh request id, which is returned to the caller.
    fun sendMessage(id: String, path: String, message: String): String {
        val client = Wearable.getMessageClient(context)

        val reqId = getReqId()
        // The receiver finds the message after the first REQ_ID_LEN characters.
        val data = "$reqId$message"

        // The returned Task is not awaited, so failures are not reported to the caller.
        client.sendMessage(id, path, data.toByteArray(StandardCharsets.UTF_8))

        return reqId
    }

    fun getWatches(): Array<Watch> {
        return nodes.toTypedArray()
    }

    fun getReqId(): String {
        val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        // Draws REQ_ID_LEN picks from 62 characters with replacement, so two ids can repeat.
        return (1..REQ_ID_LEN).map { allowedChars.random() }.joinToString("")
    }

    var appHelper: PhoneDataLayerAppHelper = PhoneDataLayerAppHelper(
        context,
        WearDataLayerRegistry.fromContext(context, scope)
    )

    companion object {
    }

    fun sendData(path: String, data: DataMap) {
        val client = Wearable.getDataClient(context)
        val request = PutDataMapRequest.create(path)
        // The timestamp is written before putAll, so a "timestamp" key in data replaces it.
        request.dataMap.putLong("timestamp", System.currentTimeMillis())
        request.dataMap.putAll(data)
        // Marks the item for immediate sync instead of batched delivery.
        request.setUrgent()
        client.putDataItem(request.asPutDataRequest())
    }
}
