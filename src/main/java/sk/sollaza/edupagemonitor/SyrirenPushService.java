/*
 * Keeps a long-lived TCP connection to a push server and turns pushed messages into notifications.
 * onCreate loads a device id and server host from a file, starts a worker thread that loops
 * through connect, read and wait until the service is destroyed, and registers a connectivity
 * receiver that cuts the worker's wait short. The main thread and the worker share m_destroyed,
 * m_socket and the waiter monitor. onDestroy sets the flag, interrupts the worker and closes the
 * socket to end a blocking read. Both directions use length-prefixed UTF-8 frames, and the service
 * asks to be recreated when killed and re-schedules itself when its task is removed.
 */
package sk.sollaza.edupagemonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

import org.syriren.app.notifications.MyFirebaseMessagingService;
import org.syriren.app.ui.MainActivity;
import org.json.JSONObject;

public class SyrirenPushService extends Service {

    private static final String TAG = "SyrirenPushService";

    /**
     * Returning null means clients cannot bind; the service only runs as a started service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the intent is ignored
     * because all setup happens in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        //Restarting service if it is removed.
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT makes the pending intent usable once, so each task removal schedules
        // exactly one restart of this service.
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restarting service after 100ms .
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device, so the
        // restart fires 100 ms later or at the next wake-up.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 100,
                restartServicePI);
    }

    Handler handler = null;
    Thread worker = null;
    /**
     * Monitor the worker waits on between connection attempts; the connectivity receiver notifies
     * it so a network change ends the wait early.
     */
    Object waiter = new Object();
    /**
     * Set together in onCreate only; both must be non-empty for the worker to try a connection.
     */
    private String m_deviceID = null;
    private String m_server = null;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker loops read it.
     */
    private volatile boolean m_destroyed = false;
    /**
     * Published by the worker so onDestroy, on another thread, can close the current connection.
     */
    private volatile Socket m_socket = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            String storage_filename = "notification_ascdeviceid";
            // The four candidates are checked in order and each existing one replaces the earlier
            // choice, so the last existing file wins and the cache directory is only the fallback.
            File store = new File(this.getCacheDir(), storage_filename);
            {
                File store2 = new File(this.getFilesDir(), storage_filename);
                if (store2.exists())
                    store = store2;
            }
            {
                File store2 = new File(this.getFilesDir().getParent(), "org.syriren.debug/Local Store/" + storage_filename);
                if (store2.exists())
                    store = store2;
            }
            {
                File store2 = new File(this.getFilesDir().getParent(), "org.syriren/Local Store/" + storage_filename);
                if (store2.exists())
                    store = store2;
            }
            if (store.exists()) {
                InputStream is = new FileInputStream(store);
                // The whole file is read with one read sized by available().
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();

                String[] lines = (new String(buffer, "UTF-8")).split("\n");
                // Line one is the device id and line two the server; with fewer lines both fields
                // stay null and the worker only idles.
                if (lines.length >= 2) {
                    String deviceid = lines[0].trim();
                    String server = lines[1].trim();
                    // prida .syriren.org, ak server nema domenu
                    if (server.length() > 0 && server.contains(".") == false)
                        server = server + ".syriren.org";

                    m_deviceID = deviceid;
                    m_server = server;
                }
            }
            else {
                Log.i(TAG, "No ascdeviceid file.");
            }
        }
        catch (Exception ex) {
            // A read failure only logs and leaves the fields null; the worker and receiver are
            // still started below.
            Log.e(TAG, "Error reading ascdeviceid file.", ex);
        }
        handler = new Handler();
        worker = performOnBackgroundThread();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        m_destroyed = true;
        unregisterReceiver(receiver);
        // Interrupting ends waiter.wait, but a blocking socket read does not react to interrupts,
        // hence the socket close that follows.
        worker.interrupt();
        try {
            // wakes the worker from its read
            Socket socket = m_socket;
            if (socket != null)
                socket.close();
        }
        catch (IOException ex) {
        }
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // notifyAll needs the monitor held; if the worker is not waiting at that moment
                // the notify is lost and its next wait runs its full time.
                synchronized (waiter) {
                    waiter.notifyAll();
                }
            }
        }
    };

    /**
     * Frame layout is a 4-byte little-endian byte count followed by the UTF-8 bytes; "OK" gives 2,
     * 0, 0, 0 and then its two bytes.
     */
    private byte[] makeSendString(String strOut) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytesOut = strOut.getBytes("UTF-8");
        int n = bytesOut.length;
        baos.write((byte) (n & 0xff));
        baos.write((byte) ((n >> 8) & 0xff));
        baos.write((byte) ((n >> 16) & 0xff));
        baos.write((byte) ((n >> 24) & 0xff));
        baos.write(bytesOut);

        return baos.toByteArray();
    }

    /**
     * Each pass makes at most one connection, stays in it until it closes or fails, then waits
     * cakajSekund seconds or until notified: 5 after a connection or error, 30 or 600 when
     * offline, 1200 without a device id or server.
     */
    public void workWorker() {
        while (!m_destroyed) {
            int cakajSekund = 5;
            try {
                if (m_deviceID != null && !"".equals(m_deviceID) && m_server != null && !"".equals(m_server)) {
                    if (!isNetworkAvailable()) {
                        // MAX 30 sekund v novom Androide
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            cakajSekund = 30;
                        else
                            cakajSekund = 600;
                    }
                    else {
                        InetAddress inetAddress = InetAddress.getByName(m_server);
                        // Connects to port 81 on the resolved host; DNS or connect failures go to
                        // the outer catch.
                        Socket socket = new Socket(inetAddress, 81);
                        m_socket = socket;
                        try {
                            // socket drzime 2 minuty bez komunikacie
                            int kolkoSekundDrzimeSocket = 2 * 60;

                            // Two minutes without any frame makes the read throw
                            // SocketTimeoutException, which the outer catch logs; the socket is
                            // closed and a new connection follows after 5 seconds.
                            socket.setSoTimeout(kolkoSekundDrzimeSocket * 1000);
                            OutputStream streamOut = socket.getOutputStream();
                            DataInputStream streamIn = new DataInputStream(socket.getInputStream());

                            // The first frame identifies the device to the server.
                            String strOut = "DEV;" + m_deviceID;
                            byte[] bytesOut = makeSendString(strOut);
                            streamOut.write(bytesOut);
                            cakajSekund = 5;

                            byte[] buffer = new byte[4];
                            Calendar posledna_komunikacia = Calendar.getInstance();

                            while (!m_destroyed) {
                                // Reads one to four header bytes; -1 means the server closed the
                                // connection, which leaves the inner loop.
                                int read = streamIn.read(buffer);
                                // server zavrel spojenie
                                if (read < 0) {
                                    break;
                                }
                                // the rest of the length header, then the whole frame it announces,
                                // however TCP splits or joins frames
                                streamIn.readFully(buffer, read, 4 - read);
                                // Reverses makeSendString: header bytes 5, 1, 0, 0 give 5 + 256 =
                                // 261 payload bytes.
                                int n = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24);
                                byte[] frame = new byte[n];
                                streamIn.readFully(frame);
                                String str = new String(frame, "UTF-8");
                                String cmd;
                                int ix = str.indexOf(';');
                                // Splits at the first ';' only when it is not the first character;
                                // "PUSH;42;{...}" gives cmd "PUSH" and str "42;{...}", while a
                                // text with no ';' is taken whole as the command.
                                if (ix > 0) {
                                    cmd = str.substring(0, ix);
                                    str = str.substring(ix + 1);
                                } else {
                                    cmd = str;
                                }

                                if ("PUSH".equals(cmd)) {
                                    // The PUSH body must hold an id, a ';' and JSON; without a ';'
                                    // the substring call throws and the outer catch ends this
                                    // connection.
                                    ix = str.indexOf(';');
                                    String notifID = str.substring(0, ix);
                                    String notifData = str.substring(ix + 1);

                                    // Display errors are caught here, so the acknowledgement below
                                    // is still sent.
                                    try {
                                        Context context = this.getApplicationContext();
                                        JSONObject params = new JSONObject(notifData);

                                        SyrirenNotificationsManager inst = SyrirenNotificationsManager.inst(context);
                                        inst.ReceivedParameters(params);

                                        int mNotificationIconWhite = MyFirebaseMessagingService.getResourseIdByName(context.getPackageName(), "mipmap", "icon_notification_white");
                                        int mNotificationIcon = MyFirebaseMessagingService.getResourseIdByName(context.getPackageName(), "drawable", "icon_status");
                                        Class appClass = MainActivity.class;
                                        inst.CalculateVisuals(context, appClass, mNotificationIconWhite, 0xff2a6ca0, mNotificationIcon);
                                        inst.Save(context);
                                    }
                                    catch (Exception ex) {
                                        Log.e(TAG, "Unable to display notification", ex);
                                    }

                                    // Acknowledges the notification id so the server knows the
                                    // push arrived.
                                    bytesOut = makeSendString("OK;" + notifID);
                                    streamOut.write(bytesOut);
                                }
                                else if ("PING".equals(cmd)) {
                                    // Len keepalive. Iba mu poslem OK
                                    bytesOut = makeSendString("OK");
                                    // Replies to keepalives; commands other than PUSH and PING get
                                    // no reply and the loop reads on.
                                    streamOut.write(bytesOut);
                                }

                                posledna_komunikacia = Calendar.getInstance();

                                int diffSeconds = (int) ((Calendar.getInstance().getTimeInMillis() - posledna_komunikacia.getTimeInMillis()) / 1000);
                                if (diffSeconds >= kolkoSekundDrzimeSocket) {
                                    break;
                                }
                            }
                        }
                        finally {
                            // Runs on every exit from the inner loop, whether by break or
                            // exception.
                            socket.close();
                        }
                    }
                } else {
                    Log.i(TAG, "No device or server. Waiting...");
                    // The id and server are only read in onCreate, so this branch repeats for the
                    // life of the service.
                    cakajSekund = 20 * 60;  // 20 minut
                }
            }
            catch (Exception ex) {
                // On any exception here cakajSekund is still 5, so a reconnect is tried after 5
                // seconds.
                Log.w(TAG, "Server connection failed.", ex);
            }

            try {
                synchronized (waiter) {
                    // The timeout is in milliseconds; a connectivity notify, an interrupt from
                    // onDestroy or a spurious wake-up ends it early.
                    waiter.wait(cakajSekund * 1000);
                }
            }
            catch (Exception ex) {
                // The interrupt from onDestroy lands here; the loop condition then sees
                // m_destroyed and the worker returns.
                Log.i(TAG, "Waiting interrupted.", ex);
            }
        }
    }

    /**
     * Called once from onCreate; the returned thread is what onDestroy interrupts.
     */
    public Thread performOnBackgroundThread() {
        final Thread t = new Thread() {
            @Override
            public void run() {
                workWorker();
            }
        };
        t.start();
        return t;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True while the active network is connected or connecting; with no active network the
        // info is null and the result false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
