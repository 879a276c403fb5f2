/*
 * Keeps an in-memory, size-capped text log and uploads it, together with device details and
 * optionally a zip of app files, as one multipart POST. log appends timestamped lines to the
 * shared companion field _log, and sendCrash copies that buffer into the report, so only lines
 * logged before the call are sent. When ajCrashFiles is set, sendCrash first builds a temporary
 * zip from the database file and from the files that the recursive addAssetsPath selects, then
 * writes it after the form fields and deletes it at the end. sendCrash blocks the calling thread
 * for the whole upload and only logs upload failures.
 */
package org.syriren.app.data

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.syriren.app.SyrirenApplication

class CrashReporter {
    companion object {

        /**
         * Shared buffer that sendCrash sends; each log call adds one line, and the buffer is
         * trimmed to its newest 1,000,000 characters.
         */
        var _log = "";
        var df = SimpleDateFormat ("MM-dd-yyyy HH:mm:ss.SSS")

        /**
         * The companion instance is the lock, so concurrent calls cannot interleave lines or use
         * df at the same time; each line reads "MM-dd-yyyy HH:mm:ss.SSS|type|txt".
         */
        @Synchronized fun log(txt: String, type:String="debug") {
            val date = Date();
            _log += df.format(date) + "|" + type + "|" + txt;
            _log += "\n";
            // Keeps only the tail, e.g. 1,000,050 characters drop the first 50, so the oldest
            // remaining line may start mid-line.
            if (_log.length > 1000000){
                _log = _log.substring(_log.length - 1000000);
            }
            Log.d("syriren", "")
        }

        /**
         * An empty popis is replaced by "app files" or "unknown error", depending on ajCrashFiles;
         * doneFunc runs only after an HTTP 200 reply.
         */
        fun sendCrash (context: Context, popis: String = "", doneFunc: (()->Unit)?=null, ajCrashFiles: Boolean=false) {
            var zfile: File? = null;
            if (ajCrashFiles) {
                zfile = File.createTempFile("crash", ".zip");
                var buffout = BufferedOutputStream(FileOutputStream(zfile));
                var zfilestream = ZipOutputStream(buffout)
                // The whole database file is read into memory and added only when it exists, and
                // its entry keeps the file's modification time.
                var idb = context.getDatabasePath("datacache.db");
                if (idb.exists()) {
                    val zipEntry = ZipEntry("datacache.db");
                    zipEntry.time = idb.lastModified();
                    zfilestream.putNextEntry(zipEntry);
                    zfilestream.write(idb.readBytes());
                    zfilestream.closeEntry();
                }
                // Entry names are paths relative to filesDir, so a file found by the walk is
                // stored as something like "assets/js/app.js".
                addAssetsPath(context, "assets", zfilestream);
                // Closing writes the zip directory and closes the file stream, so the archive is
                // complete before its bytes are read for the upload.
                zfilestream.close();
            }

            val crashurl = "https://crash-reports.example/manage/posli_crash.php"


            var sdesc = "";
            sdesc = if (popis == "") {
                if (ajCrashFiles) "app files" else "unknown error"
            } else {
                popis
            };

            // After the description come blank lines, then model, manufacturer, brand and OS
            // codename, release and SDK level, and then the whole log.
            sdesc += "\n\n";
            sdesc += "device: " + android.os.Build.MODEL + "\n";
            sdesc += "manufacturer: " + android.os.Build.MANUFACTURER + "\n";
            sdesc += "brand: " + android.os.Build.BRAND + "\n";
            sdesc += "android: " + android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE + " SDK:" + Build.VERSION.SDK_INT + "\n";
            sdesc += "\n\n";
            sdesc += _log;


            // May be null; each optString call then yields null, which Kotlin's string plus turns
            // into "null", so field "c" becomes "null|null|null|null|null|x".
            val loginkey = PersistenceProvider.inst.getGlobalDataKey("login", "lastUser");

            try {
                val url = URL(crashurl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doInput = true
                conn.doOutput = true

                // The header boundary must match boundaryPrefix plus boundary below, or the server
                // cannot split the parts.
                conn.addRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=" + "---------------------------7d76d1b56035e"
                );


                val boundaryPrefix = "---------------------------";
                val boundary = "7d76d1b56035e";
                var boundaryMessage = ""


                // "verzia" falls back to "??" when there is no main activity to ask for the app
                // version.
                val tp = mapOf(
                    "verzia" to (  if (SyrirenApplication.mainActivity==null) "??" else WebviewProvider.getInst(SyrirenApplication.mainActivity!!).getApplicationVersion()),
                    "popis" to sdesc,
                    "c" to (loginkey?.optString("edumeno") + "|"+ loginkey?.optString("edumeno") + "|"+ loginkey?.optString("syriren")+"|"+loginkey?.optString("typ")+"|"+loginkey?.optString("userid") +"|"+"x"),
                    "a" to "j",
                    "env" to "AND",
                    "acceptFiles" to if (ajCrashFiles) "1" else "0"
                )

                // Each field becomes its own part: delimiter line, Content-Disposition header,
                // blank line, value and CRLF.
                for ((key, value) in tp) {
                    boundaryMessage += "--$boundaryPrefix${boundary}\r\nContent-Disposition: form-data; name=\"${key}\"\r\n\r\n${value}\r\n"
                }

                if (zfile!=null)
                {
                    // Only the part header goes here; the zip bytes are written straight after
                    // this text.
                    boundaryMessage += "--$boundaryPrefix${boundary}\r\nContent-Disposition: form-data; name=\"crashlog\"; filename=\"crashlog.zip\"\r\n"
                    boundaryMessage += "Content-Type: application/octet-stream\r\n\r\n"
                }

                val reqEntity = BufferedOutputStream(conn.outputStream)

                reqEntity.write(boundaryMessage.toByteArray(Charsets.UTF_8));

                if (zfile != null) {
                    reqEntity.write(zfile.readBytes());
                }
                // The delimiter with a trailing "--" closes the multipart body, after the zip
                // bytes when there are any.
                boundaryMessage = "\r\n--" + boundaryPrefix + boundary + "--";
                reqEntity.write(boundaryMessage.toByteArray(Charsets.UTF_8));

                reqEntity.close();

                conn.outputStream.close();

                conn.connect()

                // Reading the response code waits for the server's reply to the body written
                // above.
                val response = conn.responseCode;

                if (response == HttpURLConnection.HTTP_OK) {
                    val s = BufferedInputStream(conn.inputStream).readBytes()
                    val st = String(s, Charsets.UTF_8);
                    if (st == "ok") {
                    }
                    if (doneFunc != null) {
                        doneFunc();
                    }
                }
                conn.disconnect();

            } catch (e: Exception) {
                Log.d("d", e.message +" error: \n" + e.stackTrace);
            }
            // Runs whether or not the upload succeeded, because exceptions inside the try are
            // caught above.
            zfile?.delete();

        }
        /**
         * Walks the tree under filesDir depth-first; path serves both as the location and as the
         * zip entry name, and a missing path adds nothing.
         */
        fun addAssetsPath (context: Context, path: String, zipfile: ZipOutputStream) {
            val d = File(context.filesDir,path)
            if (d.exists()) {
                if (d.isDirectory==true) {
                    for (f in d.listFiles()) {
                        addAssetsPath (context, path + "/" + f.name, zipfile)
                    }
                } else {
                    var addfile = false

                    if (d.extension=="js") addfile=true
                    if (d.extension=="css") addfile=true
                    if (d.extension=="txt") addfile=true
                    if (d.extension=="json") addfile=true
                    // Files named exactly Main or Login are added whatever their extension.
                    if (d.getName()=="Main") addfile=true
                    if (d.getName()=="Login") addfile=true

                    if (d.extension=="woff") addfile=true
                    if (d.extension=="woff2") addfile=true
                    if (d.extension=="eot") addfile=true
                    if (d.extension=="ttf") addfile=true

                    if (addfile==true) {
                        val zipEntry = ZipEntry(path);
                        zipEntry.time = d.lastModified();
                        zipfile.putNextEntry(zipEntry);
                        zipfile.write(d.readBytes());
                        zipfile.closeEntry();
                    }
                }
            }
        }


    }


}
