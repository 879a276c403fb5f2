package org.syriren.app.location

import air.org.edupage.R
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.syriren.app.data.SyrirenUtils
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.ui.MainActivity
import org.json.JSONException
import org.json.JSONObject

/** Notification channel ID for the location sharing notifications. */
private const val GPS_CHANNEL_ID = "location_channel"

/** Intent action sent to the service when the user taps "end sharing". */
private const val CANCEL_ACTION = "org.syriren.CANCEL_LOCATION_SHARING"

/** Intent action sent to the service when the user swipes away a notification. */
private const val DISMISS_ACTION = "org.syriren.DISMISS_NOTIFICATION"

/** Notification ID for the "GPS turned off" warning. */
private const val NO_GPS_NOTIFICATION_ID = 3000

/** Notification ID for the "No network connection" warning. */
private const val NO_INTERNET_NOTIFICATION_ID = 3001

/**
 * Foreground service that streams GPS coordinates to the Syriren backend.
 *
 * The service runs continuously while location sharing is active.
 * It registers a [LocationStatusReceiver] to respond to GPS on/off toggles,
 * shows persistent status/error notifications, and stops itself when the
 * server reports the share as failed or expired.
 */
class LocationService : Service() {

    /**
     * Created in onStartCommand before startForeground; onDestroy calls removeLocationUpdates on
     * it once it is created.
     */
    private lateinit var client: FusedLocationProviderClient

    /** Endpoint URL for posting location updates. */
    private lateinit var url: String

    /** Authentication token obtained during the sharing setup flow. */
    private lateinit var token: String

    /** Whether a GPS-off notification is currently displayed. */
    private var isGPSNotificationShown = false

    /** Whether a no-network notification is currently displayed. */
    private var isNetworkNotificationShown = false

    private var isReceiverRegistered = false
    /**
     * Initialised only on the first full start; onDestroy edits it only once it is initialised.
     */
    lateinit var prefs : SharedPreferences
    /** Tracks GPS on/off transitions so we can pause/resume updates. */
    val receiver = LocationStatusReceiver()

