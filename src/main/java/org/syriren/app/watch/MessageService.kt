/*
 * Answers Wear OS data-layer messages from a paired node. "/ping" gets a "/pong" reply carrying
 * the stored lastUser login data, or "setup" when there is none. For any other path, the payload
 * is handed to MainActivity: by launching it with an extra when the app is in the background, or
 * through WatchMessageBus when it is in the foreground. An "/app-started" reply always follows,
 * preceded by a login hint when no login is stored.
 */
package org.syriren.app.watch

import android.content.Intent
import android.net.Uri
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.nio.charset.StandardCharsets
import org.syriren.app.SyrirenApplication
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.ui.MainActivity
import org.json.JSONObject

private const val TAG = "MessageService"

class MessageService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        super.onMessageReceived(event)
        // Read once before the path check, so the ping reply and the later login hint use the same
        // value.
        val loginData = PersistenceProvider.inst.getGlobalDataKey("login", "lastUser")

        if (event.path == "/ping") {
            val text = if (loginData != null) loginData.toString() else "setup"
            Wearable.getMessageClient(this).sendMessage(event.sourceNodeId, "/pong", text.toByteArray(
                StandardCharsets.UTF_8))
            return
        }

        if (loginData == null) {
            Wearable.getMessageClient(this).sendMessage(event.sourceNodeId, "/app-started", "Login on phone first, then try setup again".toByteArray())
        }

        if (!SyrirenApplication.isInForeground){
            // Drops the first eight characters of the payload. A payload shorter than eight
            // characters throws StringIndexOutOfBoundsException.
            var eventData = String(event.data, StandardCharsets.UTF_8).substring(8)
            val intent = Intent(this, MainActivity::class.java)
            intent.data = Uri.parse("http://{\"type\":\"notif\"}")
            // JSONObject.quote escapes both strings, so the extra is a well-formed JSON array
            // string.
            intent.putExtra("org.syriren.messageTypes", "[\"watchsettings\", ${JSONObject.quote(event.sourceNodeId)}, ${JSONObject.quote(eventData)}]")
            // A Service context has no task of its own, so starting an activity from it needs
            // NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
        } else {
            WatchMessageBus.postMessage(event)
        }
        // Sent on every non-ping path, including after the login hint.
        Wearable.getMessageClient(this).sendMessage(event.sourceNodeId, "/app-started", "Check your phone".toByteArray())
    }

    override fun onDataChanged(data: DataEventBuffer) {
        super.onDataChanged(data)
    }

}
