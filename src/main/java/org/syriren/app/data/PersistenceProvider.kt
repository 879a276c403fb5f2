/*
 * Provides a SQLite cache for JavaScript running in a WebView, exposed through
 * @JavascriptInterface methods. Rows are keyed by (tableid, key) and live in two places: a
 * per-user table chosen by initialize, and a shared globaldata table. Most entry points call init
 * or initialize first, so the database is open and the current table exists before any query runs.
 * Because db, tableName and createdTableNames are shared mutable state, a call with a different
 * syriren/userid switches the table that later calls use. Data crosses the bridge as JSON strings.
 * replaceDataFile and replaceAssets overwrite stored files and then end the process, and
 * getDeviceKey resolves and caches a device key.
 */
package org.syriren.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import kotlinx.coroutines.Dispatchers
import org.syriren.app.SyrirenApplication
import org.syriren.app.ui.WebViewActivity
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipFile

class PersistenceProvider {
    var dbhelper: DbHelper? = null
    var db: SQLiteDatabase? = null
    /**
     * Cached result of getDeviceKey; stays null until its first call and is non-null afterwards.
     */
    var m_deviceKey: String? = null
    /**
     * Table used by every per-user query; initialize overwrites it, and it is "cache_na" when no
     * syriren/userid was given.
     */
    var tableName: String = "cache_na"
    var initedForTableName: String = ""

    /**
     * Records which tables have had CREATE TABLE issued in this process, so init runs it once per
     * name; clearAllUserData resets it after dropping tables.
     */
    var createdTableNames = HashMap<String?, Boolean?>()

    /**
     * Per table, the epoch-millisecond time of the last purge in invalidateTableKeys; it is held
     * only in memory, so after a restart the first call purges again.
     */
    var clearedTableNames = HashMap<String?, Long?>()

    /**
     * The schema is created by init rather than onCreate, so the version hooks have nothing to do.
     */
    class DbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        companion object {
            // If you change the database schema, you must increment the database version.
            const val DATABASE_VERSION = 1
            const val DATABASE_NAME = "datacache.db"
        }

        override fun onCreate(db: SQLiteDatabase) {
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }



    /**
     * Opens the database only when db is null and the application context exists. If the context
     * is null, db stays null and every later db?. call does nothing.
     */
    fun init() {
        if (this.db==null && SyrirenApplication.context!=null) {
            dbhelper = DbHelper(SyrirenApplication.context!!)
            val db=dbhelper!!.writableDatabase
            this.db = db
            db?.rawQuery("PRAGMA synchronous = OFF", null)?.close()
            db?.rawQuery("PRAGMA journal_mode = MEMORY", null)?.close()
            db?.enableWriteAheadLogging()
            db?.execSQL("CREATE TABLE IF NOT EXISTS globaldata (tableid varchar(50) NOT NULL,key varchar(50) NOT NULL,data longtext NULL,timestamp TEXT DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY (tableid, key))")
        }

        // This check runs even when the database was already open, so a table newly selected
        // through initialize is created on its first use.
        if (this.createdTableNames.get(this.tableName)==null) {
            val sql="CREATE TABLE IF NOT EXISTS "+this.tableName+" (tableid varchar(50) NOT NULL,key varchar(50) NOT NULL,data longtext NULL,timestamp TEXT DEFAULT CURRENT_TIMESTAMP,lastread TEXT DEFAULT CURRENT_TIMESTAMP,lastsync TEXT DEFAULT CURRENT_TIMESTAMP,validity int(11) DEFAULT 0,removeafter TEXT NULL,PRIMARY KEY (tableid, key))"
            db?.execSQL(sql)
            this.createdTableNames.put(this.tableName,true)
        }
    }

    @JavascriptInterface
    fun initialize(syriren: String, userid: String) {
        // Only non-empty syriren and userid select a user table. Example: syriren "a-b" and userid
        // "4.2" give "cache_a_b_4.2", which sanitising turns into "cache_a_b_4_2".
        if (syriren!="" && userid!="") {
            tableName = "cache_" + syriren.replace("-", "_") + "_" + userid.replace("-", "_")
            // the table name is concatenated into SQL, so keep it a plain identifier
            tableName = tableName.replace(Regex("[^A-Za-z0-9_]"), "_")
        } else {
             tableName = "cache_na"
        }
        init()
    }