    /** SupervisorJob keeps the scope alive across individual upload failures. */
    private val serviceJob = SupervisorJob()
    /**
     * Uploads run on the IO dispatcher because httpPostSync blocks the calling thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    /**
     * Callback invoked by the FusedLocationProviderClient each time a new
     * location fix is available. Schedules an asynchronous upload of the
     * latest fix.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            super.onLocationResult(result)

            // Only the newest fix of a batch is uploaded; older fixes in the same result are
            // dropped.
            val location = result.locations.last()
            location?.let { loc ->
                serviceScope.launch { send(loc) }
            }
        }
    }

    /** Creates the notification channel required on API 26+. */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                GPS_CHANNEL_ID,
                getString(R.string.location_service_chanell_name),
                NotificationManager.IMPORTANCE_LOW
            )
            (context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
    }

    /** Builds the persistent foreground-service notification. */
    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java).apply {
            // The data URI and this extra are read by MainActivity to open the location-share
            // settings for this user.
            data = Uri.parse("http://{\"type\":\"notif\"}")
            // Reads the companion user, so it must be set before any notification is built.
            putExtra("org.syriren.messageTypes", "[\"locationShareSettings\", \"${LocationService.user}\"]")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // Request code 0 with FLAG_IMMUTABLE: a later call with an equal intent reuses the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // "End sharing" action — sends a cancel-specific intent
        val cancelIntent = Intent(this, LocationService::class.java).apply {
            action = CANCEL_ACTION
        }

        // Delete intent — sent when the notification is swiped away
        val dismissIntent = Intent(this, LocationService::class.java).apply {
            action = DISMISS_ACTION
        }

        // The cancel and dismiss intents differ only by action, so they stay separate
        // PendingIntents despite sharing request code 0.
        val cancelPendingIntent = PendingIntent.getService(
            this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val dismissPendingIntent = PendingIntent.getService(
            this, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, GPS_CHANNEL_ID).apply {
            setContentTitle(getString(R.string.location_sharing_active))
            setContentText(getString(R.string.location_sharing_description))
            setSmallIcon(R.drawable.ic_status_black_white)
            // Ongoing keeps the status notification from being swiped while sharing runs.
            setOngoing(true)
            addAction(R.drawable.iconclose, getString(R.string.end_sharing), cancelPendingIntent)
            setContentIntent(pendingIntent)
            setDeleteIntent(dismissPendingIntent)
        }

        return notification.build()
    }

    /**
     * Starts requesting location updates from the FusedLocationProviderClient
     * at the specified [interval] (in milliseconds).
     */
    fun startUpdates(interval: Long){
        // Balanced power accuracy; interval is the desired gap between fixes in milliseconds, 5000
        // by default.
        val requestOptions = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            interval
        ).build()

        // Callbacks arrive on the main looper; the callback itself moves the upload to
        // serviceScope.
        client.requestLocationUpdates(
            requestOptions,
            callback,
            Looper.getMainLooper()
        )
    }

    /**
     * Uploads a single [location] fix to the Syriren location endpoint via
     * HTTP POST. Handles network errors by showing a notification, and
     * checks the response for share expiration or cancellation.
     */
    fun send(location: Location){
        val json = JSONObject().apply {
            put("location" , locationToJson(location))
            put("token" ,token)
        }

        // An empty result is treated as no network; any other body is parsed as JSON.
        val result = SyrirenUtils.httpPostSync(url, mapOf("rpcparams" to json.toString()))

        if(result == ""){
            // Network is unreachable — show a warning with a link to WiFi settings
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ opens the connectivity panel; older versions open wireless settings.
                Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            }
            else {
                Settings.ACTION_WIRELESS_SETTINGS
            }

            // The flag keeps repeated failed uploads from re-posting the same warning each
            // interval.
            if(!isNetworkNotificationShown) {
                isNetworkNotificationShown = true
                showErrorNotification(this , getString(R.string.no_network_connection),getString(R.string.location_sharing_doesn_t_work_without_internet) , NO_INTERNET_NOTIFICATION_ID , action)
            }
        } else {

            // The first successful upload clears the no-network warning.
            if(isNetworkNotificationShown) {
                val notificationManagerCompat = NotificationManagerCompat.from(this)
                notificationManagerCompat.cancel(NO_INTERNET_NOTIFICATION_ID)
                isNetworkNotificationShown = false
            }
            // Successful upload — check server response for expiration
            try{
                val jData= JSONObject(result)
                // Missing status or status FAIL ends sharing; non-short-circuit or still evaluates
                // both sides.
                if(!jData.has("status") or (jData["status"] == "FAIL")) {
                    stopSelf()
                    return
                }

                val data = jData.optJSONObject("data")

                if(data == null){
                    stopSelf()
                    return
                }

                // A missing or non-numeric expiration ends sharing.
                val expiration = data.optString("expiration").toLongOrNull() ?: run {
                    stopSelf()
                    return
                }


                // Expiration is compared as epoch milliseconds, e.g. 1000 < now stops the service.
                if (expiration < System.currentTimeMillis()) {
                    stopSelf()
                }
            }
            catch (_:JSONException){
                stopSelf()
                return
            }
        }


    }

    /**
     * Sends a cancel request to the server (delete share) and then
     * stops the service. Called when the user taps "End sharing".
     */
    fun cancelSharing(){
        //To send delete we need to create special url
        // The credentials are read now, because onDestroy clears them.
        val credentials = LocationService.credentials
        serviceScope.launch{
            // Only the part before the first '#' is used as the user in the URL, e.g. "abc#1"
            // gives "abc".
            val user = LocationService.user.split("#")[0]

            val url = SyrirenUtils.buildUrl("/app/?cmd=LocationShare&akcia=deleteMyShare", user, credentials)
            SyrirenUtils.httpPostSync(url, mapOf("rpcparams" to "{}"))
        }

        // stopSelf runs right away; the delete request continues on serviceScope, which onDestroy
        // does not cancel.
        stopSelf()
    }

    /**
     * Shows an error notification with the given [errorTitle], [errorText],
     * and [id]. Pressing the notification launches the system setting specified
     * by [intentAction] (e.g. GPS or WiFi settings).
     */
    private fun showErrorNotification(
        context: Context,
        errorTitle: String,
        errorText: String,
        id: Int,
        intentAction: String
    ) {
        val openSettingsIntent = Intent(intentAction).apply {
            // CLEAR_TASK starts the settings screen in a fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val openSettingsPendingIntent = PendingIntent.getActivity(
            context, 0, openSettingsIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Delete intent so the service knows the notification was swiped away
        val dismissIntent = Intent(this, LocationService::class.java).apply {
            action = DISMISS_ACTION
            // The id tells onStartCommand which warning flag to reset when it is swiped away.
            putExtra("id", id)
        }
        val dismissPendingIntent = PendingIntent.getService(
            this, id, dismissIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, GPS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_status_black_white)
            .setContentTitle(errorTitle)
            .setContentText(errorText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openSettingsPendingIntent)
            .setDeleteIntent(dismissPendingIntent)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(context)
        // Without POST_NOTIFICATIONS the warning is skipped, while the caller's shown flag stays
        // true.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        notificationManager.notify(id, builder.build())
    }

    /**
     * Handles start commands — both the initial "begin sharing" launch and
     * internal action intents (cancel / dismiss notification).
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Cancel action triggered by the user in the foreground notification
        if (intent?.action == CANCEL_ACTION) {
            cancelSharing()
            return START_NOT_STICKY
        }

        // Dismiss the specific error notification the user swiped away;
        // the foreground notification is shown again
        if (intent?.action == DISMISS_ACTION) {
            // A warning swiped after sharing ended finds no running service to update.
            if (!isRunning) {
                stopSelf()
                return START_NOT_STICKY
            }
            // An intent without an id, as from the status notification, falls into else and
            // re-posts the foreground notification.
            when(intent?.getIntExtra("id", 0) ?: 0){
                NO_GPS_NOTIFICATION_ID -> isGPSNotificationShown = false
                NO_INTERNET_NOTIFICATION_ID -> isNetworkNotificationShown = false
                else -> {
                    startForeground(1,createNotification())
                }
            }

            // START_STICKY keeps the service alive after handling a dismiss.
            return START_STICKY
        }

        // Prevent duplicate initialisation if the service is already running
        if(isRunning) {
            // A repeat start command does not create a second receiver or second update request.
            return START_STICKY
        }

        createNotificationChannel(this)
        prefs = getSharedPreferences("location", Context.MODE_PRIVATE)
        client = LocationServices.getFusedLocationProviderClient(this)
        // Sets the companion user before createNotification reads it.
        LocationService.user = prefs.getString("user", "") ?: ""
        token = prefs.getString("token", "") ?: ""

        val credentialsNew = PersistenceProvider.inst.getGlobalDataKey("login", "lastUser")

        // Throws if no last user is stored; the service then fails before startForeground.
        credentials = credentialsNew!!
        // Foreground is entered before the URL check, so even a start without a URL posts the
        // notification briefly.
        startForeground(1,createNotification())

        // Extract the update interval and server URL from the intent extras
        val interval = intent?.getLongExtra("interval",5 * 1000L) ?: (5 * 1000L)

        // Start location updates if a valid URL was provided
        val urlNew = intent?.getStringExtra("url")

        if(!urlNew.isNullOrEmpty()){
            isRunning = true
            val user = LocationService.user.split("#")[0]
            // The URL is built once per start and reused for every upload.
            url = SyrirenUtils.buildUrl(urlNew, user, credentials)

            // React to GPS on/off events
            receiver.setOnStatusChanged { isGPSOn ->
                if (isGPSOn) {
                    // Resumes updates with the same interval the service started with.
                    startUpdates(interval)

                    // GPS back on — dismiss the "GPS off" notification
                    val notificationManagerCompat = NotificationManagerCompat.from(this)
                    if (isGPSNotificationShown) {
                        notificationManagerCompat.cancel(NO_GPS_NOTIFICATION_ID)
                    }
                    isGPSNotificationShown = false
                } else {
                    // Updates pause while GPS is off and resume when the receiver reports it on.
                    client.removeLocationUpdates(callback)

                    isGPSNotificationShown = true

                    // GPS off — prompt the user to re-enable it
                    showErrorNotification(this,
                        getString(R.string.location_turned_off),
                        getString(R.string.please_turn_it_on_to_continue_sharing_your_location),
                        NO_GPS_NOTIFICATION_ID ,
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    )
                }
            }

            // Register for changes on the system receiver
            val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
                // Both broadcasts are handled because provider-change notices may arrive under
                // either action.
                addAction(Intent.ACTION_PROVIDER_CHANGED)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+ requires an explicit export flag; NOT_EXPORTED limits delivery to system
                // and own-app broadcasts.
                registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
            } else{
                registerReceiver(receiver, filter)
            }

            isReceiverRegistered = true

            startUpdates(interval)
            return START_STICKY
        }
        else{
            // Without a URL there is nothing to upload, so the service stops and is not restarted.
            stopSelf()
            return START_NOT_STICKY
        }
    }

    /** Cleans up location updates, receivers, shared prefs and credentials. */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false

        // Replaces the credentials with an empty object so no stale login outlives the session.
        credentials = JSONObject()

        // Clear all temporary shared preferences
        if (::prefs.isInitialized) prefs.edit{
            // Removing these keys means a restart without fresh extras or prefs shares nothing.
            remove("interval")
            remove("url")
            remove("user")
            remove("token")
        }

        if (::client.isInitialized) client.removeLocationUpdates(callback)

        try {
            // Throws IllegalArgumentException if the URL path never registered the receiver.
            unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // Receiver not registered — safe to ignore
        }
        finally {
            isReceiverRegistered = false
        }

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Companion fields outlive the instance, so isRunning guards duplicate starts across start
     * commands.
     */
    companion object {
        /** Whether the service is currently active — prevents duplicate starts. */
        var isRunning = false

        /** Current user identifier, read from prefs. */
        lateinit var user : String

        /** Syriren credentials for the current session. */
        lateinit var credentials : JSONObject
    }
}
