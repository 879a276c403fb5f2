/*
 * Converts an Android Location into a JSON object holding its coordinates, accuracy, timestamp and
 * speed for the web page.
 */
package org.syriren.app.location

import android.location.Location

import org.json.JSONObject

fun locationToJson(location: Location): JSONObject {
    return JSONObject(
        mapOf(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy,
            "time" to location.time,
            "speed" to location.speed,
        )
    )
}
