/*
 * Collects a username, password and syriren value in a form, mirrors them into a mutable
 * LoginViewData, and enables the login button only while all three are non-empty. Pressing the
 * button shows the progress bar and passes the three values to LoginProvider in a background
 * coroutine. Back on the main thread, the result either shows its error text or opens MainActivity
 * and closes this screen. The view fields stay null until onCreate binds them, hence the safe
 * calls throughout.
 */
package org.syriren.app.ui.login

import air.org.edupage.R

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.syriren.app.data.LoginProvider
import org.syriren.app.ui.MainActivity

class LoginActivity : AppCompatActivity() {
    /**
     * Prefilled values are copied into the fields in onCreate, and each listener writes edits back
     * here, so the login call reads this object rather than the EditTexts.
     */
    val loginViewData = LoginViewData("user@school.example", "PASSWORD_PLACEHOLDER", "sampleschool")

    var username: EditText? = null
    var password: EditText? = null
    var syriren: EditText? = null
    var loginBtn: Button? = null
    var loading: ProgressBar? = null
    var errorText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        syriren = findViewById(R.id.syriren)
        loginBtn = findViewById(R.id.loginBtn)
        loading = findViewById(R.id.loading)
        errorText = findViewById(R.id.errorText)

        username?.setText(loginViewData.username)
        password?.setText(loginViewData.password)
        syriren?.setText(loginViewData.syriren)

        // The listeners are attached only after the initial setText calls, so the button state for
        // the prefilled values is set here explicitly.
        checkLoginViewData()

        username?.afterTextChanged {
            loginViewData.username = username?.text.toString()
            checkLoginViewData()
        }

        password?.afterTextChanged {
            loginViewData.password = password?.text.toString()
            checkLoginViewData()
        }

        syriren?.afterTextChanged {
            loginViewData.syriren = syriren?.text.toString()
            checkLoginViewData()
        }

        loginBtn?.setOnClickListener {
            loading?.visibility = View.VISIBLE
            errorText?.visibility = View.INVISIBLE
            // Runs the login off the main thread; the three values are read from loginViewData
            // when the coroutine starts, not when the button was pressed.
            GlobalScope.launch {
                val loginResult = LoginProvider.inst.performLogin(
                    loginViewData.username,
                    loginViewData.password,
                    loginViewData.syriren
                )

                // Views may only be changed on the main thread, so the result is applied there.
                withContext(Dispatchers.Main) {
                    loading?.visibility = View.GONE

                    // Any non-empty error counts as a failure; return@withContext skips the
                    // navigation below.
                    if (loginResult.error != "") {
                        errorText?.text = loginResult.error
                        errorText?.visibility = View.VISIBLE
                        return@withContext
                    }

                    val i = Intent(applicationContext, MainActivity::class.java)
                    startActivity(i)
                    // Removes the login screen, so going back from MainActivity does not return
                    // here.
                    finish()
                }
            }
        }
    }

    private fun checkLoginViewData() {
        // For example, username "a", password "" and syriren "x" give false, which disables the
        // button.
        loginBtn?.isEnabled = loginViewData.username != "" &&
                              loginViewData.password != "" &&
                              loginViewData.syriren != ""
    }

    data class LoginViewData(
        var username: String,
        var password: String,
        var syriren: String)
}
