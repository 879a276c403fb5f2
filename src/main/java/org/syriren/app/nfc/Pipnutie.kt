/*
 * Builds its layout in code as two stacked text views with 48 px padding, then fills them once
 * from the starting intent: the "status" extra as given, and the name taken from the "userJson"
 * object.
 */
package org.syriren.app.nfc

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

/**
 * NFC status screen, started by SyrirenBroadcastReceiver for the org.syriren.SyrirenAPDUMessage
 * broadcast: shows the status and, when userJson carries one, the user's name.
 */
class Pipnutie : AppCompatActivity() {
    var statusText: TextView? = null
    var userText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        statusText = TextView(this).apply { textSize = 32f }
        userText = TextView(this).apply { textSize = 20f }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(statusText)
            addView(userText)
        })

        // A missing extra shows as empty text.
        statusText?.text = intent.getStringExtra("status") ?: ""
        val user = intent.getStringExtra("userJson")?.let { JSONObject(it) }
        // optString gives "" for an absent field and trim drops the stray space, so a user with
        // only lastname "B" shows "B".
        userText?.text = if (user == null) "" else
            (user.optString("firstname") + " " + user.optString("lastname")).trim()
    }
}