    @JavascriptInterface
    fun clearAllUserData() {
        // Drops every table whose name starts with "cache", including cache_na and all per-user
        // tables but not globaldata.
        val res = db?.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'cache%'",null)
        if (res!=null) while (res.moveToNext()) {
            val tableName = res.getString(0)
            db?.execSQL("DROP TABLE IF EXISTS $tableName")
        }
        res?.close()
        // Reset so init recreates tables; tableName itself is kept, so the next init call
        // recreates the same table empty.
        createdTableNames = HashMap<String?, Boolean?>()
        // clear assets
        WebViewActivity.SyrirenWebViewClient.clearAssetsSyriren()
        val assetDir: File? = File(SyrirenApplication.mainActivity?.filesDir, "assets")
        if (assetDir?.exists() == true)
            assetDir.deleteRecursively()
    }

    @JavascriptInterface
    fun storeData(tableid: String, keyDataJson: String, syriren: String, userid: String) {
        Dispatchers.IO
        // Only syriren is tested here; an empty userid still goes through initialize, which then
        // falls back to "cache_na".
        if (syriren!="") {
            initialize(syriren, userid)
        } else {
            init()
        }
        var keyData: JSONObject?
        try {
            keyData = JSONObject(keyDataJson)
        } catch (e: Exception) {
            Log.d("persistance", "json error")
            keyData = null
        }
        if (keyData != null) {
            db?.beginTransaction()

            val dbFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            try {
                // Each value must be an object with data, an integer validity and lastsync. If any
                // field is missing, an exception skips setTransactionSuccessful, so no row from
                // this call is kept and the exception propagates. Example input:
                // {"k1":{"data":{"a":1},"validity":1,"lastsync":"s"}}.
                for (key in keyData.keys()) {
                    val replaceValues = ContentValues()
                    val data = keyData.get(key) as JSONObject
                    replaceValues.put("tableid", tableid)
                    replaceValues.put("key", key)
                    // data is stored as the string form of the value, so getData returns nested
                    // objects as JSON text.
                    replaceValues.put("data", data.get("data").toString())
                    replaceValues.put("validity",data.getInt("validity"))
                    replaceValues.put("lastsync",data.getString("lastsync"))
                    replaceValues.put("timestamp", dbFormat.format(Date()))
                    // replace is INSERT OR REPLACE on the (tableid, key) primary key, so an
                    // existing row is replaced whole and columns not given here (lastread,
                    // removeafter) return to their defaults.
                    db?.replace(tableName, null, replaceValues)
                }

                db?.setTransactionSuccessful()
            } finally {
                db?.endTransaction()
            }
        }
    }


    @JavascriptInterface
    fun storeData(tableid: String, keyDataJson: String) {
        return storeData(tableid,keyDataJson,"","")
    }

    @JavascriptInterface
    fun clearData(tableid: String, key: String, syriren: String, userid: String, maxSync: String) {
        Dispatchers.IO
        if (syriren!="") {
            initialize(syriren, userid)
        } else {
            init()
        }

        db?.beginTransaction()

        if (maxSync!="") {
            // key is a LIKE pattern, so % and _ can match many keys. lastsync is compared as text,
            // so maxSync must use the same format as the stored values for the ordering to hold.
            db?.execSQL("DELETE  FROM $tableName WHERE tableid=? and key like ? and lastsync<=?", arrayOf(tableid, key, maxSync))
        } else {
            db?.execSQL("DELETE  FROM $tableName WHERE tableid=? and key like ?", arrayOf(tableid, key))
        }

        db?.setTransactionSuccessful()
        db?.endTransaction()

    }
    @JavascriptInterface
    fun clearOlderKeys(tableid: String, keys: String, syriren: String, userid: String) {
        if (syriren!="") {
            initialize(syriren, userid)
        } else {
            init()
        }

        db?.beginTransaction()

        // Deleting key<k for each listed k removes every row of tableid whose key sorts below the
        // largest listed key. An empty keys string gives one empty key, which matches nothing.
        for (key in keys.split("|")) {
            db?.execSQL("DELETE  FROM $tableName WHERE tableid=? and key<?", arrayOf(tableid, key))
        }
        db?.setTransactionSuccessful()
        db?.endTransaction()
    }

