/*
 * Keeps the one logged-in user for the app in memory and in a JSON file in the app's files
 * directory, reloading it when the provider is built. A login posts form data to a host built from
 * the syriren label. It reads the XML reply by collecting every element's attributes and the last
 * text node. On "OK" it builds a LoggedInUser, saves it and fires "loginComplete". checkLogin runs
 * performLogin again with the stored values and session id, and fires "checkLoginFailed" on any
 * failure that is not offline. Failures come back as LoginResult.error strings rather than as
 * exceptions.
 */
package org.syriren.app.data

import android.util.Xml
import android.webkit.JavascriptInterface
import org.syriren.app.SyrirenApplication
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File

class LoginProvider : AbstractProvider() {
    companion object {
        /**
         * Shared instance read by loggedUser() and the other top-level functions; building it
         * loads any saved user.
         */
        var inst: LoginProvider = LoginProvider()
    }
    /**
     * Set only in this class: by loading from the file, by a successful login, or by logout.
     */
    var user: LoggedInUser? = null
        private set

    data class LoggedInUser(
            val userid: String,
            val syriren: String,
            val edumeno: String,
            val eduheslo: String,
            val name: String,
            val esid: String
    )

    /**
     * An empty error means success; the error strings used here are "offline", "Not logged" and
     * "Wrong username or password".
     */
    data class LoginResult(
            val user: LoggedInUser? = null,
            val error: String = ""
    )

    init {
        loadFromKeyStore()
    }

    fun loadFromKeyStore() {
        val f = File(SyrirenApplication.context?.filesDir, "user.ks")
        if (f.exists()) {
            // The whole object is rewritten by saveToKeyStore; a file with no "user" key, or one
            // that is not whole JSON, leaves user unchanged.
            var keyStore = try { JSONObject(f.readText()) } catch (e: JSONException) { JSONObject() }
            var userObj = keyStore.optJSONObject("user")
            if (userObj != null) {
                // get throws JSONException when any of the six keys is absent, and this method
                // does not catch it.
                user = LoggedInUser(
                        userObj.get("userid").toString(),
                        userObj.get("syriren").toString(),
                        userObj.get("edumeno").toString(),
                        userObj.get("eduheslo").toString(),
                        userObj.get("name").toString(),
                        userObj.get("esid").toString()
                )
            }
        }
    }

    fun saveToKeyStore() {
        // Starts empty, so a null user writes {}, which loadFromKeyStore reads as no saved user.
        var keyStore = JSONObject()
        if (user != null) {
            var userObj = JSONObject()
            userObj.put("userid", user?.userid)
            userObj.put("syriren", user?.syriren)
            userObj.put("edumeno", user?.edumeno)
            userObj.put("eduheslo", user?.eduheslo)
            userObj.put("name", user?.name)
            userObj.put("esid", user?.esid)
            keyStore.put("user", userObj)
        }
        val f = File(SyrirenApplication.context?.filesDir, "user.ks")
        f.writeText(keyStore.toString())
    }

    /**
     * The username goes as m and the password as h, with ajheslo fixed to 1.
     */
    suspend fun performLogin(username: String, password: String, syriren: String): LoginResult {
        var postData = mapOf(
                "m" to username,
                "h" to password,
                "ajheslo" to "1"
        )
        return performLogin(postData, syriren)
    }

    suspend fun performLogin(postData: Map<String, String>, syriren: String): LoginResult {

        // Only letters, digits and hyphens may form the subdomain, so "" or "a.b" is refused
        // before any request is made.
        if (!isHostLabel(syriren)) {
            return LoginResult(null, "Wrong username or password")
        }
        var url = "https://${syriren}.syriren.org/login/eauth"
        var result: String
        try {
            // Any exception from the request, not only a network one, is reported as "offline".
            result = SyrirenUtils.httpPost(url, postData)
        } catch (e: Exception) {
            return LoginResult(null, "offline")
        }

        try {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(result.reader())
            var eventType = parser.eventType
            // All start tags write into one map, so an attribute on a later element replaces one
            // with the same name from an earlier element.
            var userAttrs = HashMap<String, String?>()
            var authResult = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        var attrs = parser.attributeCount
                        for (i in 0 until attrs) {
                            userAttrs[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Each TEXT event overwrites the last one, so only the final text node is
                        // compared with "OK".
                        authResult = parser.text
                    }
                }
                eventType = parser.next()
            }
            if (authResult == "OK") {
                // alreadyLogged returns the current user as it is, without replacing or saving it.
                if (userAttrs["status"] == "alreadyLogged") {
                    return LoginResult(user)
                }
                // A missing value turns into the text "null"; typ "U" and id "42" give "U42".
                var userid = userAttrs["typ"].toString() + userAttrs["id"].toString()
                var userSyriren = userAttrs["syriren"] ?: ""
                var userEdumeno = userAttrs["edumeno"] ?: ""
                var userEduheslo = userAttrs["eduheslo"] ?: ""
                // The two parts are joined with no separator, and a missing part is written as
                // "null".
                var userName = userAttrs["meno"] + userAttrs["priezvisko"]
                var userEsid = userAttrs["session"] ?: ""

                user = LoggedInUser(userid, userSyriren, userEdumeno, userEduheslo, userName, userEsid)

                saveToKeyStore()
                triggerEvent("loginComplete", Event(""))
                return LoginResult(user)
            }
        } catch (e: Exception) {
        }
        // Reached on a parse exception or on any reply whose last text is not "OK".
        return LoginResult(null, "Wrong username or password")
    }

    suspend fun checkLogin(): LoginResult {
        var usr = loggedUser()
        if (usr == null) {
            triggerEvent("checkLoginFailed", Event("Check login failed"))
            return LoginResult(null, "Not logged")
        } else {
            // A user with any of these stored fields empty fails without sending a request.
            if (usr.syriren == "" || usr.edumeno == "" || usr.eduheslo == "") {
                triggerEvent("checkLoginFailed", Event("Check login failed"))
                return LoginResult(null, "Not logged")
            }
            var postData = mapOf(
                    "m" to usr.edumeno,
                    "h" to usr.eduheslo,
                    "ESID" to usr.esid,
                    "checklogin" to "1"
            )
            var result = performLogin(postData, usr.syriren)
            if (result.error != "") {
                // When offline, the user stays set and no event fires, so a missing network is not
                // treated as a failed login.
                if (result.error == "offline") {
                    return result
                }
                triggerEvent("checkLoginFailed", Event("Check login failed"))
            }
            // On success, performLogin has already replaced and saved the user, or has returned it
            // unchanged for alreadyLogged.
            return result
        }
    }

    /**
     * Callable from JavaScript in a WebView; saving after clearing writes {}, so the user is still
     * gone after a restart.
     */
    @JavascriptInterface
    fun logout() {
        user = null
        saveToKeyStore()
    }

    private fun isHostLabel(label: String): Boolean {
        return label.isNotEmpty() && label.all { Character.isLetterOrDigit(it) || it == '-' }
    }
}
