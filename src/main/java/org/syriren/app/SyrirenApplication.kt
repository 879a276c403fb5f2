/*
 * Sets up process-wide state at startup and keeps it in companion fields: the application
 * instance, a watch messaging link, foreground tracking and the current main activity, which is
 * used to push or pop views. An uncaught-exception handler appends a dated report to crash.txt and
 * then hands off to the handler that was installed before it. On the next start, that file is sent
 * on an IO coroutine and deleted through the send's done callback. The class also creates
 * notification channels and keeps the push token, or the reason it failed, in the stored login
 * data.
 */
package org.syriren.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.syriren.app.data.CrashReporter
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.ui.MainActivity
import org.syriren.app.watch.WatchMessaging
import org.json.JSONObject

class SyrirenApplication : Application() {
    /**
     * Captured in init, which runs before onCreate installs the new handler, so this holds the
     * previous default handler.
     */
    var defaultUncaughtHander: Thread.UncaughtExceptionHandler?
    override fun onCreate() {
        // Assigned first so that the companion's context is non-null for everything below,
        // including the crash file path.
        app = this
        super.onCreate()

        // Replaces the process-wide default handler. The old one stays reachable through
        // defaultUncaughtHander.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> handleUncaughtException(t, e) }
        val appObserver = AppLifecycleObserver()
        watch = WatchMessaging(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appObserver)
        // Evaluated only for its side effect, which is logging when Play services are unavailable.
        // The result is discarded.
        isGooglePlayServicesAvailable
        createNotificationChannel()
        CrashReporter.log("App started")

        // send the previous crash in case an exception was raised
        val crashfile = File(context?.filesDir, "crash.txt")
        if (crashfile.exists()) {
            // The coroutine is not tied to any lifecycle, so nothing cancels the send partway
            // through.
            GlobalScope.launch (Dispatchers.IO) {
                CrashReporter.sendCrash(
                    applicationContext,
                    crashfile.readText(),
                    doneFunc = { crashfile.delete() });
            }
        }
    }