    @JavascriptInterface
    fun getData(tableid: String, key: String,syriren: String = "",userid: String = ""): String {
        if (syriren!="") {
            initialize(syriren, userid)
        } else {
            init()
        }
        // Returns "" when there is no database, "{}" when nothing matches, and "error:" plus the
        // message when reading the cursor fails.
        val res=db?.rawQuery("SELECT key, data, validity, lastsync  FROM $tableName WHERE tableid=? and key like ?", arrayOf(tableid, key)) ?: return ""
        val result = JSONObject()
        try {
            while (res.moveToNext()) {
                val key = res.getString(0)
                val data = JSONObject()
                data.put("data",res.getString(1))
                data.put("validity",res.getInt(2))
                data.put("lastsync",res.getString(3))
                // The result is keyed by each row's real key, so a wildcard pattern returns every
                // matching row; the primary key rules out duplicates within one tableid.
                result.put(key,data)
            }
        } catch (e: Exception) {
            return "error:"+e.message
        } finally {
            res.close()
        }
        return result.toString()
    }
    @JavascriptInterface
    fun getData(tableid: String, key: String): String {
        return getData(tableid,key,"","")
    }
    @JavascriptInterface
    fun invalidateTableKeys(tableid: String, keys: String,syriren: String = "",userid: String = "",minValidStamp: String="") {
        Dispatchers.IO
        if (syriren!="") {
            initialize(syriren, userid)
        } else {
            init()
        }

        // purge rows not synced within 151 days, at most once a day per table
        val lastCleared = clearedTableNames.get(tableName)
        // A minValidStamp of "x" skips purging entirely. Otherwise the purge runs when this table
        // was never purged or was last purged more than 86,400,000 ms (one day) ago.
        if (minValidStamp!="x" && (lastCleared == null || lastCleared < Date().time - 1000*60*60*24)) {
            val dbFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val minValidDate = Date()
            // 151 days is 13,046,400,000 ms, which is beyond Int range; the 1000L literal keeps
            // the product in Long.
            minValidDate.time -= 1000L * 60 * 60 * 24 * 151
            var minValid = minValidStamp
            // A caller-supplied stamp replaces the 151-day cutoff. Either way, the delete covers
            // every tableid in the current table.
            if (minValidStamp=="") {
                minValid = dbFormat.format(minValidDate)
            }
            db?.beginTransaction()
            db?.execSQL(
                "DELETE  FROM $tableName WHERE lastsync<=?",
                arrayOf(minValid)
            )
            db?.setTransactionSuccessful()
            db?.endTransaction()
            Log.d("syriren", "clearing tables "+minValid)
            clearedTableNames.put(tableName,Date().time)
        }

        db?.beginTransaction()
        // Invalidation only sets validity to 0 on rows matching each LIKE pattern; the rows
        // themselves are kept.
        for (key in keys.split("|")) {
            val sql = "UPDATE $tableName SET validity=0 WHERE tableid=? and key like ?"
            db?.execSQL(sql, arrayOf(tableid, key))
        }
        db?.setTransactionSuccessful()
        db?.endTransaction()
    }
    /**
     * Explicit overloads give JavaScript callers the shorter signatures, since Kotlin default
     * arguments are not visible through the Java-level methods the bridge calls.
     */
    @JavascriptInterface
    fun invalidateTableKeys(tableid: String, keys: String,syriren: String = "",userid: String = "") {
        invalidateTableKeys(tableid,keys,syriren,userid,"")
    }

    @JavascriptInterface
    fun invalidateTableKeys(tableid: String, keys: String) {
        invalidateTableKeys(tableid,keys,"","","")
    }


    @JavascriptInterface
    fun storeGlobalData(tableid: String, keyDataJson: String) {
        init()
        // Invalid JSON is ignored silently and nothing is stored.
        var keyData: JSONObject? = null
        try {
            keyData = JSONObject(keyDataJson)
        } catch(e: Exception) {
        }
        if (keyData==null) {
            return
        }
        return this.storeGlobalDataObj(tableid,keyData)
    }

