/*
 * Reports whether the GPS provider is enabled to one listener: each received broadcast reads the
 * state afresh from LocationManager and passes it on, and broadcasts arriving before a listener is
 * set are dropped.
 */
package org.syriren.app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

/**
 * Tells, on each providers-changed broadcast, whether the GPS provider is on.
 */
class LocationStatusReceiver : BroadcastReceiver() {
    private var onStatusChanged: ((Boolean) -> Unit)? = null

    /**
     * A later call replaces the earlier listener.
     */
    fun setOnStatusChanged(listener: (isGPSOn: Boolean) -> Unit) {
        onStatusChanged = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        onStatusChanged?.invoke(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    }
}
