package org.syriren.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback

import java.io.BufferedInputStream
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask

import org.syriren.app.SyrirenApplication
import org.syriren.app.data.CrashReporter
import org.syriren.app.data.SyrirenUtils
import org.syriren.app.data.PersistenceProvider
import org.syriren.app.watch.WatchMessaging
import org.json.JSONObject

import sk.sollaza.edupagemonitor.SyrirenNotificationsManager

class MainActivity : WebViewActivity() {
    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the application-wide reference already exists while the
        // base onCreate runs.
        SyrirenApplication.mainActivity=this
        super.onCreate(savedInstanceState)
        WatchMessaging(this) {
            for (watch in it){
                Log.d("WatchDiscovery", "onCreate: $watch")
            }
        }

        // Runs before lastUser is read, because the import clears lastUser.
        importOldStoredUsers()

        var syriren: String? = null
        var eduuserid: String? = null
        var childid: String? = null
        var messageType = ""
        var storedUser=PersistenceProvider.inst.getGlobalDataKey("login", "lastUser")

        if (intent.dataString!==null && intent.dataString!!.startsWith("http://{")){
            try{
                var j1=JSONObject(intent.dataString?.substring(7)!!)
                syriren=j1.optString("syriren")
                eduuserid=j1.optString("syriren_userid")
                childid=j1.optString("childid")
                messageType=if (j1.optString("type")=="fa2code") "fa2code" else "notif"
                // An extra of "x" turns "notif" into "notif::x".
                intent.extras?.getString("org.syriren.messageTypes")?.let { messageType+="::"+it }

                // optInt gives 0 when the key is missing or not numeric, so 0 means there is no
                // notification to cancel.
                val nid=j1.optInt("notification_id")
                if (nid!=0) {
                    SyrirenNotificationsManager.inst(applicationContext).CancelSingle(applicationContext, nid)
                }
            } catch (_: java.lang.Exception){
                // Malformed JSON clears the ids, so the last stored user is kept. messageType
                // keeps whatever was set before the failure.
                syriren=null
                eduuserid=null
            }
        }


        // Payment and app-login links pass the whole URI on as messageType.
        if (intent.dataString!==null && (intent.dataString!!.startsWith("syriren://payments"))) {
            messageType=intent.dataString.toString()
        }
        if (intent.dataString!==null && (intent.dataString!!.startsWith("syriren://applogin"))) {
            messageType=intent.dataString.toString()
        }

        // The user and child picked from the link become the last user, keyed as "syriren#userid".
        if (syriren!=null && eduuserid!=null && syriren!="" && eduuserid!="") {
            var storedUsers=PersistenceProvider.inst.getGlobalDataKey("login", "storedUsers");
            var userkey=syriren+"#"+eduuserid
            // An unknown key makes storedUser null. org.json's put with a null value then leaves
            // jf without lastUser, and the Login page opens.
            storedUser=storedUsers?.optJSONObject(userkey)
            var jf= JSONObject()
            if (childid!=null && childid!="" && storedUser!=null)
                storedUser.put("loggedChild", childid)
            jf.put("lastUser", storedUser)



            PersistenceProvider.inst.storeGlobalData("login", jf.toString())
        }