    val applicationVersion: String
        get() {
            // Kept as the result when the package info is null or the lookup throws
            // NameNotFoundException.
            var ver = "2.2.0" // default version
            try {
                val packageManager: PackageManager? = this.packageManager
                val packageInfo: PackageInfo? = packageManager?.getPackageInfo(packageName ?: "", 0)
                if (packageInfo != null) {
                    ver = packageInfo.versionName.toString()
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return ver
        }

    fun handleUncaughtException(thread: Thread, exception: Throwable) {
        // The counter is shared across the process. The eleventh and later calls skip writing the
        // report and go straight to the previous handler. This stops a failure inside the report
        // code from repeating without end.
        numExceptionsCounter++
        if (numExceptionsCounter > 10) {
            // bail out, too many exceptions already.
            defaultUncaughtHander?.uncaughtException(thread, exception)
            return
        }
        CrashReporter.log("handleUncaughtException")
        val now = Date()
        // The report holds a localized date and time, the exception message, the stack trace, the
        // app version and then the log gathered by CrashReporter.
        var stacktrace = DateFormat.getDateTimeInstance().format(now) + "\n"
        stacktrace += "NativeError:" + exception.message.toString() + "\n\n"
        stacktrace += "stacktrace:\n" + Log.getStackTraceString(exception) + "\n\n"
        stacktrace += "app version: " + applicationVersion + "\n\n"
        stacktrace += "log: \n\n" + CrashReporter._log
        val crashfile = File(context?.filesDir, "crash.txt")
        // The report is appended rather than overwritten, so several crashes before the next start
        // all land in one file, which onCreate then sends.
        crashfile.appendText(stacktrace)
        // Forwarding happens after the file is written, so the previous handler still runs with
        // the report already saved.
        defaultUncaughtHander?.uncaughtException(thread, exception)
    }

    val isGooglePlayServicesAvailable: Boolean
        get() {
            val instance = GoogleApiAvailability.getInstance()
            val resultCode = instance.isGooglePlayServicesAvailable(applicationContext)
            // Any result other than SUCCESS counts as unavailable.
            if (resultCode != ConnectionResult.SUCCESS) {
                // failure of some kind
                CrashReporter.log("Play services api not available")
                return false
            }
            return true
        }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip all of this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(
                    NotificationManager::class.java
                )!!
            // Creating an existing channel id again only updates its name and description. The
            // importance and sound set here therefore stay fixed from the first run.
            var channel = NotificationChannel(
                "general_01",
                "General",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "General SyriRen messages"
            channel.importance = NotificationManager.IMPORTANCE_LOW
            notificationManager.createNotificationChannel(channel)


            // Create the NotificationChannel.
            channel = NotificationChannel(
                "important_01",
                "Important",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "Important SyriRen messages"
            // Important messages are raised to high importance, while general ones were lowered to
            // low.
            channel.importance = NotificationManager.IMPORTANCE_HIGH

            // device default notification sound.
            val att = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att)
            notificationManager.createNotificationChannel(channel)

            // remove old channels not used anymore
            notificationManager.deleteNotificationChannel("SyriRen")
            notificationManager.deleteNotificationChannel("general")
        }
    }

    /**
     * Observes the process lifecycle, so ON_START and ON_STOP track the app as a whole becoming
     * visible or hidden, not each activity.
     */
    inner class AppLifecycleObserver : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onEnterForeground() {
            isInForeground = true
            CrashReporter.log("app onEnterForeground")
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onEnterBackground() {
            isInForeground = false
            CrashReporter.log("app onEnterBackground")
        }
    }

    init {
        defaultUncaughtHander = Thread.getDefaultUncaughtExceptionHandler()
    }

    companion object {
        var app: SyrirenApplication? = null
        var watch: WatchMessaging? = null
        /**
         * Null until onCreate assigns app.
         */
        val context: Context?
            get() = if (app == null) null else app!!.applicationContext
        var numExceptionsCounter = 0 // crude way to prevent stack overflow on bugs in log saving etc...
        var isInForeground = false
        var PREFERENCES_NAME = "SyrirenPreferences"
        var EXTENSION_TAG = "SyrirenExtension"
        var NOTIFICATIONS_TAG = "SyrirenNotifications"
        /**
         * Held statically. popView and startMainActivityView do nothing while it is null.
         */
        var mainActivity: MainActivity? = null

        fun popView() {
            if (mainActivity != null) {
                mainActivity!!.popView()
            }
        }

        fun startMainActivityView(
            url: String,
            params: JSONObject,
            opts: JSONObject? = null
        ) {
            if (mainActivity != null) {
                mainActivity!!.pushReactComponentView(url, params, opts)
            }
        }

        // get the application device id, used for anonymous sending data to server.
        val deviceId: String
            get() = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)

        // notification token related stuff...
        var notificationsToken: String? = null

        /**
         * Synchronized on the companion, so overlapping token callbacks cannot interleave their
         * reads and writes of the login data.
         */
        @Synchronized
        fun updateNotificationToken(token: String?, error: String?) {
            // Set even when the token is null or empty, so a failure clears the in-memory token.
            notificationsToken = token
            // A null or empty token counts as a failure. The error is saved only when no earlier
            // token value is stored. For example, if {"val":"abc"} is stored, a failure writes
            // nothing.
            if (token == null || token.isEmpty()) {
                val loginData =
                    PersistenceProvider.inst.getGlobalDataKey("login", "notifToken")
                val oldToken = loginData?.optString("val")
                // An earlier failure record is reused, so its error and ts are overwritten with
                // the new values.
                val notif = loginData ?: JSONObject()
                if (oldToken == null || oldToken.isEmpty()) {
                    notif.put("deviceId", deviceId)
                    notif.put("error", error)
                    notif.put(
                        "ts",
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())
                    )
                    val loginData2 = JSONObject()
                    loginData2.put("notifToken", notif)
                    // The record is saved under "login" as JSON text, wrapped in a notifToken
                    // field.
                    PersistenceProvider.inst
                        .storeGlobalData("login", loginData2.toString())
                }
            } else {
                // On success, a fresh record is built with the token, time and device id, and no
                // error field.
                val oldToken = JSONObject()
                oldToken.put("val", token)
                oldToken.put(
                    "ts",
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date())
                )
                oldToken.put("deviceId", deviceId)
                val loginData = JSONObject()
                loginData.put("notifToken", oldToken)
                PersistenceProvider.inst
                    .storeGlobalData("login", loginData.toString())
            }
        }
    }
}