    fun storeGlobalDataObj(tableid: String, json: JSONObject) {
        Dispatchers.IO
        init()
        val dbFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        db?.beginTransaction()
        try {
            for (key in json.keys()) {
                val replaceValues = ContentValues()
                // Each value must be a JSONObject; otherwise the cast throws and the transaction
                // is ended without being marked successful, so none of the keys are kept.
                val data = json.get(key) as JSONObject
                replaceValues.put("tableid", tableid)
                replaceValues.put("key", key)
                replaceValues.put("data",data?.toString())
                replaceValues.put("timestamp", dbFormat.format(Date()))
                db?.replace("globaldata", null, replaceValues)
            }
            db?.setTransactionSuccessful()
        } finally {
            db?.endTransaction()
        }
    }

    /**
     * key acts as a LIKE pattern in the query but as a literal name in the lookup, so a pattern
     * containing wildcards returns null unless some row's key equals it exactly.
     */
    fun getGlobalDataKey(tableid: String, key: String): JSONObject? {
        val obj = getGlobalDataRow(tableid,key)
        val res = obj.optJSONObject(key) ?: return null
        return res.optJSONObject("data")
    }

    fun getGlobalDataRow(tableid: String, key: String): JSONObject {
        init()
        val res = db?.rawQuery("SELECT `key`, data, timestamp  FROM globaldata WHERE tableid=? and `key` like ?", arrayOf(tableid, key))
        val result = JSONObject()
        while (res?.moveToNext()==true) {
            val key = res.getString(0)
            val data = JSONObject()
            // Data that does not parse as a JSON object becomes null; org.json's put with null
            // removes the entry, so "data" is absent for that row.
            data.put("data", (try {JSONObject(res.getString(1))} catch (e: Exception) {null}))
            data.put("timestamp", res.getString(2))
            result.put(key,data)
        }
        res?.close()
        return result
    }


    @JavascriptInterface
    fun clearGlobalData(tableid: String, key: String) {
        Dispatchers.IO
        init()
        db?.beginTransaction()
        db?.execSQL("DELETE  FROM globaldata WHERE tableid=? and `key` like ?", arrayOf(tableid,key))
        db?.setTransactionSuccessful();
        db?.endTransaction();
    }

    /**
     * Writes a single row directly from a JSONObject; JavaScript code reaches this path only
     * through getDeviceKey.
     */
    fun storeGlobalDataKey(tableid: String, key: String, item: JSONObject) {
        init()
        val dbFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        db?.beginTransaction()
        val replaceValues = ContentValues()
        replaceValues.put("tableid", tableid)
        replaceValues.put("key", key)
        replaceValues.put("data", item.toString())
        replaceValues.put("timestamp", dbFormat.format(Date()))
        db?.replace("globaldata", null, replaceValues)
        db?.setTransactionSuccessful()
        db?.endTransaction()
    }

    @JavascriptInterface
    fun getGlobalData(tableid: String, key: String): String {
        // Returns the same {key:{data,timestamp}} shape as getGlobalDataRow, serialised for
        // JavaScript.
        val obj = getGlobalDataRow(tableid,key)
        return obj.toString()
    }

