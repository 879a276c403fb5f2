/*
 * Wraps TextWatcher so a caller passes one lambda that gets the field's whole text after every
 * change.
 */
package org.syriren.app.ui.login

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Runs [afterTextChanged] after each edit of the field.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null editable reaches the lambda as the text "null".
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
