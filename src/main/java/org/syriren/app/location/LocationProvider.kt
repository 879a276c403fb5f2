/*
 * Connects a web page's JavaScript to Android location services: permission checks, one-off fixes,
 * foreground tracking and a saved background tracking service. One-off fixes and foreground
 * updates come from the fused location client. They reach the page later as location_update events
 * through activity.dispatchEvent, while the JavaScript call itself returns only a status string.
 * Background settings are kept in the private "location" preferences, and the presence of the user
 * key marks a saved session, which onStart restarts and stopTracking clears. trackingMode records
 * which kind of tracking was last started and decides what stopTracking and onDestroy tear down.
 */
package org.syriren.app.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.syriren.app.ui.WebViewActivity
import org.json.JSONObject

class LocationProvider(private val activity: WebViewActivity) : DefaultLifecycleObserver {
    val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
    /**
     * Set by trackLocation, trackLocationBackground and onStart; stays None until one of them
     * runs.
     */
    var trackingMode = TrackingMode.None
    /**
     * Holds interval, url, user and token for background tracking; the user key doubles as the
     * sign that a background session exists.
     */
    val prefs = activity.getSharedPreferences("location", Context.MODE_PRIVATE)

    /**
     * Receives the foreground updates requested in trackLocation; a result may batch several
     * fixes, and only the last one is forwarded.
     */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            activity.dispatchEvent(
                "location_update", locationToJson(result.locations.last())
            )
        }

    }

    /**
     * Registering on construction is what makes the onStart and onDestroy hooks below fire for
     * this instance.
     */
    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // A saved user means background tracking was set up, so each activity start restarts the
        // service; startLocationService still returns silently if background permission is no
        // longer granted.
        if (prefs.contains("user")) {
            val interval = prefs.getLong("interval", 5000)
            val url = prefs.getString("url", "")
            val user = prefs.getString("user", "")

            trackingMode = TrackingMode.Background
            startLocationService(
                interval, url ?: "", user ?: ""
            )
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)

        // Only foreground updates are removed here; a background LocationService is not stopped
        // when the activity is destroyed.
        if (trackingMode == TrackingMode.Foreground) {
            client.removeLocationUpdates(callback)
        }
    }

    @JavascriptInterface
    fun hasPermission(): String {
        return hasPermissionInternal().toString()
    }

    fun hasPermissionInternal(): JSONObject {
        val response = JSONObject()
        response.put(
            "fine", ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
        response.put(
            "coarse", ActivityCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
        // background is reported true whenever fine or coarse is granted, and it is the flag that
        // startLocationService and trackLocationBackground check.
        response.put("background", response.getBoolean("fine") or response.getBoolean("coarse"))
        response.put("available", true)

        // enabled reflects whether the GPS provider is switched on, independent of permission;
        // e.g. fine granted with GPS off gives fine true and enabled false.
        val gpsAvailable =
            (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
                LocationManager.GPS_PROVIDER
            )

        response.put("enabled", gpsAvailable)

        return response
    }

    @JavascriptInterface
    fun requestPermission(permission: String) {
        // JavaScript interface calls arrive off the main thread, so the permission dialog is
        // launched on the UI thread; fine and coarse are requested together under request code
        // 1000.
        activity.runOnUiThread {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 1000
            )
        }
    }

    @JavascriptInterface
    fun getLocation(measure: Boolean, accuracy: String = "medium"): String {
        // Either fine or coarse is enough; with neither, an error JSON is returned at once and no
        // event is dispatched.
        if (!hasPermissionInternal().getBoolean("fine") && !hasPermissionInternal().getBoolean("coarse")) {
            return JSONObject(mapOf("status" to "error", "error" to "no_permission")).toString()
        }

        // measure false reads the cached last known fix, which is null when none exists yet and
        // then produces an error event instead of a location.
        if (!measure) {
            client.lastLocation.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    activity.dispatchEvent("location_update", locationToJson(task.result))
                } else {
                    activity.dispatchEvent(
                        "location_update",
                        JSONObject(mapOf("status" to "error", "error" to task.exception.toString()))
                    )
                }
            }
        } else {
            // Maps the accuracy word to a fused priority; any other value, such as "best", falls
            // back to balanced, the same as "medium".
            val priority = when (accuracy) {
                "high" -> Priority.PRIORITY_HIGH_ACCURACY
                "low" -> Priority.PRIORITY_LOW_POWER
                "medium" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
                else -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            }

            // Requests a fresh fix with no cancellation token; a failure or a null result is sent
            // as an error event carrying the exception text.
            client.getCurrentLocation(priority, null).addOnCompleteListener {
                if (it.isSuccessful && it.result != null) {
                    activity.dispatchEvent("location_update", locationToJson(it.result))
                } else {
                    activity.dispatchEvent(
                        "location_update",
                        JSONObject(mapOf("status" to "error", "error" to it.exception.toString()))
                    )
                }
            }
        }

        // Success only means the request was issued; the location or error arrives later as a
        // location_update event.
        return JSONObject(mapOf("status" to "success")).toString()
    }

    fun startLocationService(
        interval: Long,
        url: String,
        shareUser: String
    ) {
        // The activity must be at least STARTED and background permission granted; otherwise
        // nothing starts. A stopped activity thus starts nothing now, and a saved session is
        // retried on the next onStart.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            || !hasPermissionInternal().getBoolean("background")
        ) {
            return
        }

        Log.d("LocationService", "startLocationService: $interval $url $shareUser")

        // The service gets interval, url and user as extras; the token is kept only in
        // preferences.
        val intent = Intent(activity, LocationService::class.java)
        intent.putExtra("interval", interval)
        intent.putExtra("url", url)
        intent.putExtra("user", shareUser)

        // Starting a foreground service can throw if the system refuses the start; the error is
        // logged and swallowed, so the caller sees no failure.
        try {
            ContextCompat.startForegroundService(activity, intent)
        } catch (e: Exception) {
            Log.e("LocationService", "startLocationService: $e")
        }
    }

    @JavascriptInterface
    fun trackLocation(interval: Int): String {
        // Unlike getLocation, this error JSON has only an error key and no status.
        if (!hasPermissionInternal().getBoolean("fine") && !hasPermissionInternal().getBoolean("coarse")) {
            return JSONObject(mapOf("error" to "no_permission")).toString()
        }
        Log.d("LocationService", "trackLocation: started")
        trackingMode = TrackingMode.Foreground
        // Balanced priority with fine granularity, repeating every interval milliseconds; e.g.
        // 10000 asks for roughly one update every ten seconds, delivered to callback on the main
        // looper.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY, interval.toLong()
        ).setGranularity(Granularity.GRANULARITY_FINE).build()

        client.requestLocationUpdates(request, callback, Looper.getMainLooper())

        return JSONObject(mapOf("success" to true)).toString()
    }

    @JavascriptInterface
    fun trackLocationBackground(
        interval: Long,
        url: String,
        shareUser: String,
        token: String
    ) {
        if (!hasPermissionInternal().getBoolean("background")) {
            return
        }
        Log.d("Location", "trackLocationBackground: $interval $url $shareUser")

        // Settings are saved before the start attempt, so if startLocationService declines now,
        // the next onStart retries with them.
        prefs.edit {
            putLong("interval", interval)
            putString("url", url)
            putString("user", shareUser)
            putString("token", token)
        }
        trackingMode = TrackingMode.Background
        startLocationService(interval, url, shareUser)
    }

    @JavascriptInterface
    fun promptTurnOnLocation() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // NEW_TASK combined with CLEAR_TASK opens the location settings screen as a fresh task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun stopTracking() {
        // Background stops the service and clears every saved setting, so onStart no longer
        // restarts it; Foreground removes the callback's updates; None does nothing.
        when (trackingMode) {
            TrackingMode.Background -> {
                val intent = Intent(activity, LocationService::class.java)
                activity.stopService(intent)
                prefs.edit { clear() }
            }

            TrackingMode.Foreground -> {
                client.removeLocationUpdates(callback)
            }

            else -> {}
        }
    }

    @JavascriptInterface
    fun getBackgroundTracking(): String? {
        // Returns null when no session is saved; a missing interval reads as 5000 and missing
        // strings read as empty.
        if (!prefs.contains("user")) return null
        val response = JSONObject()
        response.put("user", prefs.getString("user", ""))
        response.put("interval", prefs.getLong("interval", 5000))
        response.put("url", prefs.getString("url", ""))
        response.put("token", prefs.getString("token", ""))
        return response.toString()
    }

    @JavascriptInterface
    fun showInMaps(location: String, label: String?) {
        // location must be a JSON string with numeric latitude and longitude, such as
        // locationToJson output; getDouble throws if either is missing.
        val params = JSONObject(location)
        val lat = params.getDouble("latitude")
        val long = params.getDouble("longitude")
        val safeName = URLEncoder.encode(label ?: "", StandardCharsets.UTF_8.toString())

        // e.g. latitude 1.5, longitude 2.5 and label "My Home" give
        // geo:1.5,2.5?q=1.5,2.5(My+Home), while a null label gives just geo:1.5,2.5.
        val uri = if (label == null) "geo:$lat,$long" else "geo:$lat,$long?q=$lat,$long($safeName)"
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri())
        activity.startActivity(intent)
    }
}