    @JavascriptInterface
    fun replaceDataFile(content: String) {
        val context = SyrirenApplication.context
        // Base64.decode throws on malformed input before anything is written.
        val decodedBytes = Base64.decode(content, Base64.DEFAULT)
        db?.disableWriteAheadLogging()
        // The file is overwritten in place while the connection stays open; the process then
        // exits, so the next start opens the new contents.
        context?.getDatabasePath("datacache.db")?.writeBytes(decodedBytes)
        // Exit app
        SyrirenApplication.mainActivity?.runOnUiThread(java.lang.Runnable {
            SyrirenApplication.mainActivity?.finishAffinity()
            System.exit(0)
        })
    }
    @JavascriptInterface
    fun replaceAssets(content: String) {
        val context = SyrirenApplication.context
        val decodedBytes = Base64.decode(content, Base64.DEFAULT)
        // The archive is written to a temporary file because ZipFile and unpackZip read from a
        // path.
        val zipfile = File.createTempFile("assets", ".zip")
        zipfile?.writeBytes(decodedBytes)

        // Clear current assets
        WebViewActivity.SyrirenWebViewClient.clearAssetsSyriren()
        val assetDir: File? = File(SyrirenApplication.mainActivity?.filesDir, "assets")
        if (assetDir?.exists() == true)
            assetDir.deleteRecursively()

        // Unpack assets
        val filesPath: String? = SyrirenApplication.mainActivity?.filesDir?.absolutePath
        if (filesPath!=null) {
            db?.disableWriteAheadLogging()
            db?.close()
            // The archive is unpacked only if every entry resolves inside filesDir. If any entry
            // does not, the old assets are still deleted and the process still exits.
            if (zipEntriesStayInside(zipfile, filesPath)) {
                SyrirenUtils.unpackZip(filesPath, zipfile.absolutePath)
            }
            val filename: File? = context?.getDatabasePath("datacache.db")
            val dbtoimportfile: File = File(filesPath, "datacache.db")
            // A datacache.db at the root of the unpacked archive replaces the live database file;
            // the connection was closed above, before the copy.
            if (dbtoimportfile.exists() && filename!=null && filename.absolutePath!=dbtoimportfile.absolutePath) {
                dbtoimportfile.copyTo(filename, true)
                dbtoimportfile.delete()
            }
        }
        zipfile.delete()
        // Exit app
        SyrirenApplication.mainActivity?.runOnUiThread(java.lang.Runnable {
            SyrirenApplication.mainActivity?.finishAffinity()
            System.exit(0)
        })
    }

    private fun zipEntriesStayInside(zipfile: File, baseDir: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            ZipFile(zipfile).use { zip ->
                for (entry in zip.entries()) {
                    val target = File(base, entry.name).canonicalFile
                    // Example: with base /x/files, entry "../y" resolves to /x/y and is rejected.
                    // Adding the separator stops a sibling such as /x/files2 from passing the
                    // prefix test. Any error opening the archive also yields false.
                    if (target != base && !target.path.startsWith(base.path + File.separator)) return false
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun getOldSettingsFile(): String {
        val context = SyrirenApplication.context
        // Returns the file named local_store, Base64-encoded, or "" when it is missing.
        val oldFile = context?.filesDir?.resolve("local_store")
        if (oldFile==null) return ""
        if (!oldFile.exists()) return ""
        return Base64.encodeToString(oldFile.readBytes(), Base64.DEFAULT)
    }

    @JavascriptInterface
    fun getDeviceKey(): String {
        // Lookup order: the deviceKey file, then the globaldata row login/deviceKey, then a newly
        // generated key. Each source found is copied into the file so later lookups read it first.
        if (m_deviceKey==null) {
            val context = SyrirenApplication.context
            val deviceKeyFile = context?.filesDir?.resolve("deviceKey")
            var deviceKey: String? = null
            if (deviceKeyFile!=null && deviceKeyFile.exists()) {
                deviceKey = deviceKeyFile.readText().trim()
            }
            // fall back to the key kept in the database, then to a freshly generated one
            if (deviceKey==null || deviceKey=="") {
                deviceKey = getGlobalDataKey("login","deviceKey")?.optString("value")
                if (deviceKey!=null && deviceKey!="" && deviceKeyFile!=null) {
                    deviceKeyFile.writeText(deviceKey.trim())
                }
            }
            if (deviceKey == null || deviceKey == "") {
                val random=SecureRandom()
                // 16 random bytes encode to 24 Base64 characters; Base64.DEFAULT appends a
                // newline, which trim removes.
                val bytes=ByteArray(16)
                random.nextBytes(bytes);
                val encoded = Base64.encodeToString(bytes,Base64.DEFAULT)
                deviceKey = encoded.trim()
                val keyData = JSONObject()
                keyData.put("value", deviceKey)
                // The new key is saved to both the database and the file, so either one can
                // restore it later.
                storeGlobalDataKey("login","deviceKey",keyData)
                if (deviceKeyFile!=null) {
                    deviceKeyFile.writeText(deviceKey)
                }
            }

            m_deviceKey = deviceKey ?: ""
        }
        return m_deviceKey ?: ""
    }

    companion object  {
        /**
         * One shared instance, so every caller sees the same open database, current table and
         * cached key.
         */
        var inst: PersistenceProvider = PersistenceProvider()
    }
}
