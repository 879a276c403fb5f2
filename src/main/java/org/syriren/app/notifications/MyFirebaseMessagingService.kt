package org.syriren.app.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject
import org.json.JSONTokener

import org.syriren.app.SyrirenApplication
import org.syriren.app.data.CrashReporter

import sk.sollaza.edupagemonitor.SyrirenNotificationsManager

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * A push carries the same payload that SyrirenPushService reads from its socket, as strings:
     * "data" holds the messages as JSON array text.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        CrashReporter.log("onMessageReceived")
        val params = JSONObject()
        for ((key, value) in remoteMessage.data) {
            // Push values always arrive as strings. Only "data" is parsed back, so the manager
            // gets the array itself, and every other value stays a string.
            params.put(key, if (key == "data") JSONTokener(value).nextValue() else value)
        }

        val manager = SyrirenNotificationsManager.inst(applicationContext)
        // The manager takes the payload, works out its visuals and saves it before any open screen
        // is told.
        manager.ReceivedParameters(params)
        manager.CalculateVisualsNoResources(applicationContext)
        manager.Save(applicationContext)

        // mainActivity is null while no main screen is open. The message has already been stored
        // by then.
        SyrirenApplication.mainActivity?.handleNotificationReceived(params)
    }

    override fun onNewToken(token: String) {
        SyrirenApplication.updateNotificationToken(token, null)
    }

    companion object {
        /**
         * The id of resource [name] of [type] ("drawable", "mipmap", ...) in the R class of
         * [packageName], or 0 when there is none.
         */
        @JvmStatic
        fun getResourseIdByName(packageName: String, type: String, name: String): Int {
            return try {
                // Type "drawable" looks up the nested class, for example
                // org.syriren.app.R$drawable. A missing class or field gives 0.
                Class.forName("$packageName.R\$$type").getField(name).getInt(null)
            } catch (e: Exception) {
                0
            }
        }
    }
}