        var mainurluser = storedUser?.optString("syriren")
        if (mainurluser == null) mainurluser = ""
        if (storedUser != null) {
            // With a user, Main opens with that user's value and the message. Without one, Login
            // opens with the value from SyrirenUtils.
            loadUrl(
                "/app/Main",
                mainurluser,
                messageType
            )
        } else {
            loadUrl(
                "/app/Login",
                SyrirenUtils.getLoginSyriren()
            )
        }
    }

    /**
     * Handles intents while the activity is running and parses them as onCreate does. Login data
     * is stored only when the user is found. A page change is first offered to the running web app
     * instead of reloading at once.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        var storedUser=PersistenceProvider.inst.getGlobalDataKey("login", "lastUser")

        var messageType=""

        
        
        var syriren: String?=null
        var eduuserid: String?=null
        var childid: String?=null

        var crashReport="onNewIntent: " + intent.dataString
        // Every incoming data string is logged, including null.
        CrashReporter.log(crashReport)

        if (intent.dataString!==null && intent.dataString!!.startsWith("http://{")){
            try{
                var j1=JSONObject(intent.dataString?.substring(7)!!)
                syriren=j1.optString("syriren")
                eduuserid=j1.optString("syriren_userid")
                childid=j1.optString("childid")
                messageType=if (j1.optString("type")=="fa2code") "fa2code" else "notif"
                intent.extras?.getString("org.syriren.messageTypes")?.let { messageType+="::"+it }
                val nid=j1.optInt("notification_id")
                if (nid!=0) {
                    SyrirenNotificationsManager.inst(applicationContext).CancelSingle(applicationContext, nid)
                }
            } catch (e: Exception){
                syriren=null
                eduuserid=null
            }
        }


        if (intent.dataString!==null && (intent.dataString!!.startsWith("syriren://payments"))) {
            messageType=intent.dataString.toString()
        }
        if (intent.dataString!==null && (intent.dataString!!.startsWith("syriren://applogin"))) {
            messageType=intent.dataString.toString()
        }

        if (syriren!=null && eduuserid!=null && syriren!="" && eduuserid!="") {
            var storedUsers = PersistenceProvider.inst.getGlobalDataKey("login", "storedUsers");
            var userkey = syriren + "#" + eduuserid
            storedUser = storedUsers?.optJSONObject(userkey)
            var jf = JSONObject()
            if (childid != null && childid != "") {
                storedUser?.put("loggedChild", childid)
            }
            jf.put("lastUser", storedUser)

            // Unlike onCreate, nothing is written when the user key is unknown.
            storedUser?.let {
                crashReport = "onNewIntent storeuser: $userkey, childid: $childid"
                CrashReporter.log(crashReport)
                PersistenceProvider.inst.storeGlobalData("login", jf.toString())
            }
        }


        // With no message or no user, the current page is left untouched.
        if (messageType!=""&&storedUser!=null){ 
            var mainurluser = storedUser.optString("syriren")
            if (mainurluser==null) mainurluser=""

            var url = SyrirenUtils.buildUrl("/app/Main", mainurluser ?: "")
            // Appends sparams with "&" when the URL already has a query, otherwise with "?". For
            // example, messageType "notif" gives "<url>?sparams=notif". The result goes only to
            // the log and the script call.
            val jsparams = url + (if (url.indexOf("?") >= 0) "&" else "?") + "sparams=" + Uri.encode(messageType)
            val myTask = object : TimerTask() {
                override fun run() {
                    // Timer tasks run on the timer's own thread, so loadUrl is posted to the UI
                    // thread.
                    runOnUiThread {
                        CrashReporter.log("onNewIntent reloadPage")
                        loadUrl("/app/Main", mainurluser, messageType)
                    }
                }
            }
            // A non-daemon timer fires once after 2000 ms.
            val myTimer = Timer("reloadPage", false)
            myTimer.schedule(myTask, 2000)


            // Reload the page after 2 seconds unless the web app answers the intent first
            crashReport = "onNewIntent SyrirenApp.onNewIntent('$jsparams')"
            CrashReporter.log(crashReport)

            // Any script reply cancels the reload, even null when window.SyrirenApp is missing;
            // the reload runs only if no reply comes in time.
            webView?.evaluateJavascript("(window.SyrirenApp ? window.SyrirenApp.onNewIntent(" + JSONObject.quote(jsparams) + ") : null)", ValueCallback { response ->
                myTask.cancel()
                // Cancelling the timer also ends its thread. A reply that comes after 2 s arrives
                // when the reload has already run.
                myTimer.cancel()
            })


        }
    }

    /**
     * Converts the old "local_store" file into the new storedUsers layout. The flag file's text is
     * compared as a string, so "v0004" is below "v0005" and triggers a fresh import.
     */
    fun importOldStoredUsers() {
        var fIn = filesDir.resolve("local_store")
        var flag = filesDir.resolve("local_store_imported")
        if (!fIn.exists()) return
        if (flag.exists() && flag.readText() >= "v0005")
            return

        var inputStream:BufferedInputStream?=null
        CrashReporter.log("importOldStoredUsers")
        try {
            inputStream = BufferedInputStream(fIn.inputStream())
            val bytes = inputStream.readBytes()
            // The return value is not used, and bytes is converted as it stands after the call.
            SyrirenUtils.simpleDecode(bytes)
            val s = bytes.toString(Charset.defaultCharset())
            inputStream.close()

            val jo = JSONObject(s)
            // usersData is a JSON string nested inside the outer object and is parsed a second
            // time. A missing value gives "", which throws and ends up in the catch.
            val usersData = JSONObject(jo.optString("usersData"))
            val storedUsers = usersData.optJSONObject("storedUsers")

            val users = JSONObject()

            if (storedUsers != null) {
                for (k in storedUsers.keys()) {
                    val o = storedUsers.optJSONObject(k)
                    if (o != null) {
                        var syriren = o.optString("syriren")
                        var eduuserid = o.optString("loggedSyrirenUserid")

                        // Each old entry is copied to the new field names that the rest of the
                        // login data uses.
                        val userdata = JSONObject()
                        userdata.put("userid", eduuserid)
                        userdata.put("typ", o.optString("loggedSyrirenTyp"))
                        userdata.put("syriren", syriren)
                        userdata.put("edumeno", o.optString("loggedSyrirenMeno"))
                        userdata.put("eduheslo", o.optString("loggedSyrirenHeslo"))
                        userdata.put("firstname", o.optString("loggedUserMeno"))
                        userdata.put("lastname", o.optString("loggedUserPriezvisko"))
                        userdata.put("portal_userid", o.optString("loggedPortalUserid"))

                        val appData = JSONObject()
                        appData.put("loggedUser", eduuserid)
                        // The display name is the first and last name joined by one space.
                        appData.put("loggedUserName", o.optString("loggedUserMeno")+" "+o.optString("loggedUserPriezvisko"))
                        appData.put("syriren", syriren)

                        if (o.has("loggedSyrirenDeti")){
                            var children = o.optJSONArray("loggedSyrirenDeti")
                            if (children!=null){
                                var cc=JSONObject()
                                // optJSONObject returns null for an index with no object, so such
                                // entries are skipped. Each child is keyed by its StudentID.
                                for (id in 0..children.length()) {
                                    var child = children.optJSONObject(id)
                                    if (child != null) {
                                        var studentid = child.optString("StudentID")
                                        var cdata = JSONObject()
                                        cdata.put("studentid", studentid)
                                        cdata.put("firstname", child.opt("p_meno"))
                                        cdata.put("lastname", child.opt("p_priezvisko"))
                                        cdata.put("classid", child.opt("TriedaID"))
                                        cc.put(studentid, cdata)
                                    }
                                }
                                appData.put("children", cc)
                            }
                        }

                        userdata.put("appdata", appData)

                        // Same "syriren#userid" key that intent handling uses to look users up.
                        users.put(syriren+"#"+eduuserid, userdata)
                    }
                }

                val jo = JSONObject()
                jo.put("storedUsers", users)
                // After the import, lastUser is cleared, so the next launch without a link intent
                // opens Login.
                PersistenceProvider.inst.storeGlobalDataObj("login", jo)
                PersistenceProvider.inst.clearGlobalData("login", "lastUser")
                // The flag is written only after storing succeeds and only when storedUsers
                // existed. Otherwise the import runs again on the next launch.
                flag.writeText("v0005")
            }
        
            
        } catch (e:Exception) {
            // Errors are logged rather than rethrown, so onCreate goes on with whatever login data
            // already exists.
            CrashReporter.log("importOldStoredUsers ERROR "+e?.message, "error")
            Log.d("a", "ERROR: "+e?.message)
        } finally {
            // Closes the stream when an exception skipped the close that follows reading.
            inputStream?.close()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while it still points here, so a newer MainActivity that registered itself
        // keeps its reference.
        if (SyrirenApplication.mainActivity==this) SyrirenApplication.mainActivity=null
    }
}
