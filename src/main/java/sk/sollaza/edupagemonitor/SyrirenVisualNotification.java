/*
 * Keeps one Android notification for a group of received messages, keyed by m_notification_id. An
 * instance is either restored from saved JSON, with messages looked up by guid through
 * SyrirenReceivedMessage.getByGuid, or created fresh with group, id, importance and the fa2 flag.
 * AddReceivedMessage, RemoveReceivedMessageWithDifferentPriority and CancelAllButPermanent edit
 * the message list, and CalculateText turns that list into a posted notification, or cancels it
 * when nothing is left. m_lastDigest holds the MD5 of the last rendered text so unchanged text can
 * be skipped, and m_shown records whether the notification is currently posted.
 */
package sk.sollaza.edupagemonitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyrirenVisualNotification
{
    private int m_notification_id = 0;
    private String m_group = null;
    private boolean m_important = false;
    /**
     * Neither m_shown nor m_isFa2 is saved by GetSaveJSON, so an instance restored from JSON
     * starts with both false.
     */
    private boolean m_shown = false;
    private String m_lastDigest = null;
    private boolean m_isFa2 = false;

    /**
     * One channel shared by all instances, created at most once per process in CalculateText and
     * only for permanent notifications on API 26 and later.
     */
    private static NotificationChannel mChannel;
    public static final String CHANNEL_ID = "permanent";
    private static final String CHANNEL_NAME = "Permanent notifications";
    private static final String CHANNEL_DESCRIPTION = "Permanent notifications of big importance.";

    private ArrayList<SyrirenReceivedMessage> m_messages = null;

    /**
     * A JSONException stops reading, but fields read before it keep their values. Guids whose
     * message is not registered are dropped, so the messages must be loaded before this runs, and
     * the list can come back shorter than it was saved.
     */
    public SyrirenVisualNotification(JSONObject obj) {
        try {
            if (obj.has("notification_id"))
                m_notification_id = obj.getInt("notification_id");
            if (obj.has("important"))
                m_important = obj.getBoolean("important");
            if (obj.has("group"))
                m_group = obj.getString("group");
            if (obj.has("last_digest"))
                m_lastDigest = obj.getString("last_digest");

            if (obj.has("message_guids")) {
                JSONArray arr = obj.getJSONArray("message_guids");
                m_messages = new ArrayList<>();
                for (int i=0;i<arr.length();i++) {
                    SyrirenReceivedMessage msg = SyrirenReceivedMessage.getByGuid(arr.getString(i));
                    if (msg != null) {
                        m_messages.add(msg);
                    }
                }
            }

        } catch (JSONException e) {
        }
    }

    public SyrirenVisualNotification(String group, int notification_id, boolean important, boolean isFa2) {
        m_group = group;
        m_notification_id = notification_id;
        m_important = important;
        m_isFa2 = isFa2;
    }

    /**
     * Default values (id 0, null group, important false, no digest) are left out, and the JSON
     * constructor then leaves the same defaults in place.
     */
    public JSONObject GetSaveJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        if (m_notification_id != 0) obj.put("notification_id", m_notification_id);
        if (m_group != null) obj.put("group", m_group);
        if (m_lastDigest != null) obj.put("last_digest", m_lastDigest);
        if (m_important) obj.put("important", m_important);
        if (m_messages != null) {
            JSONArray arr = new JSONArray();
            for (int i=0;i<m_messages.size();i++) {
                arr.put(m_messages.get(i).getGuid());
            }
            obj.put("message_guids", arr);
        }

        return obj;
    }

    public int GetNotificationID() {
        return m_notification_id;
    }

    public int GetMessagesCount() {
        if (m_messages == null) return 0;
        return m_messages.size();
    }

    public ArrayList<SyrirenReceivedMessage> GetMessages() {
        return m_messages;
    }

    /**
     * With messages present, the first message decides the string; otherwise it is built from the
     * fields, e.g. group "A", important, not fa2 gives "A!!".
     */
    public String GetGroupString() {
        if (m_messages != null && m_messages.size() > 0) {
            return m_messages.get(0).GetGroupString();
        }
        return m_group + (isImportant() ? "!!" : "") + (m_isFa2 ? "fa2code" : "");
    }

    public String GetGroupTitle() {
        return m_group;
    }

    public boolean isPermanent() {
        if (m_messages == null) return false;
        for (int i=0;i<m_messages.size();i++) {
            if (m_messages.get(i).IsPermanent()) {
                return true;
            }
        }
        return false;
    }

    public boolean isImportant() {
        return m_important;
    }

    public boolean hasSound() {
        if (m_messages == null) return false;
        for (int i=0;i<m_messages.size();i++) {
            if (m_messages.get(i).HasSound()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each non-permanent message is removed both from this list and from its parent parameters.
     * They are collected first and removed with removeAll afterwards, so the list is not changed
     * while the loop walks it.
     */
    public void CancelAllButPermanent() {
        if (m_messages == null) {
            return;
        }

        ArrayList<SyrirenReceivedMessage> nmsgs = new ArrayList<>();
        for (int i=0;i<m_messages.size();i++) {
            SyrirenReceivedMessage msg = m_messages.get(i);
            if (!msg.IsPermanent()) {
                nmsgs.add(msg);
                SyrirenReceivedParameters p_params = msg.GetSyrirenReceivedParameters();
                if (p_params != null) {
                    p_params.Remove(msg);
                }
            }
        }
        m_messages.removeAll(nmsgs);
    }

    /**
     * Finds the last other message with the same timeline id and removes and returns it only when
     * its important flag differs from rmsg's; otherwise returns null. Requires a message list to
     * be present already.
     */
    public SyrirenReceivedMessage RemoveReceivedMessageWithDifferentPriority(SyrirenReceivedMessage rmsg) {
        SyrirenReceivedMessage rmsgold = null;
        for (int i=0;i<m_messages.size();i++) {
            if (m_messages.get(i) != rmsg && m_messages.get(i).GetTimelineID().equals(rmsg.GetTimelineID())) {
                rmsgold = m_messages.get(i);
            }
        }
        if (rmsgold != null && rmsgold.IsImportant() != rmsg.IsImportant()) {
            m_messages.remove(rmsgold);
            return rmsgold;
        }
        return null;
    }

    /**
     * Adding the same instance twice changes nothing. An earlier message with the same timeline id
     * is replaced, unless its CompareParametersTo against the new one is positive, in which case
     * the new one is dropped. E.g. old from "Rodic" (3) and new from "Student" (1) give 2 > 0, so
     * the old one stays; equal ranks give 0, so the new one replaces it. A new message always goes
     * to the end.
     */
    public void AddReceivedMessage(SyrirenReceivedMessage rmsg) {
        int timelinei = -1;
        if (m_messages == null) m_messages = new ArrayList<>();
        for (int i=0;i<m_messages.size();i++) {
            if (m_messages.get(i) == rmsg) {
                return;
            }
            if (m_messages.get(i).GetTimelineID().equals(rmsg.GetTimelineID())) {
                timelinei = i;
            }
        }

        if (timelinei >= 0) {
            SyrirenReceivedMessage rmsgold = m_messages.get(timelinei);
            if (rmsgold != null && rmsgold.CompareParametersTo(rmsg) > 0) {
                return;
            }
            m_messages.remove(timelinei);
        }

        m_messages.add(rmsg);
    }

    /**
     * Text is built newest first by walking the list backwards, with a count line on top when
     * there are two or more messages; e.g. three messages give "LS1: 3\nm3\nm2\nm1", where LS1 is
     * what emm.GetLS1 returns. The parameters come from the newest message that returns non-null
     * ones.
     */
    public void CalculateText(SyrirenNotificationsManager emm, Context ctx, Class cls, int icon, int color, int statusIconResource, boolean reportOnlyChanges) {
        StringBuilder sb = new StringBuilder();
        String parameters = null;
        JSONArray msgTypes = new JSONArray();
        if (m_messages != null && m_messages.size() > 0) {
            if (m_messages.size() >= 2) {
                sb.append(emm.GetLS1() + ": " + m_messages.size());
            }
            for (int i=m_messages.size()-1;i>=0;i--) {
                SyrirenReceivedMessage msg = m_messages.get(i);
                if (sb.length() > 0) sb.append("\n");
                sb.append(msg.GetText());
                if (parameters == null) {
                    parameters = msg.GetParameters(m_notification_id);
                }
                msgTypes.put(msg.GetType());
            }
        }
        String txt = sb.toString();
        boolean permanent = isPermanent();
        boolean has_sound = hasSound();
        boolean important = isImportant();

        // Posting needs both non-empty text and parameters; otherwise a shown notification is
        // cancelled and the method returns.
        if (txt.length() > 0 && parameters != null) {
            boolean isForcing = true;

            // Skip re-posting an unchanged text when only changes are reported
            String digest = MD5(txt);
            // Skips posting only when reportOnlyChanges is set and the digest equals the last one.
            // The digest is stored on every pass, and a null digest (MD5 unavailable) always
            // posts.
            if (digest != null) {
                if (m_lastDigest == null || !m_lastDigest.equals(digest) || !reportOnlyChanges) {
                    isForcing = true;
                } else {
                    isForcing = false;
                }
                m_lastDigest = digest;
            }

            if (!isForcing) {
                return;
            }
        } else {
            if (m_shown) {
                NotificationManager notificationManager =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(m_notification_id);
            }
            m_shown = false;
            return;
        }

        Intent intent = new Intent(ctx, cls);
        intent.setData(Uri.parse("http://" + parameters));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("org.syriren.messageTypes", msgTypes.toString());

        // The notification id serves as request code, and FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing PendingIntent with that code.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, m_notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int nl = txt.indexOf('\n');
        // Title is the text up to the first newline, which is the count line when there are two or
        // more messages; text starting with a newline is used whole.
        String title = nl > 0 ? txt.substring(0, nl) : txt;

        // Important or sound-bearing messages go to "important_01", others to "general_01", and a
        // permanent notification is moved to CHANNEL_ID below. Auto-cancel is off for permanent
        // ones.
        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(ctx, (important || has_sound) ? "important_01" : "general_01")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentTitle(GetGroupTitle())
                        .setAutoCancel(!permanent)
                        .setNumber(m_messages.size())
                        .setTicker(txt)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(txt))
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setContentIntent(pIntent)
                        .setContentText(title);

        if (important) {
            nBuilder.setColorized(true);
            nBuilder.setColor(Color.parseColor("#8E24AA"));
        }

        SyrirenNotificationsManager.inst(ctx.getApplicationContext());

        NotificationManager nManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, sound and importance belong to the channel and cannot be changed
        // once it is created, so the builder only selects CHANNEL_ID; older versions take the
        // sound on the builder.
        if (permanent) {
            nBuilder.setOngoing(true);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mChannel == null) {
                    mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.setLightColor(Color.GRAY);
                    mChannel.enableLights(true);
                    mChannel.setDescription(CHANNEL_DESCRIPTION);
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    mChannel.setSound(defaultSoundUri, attributes);
                    if (nManager != null) {
                        nManager.createNotificationChannel(mChannel);
                    }
                }

                nBuilder.setChannelId(CHANNEL_ID);
            } else {
                nBuilder.setSound(defaultSoundUri);
            }
        }

        // The fa2 button carries the newest message's optional data and uses its "lsal" text as
        // label, or "Allow" when that is empty. The expanded text is cut down to the title.
        if ((m_isFa2 && m_messages.size() > 0)) {
            SyrirenReceivedMessage msg = m_messages.get(m_messages.size() - 1);
            Intent acceptintent = new Intent(ctx, SyrirenBroadcastReceiver.class);
            acceptintent.setAction("org.syriren.accept2faLogin");
            acceptintent.putExtra("org.syriren.fa2data", msg.getOptionalData().toString());
            acceptintent.putExtra("org.syriren.syriren", msg.getSyriren());
            acceptintent.putExtra("org.syriren.syrirenUserid", msg.getSyrirenUserid());
            acceptintent.putExtra("org.syriren.notificationId", m_notification_id);

            PendingIntent acceptpintent = PendingIntent.getBroadcast(ctx, m_notification_id, acceptintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String lsa = msg.getOptionalData().optString("lsal");
            if (lsa == null || lsa.isEmpty()) lsa = "Allow";
            nBuilder.addAction(android.R.drawable.checkbox_on_background, lsa, acceptpintent);
            nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));

        } else if (m_messages.size() == 1) {
            SyrirenReceivedMessage msg = m_messages.get(m_messages.size() - 1);
            JSONArray jarr = msg.getActions();
            if (jarr != null) {
                for (int i=0;i<jarr.length();i++) {
                    JSONObject jobj = jarr.optJSONObject(i);
                    Intent acceptintent = new Intent(ctx, SyrirenBroadcastReceiver.class);
                    acceptintent.setAction("org.syriren.appAction");
                    acceptintent.putExtra("org.syriren.actionData", jobj.optJSONObject("d").toString());
                    acceptintent.putExtra("org.syriren.syriren", msg.getSyriren());
                    acceptintent.putExtra("org.syriren.syrirenUserid", msg.getSyrirenUserid());
                    acceptintent.putExtra("org.syriren.notificationId", m_notification_id);

                    // one request code per action, as the intents differ only in their extras
                    PendingIntent acceptpintent = PendingIntent.getBroadcast(ctx, m_notification_id + i, acceptintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    nBuilder.addAction(android.R.drawable.checkbox_on_background, jobj.optString("t"), acceptpintent);
                    nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
                }

            }
        }

        // The default notification sound is set on the builder for sound-bearing or important
        // messages; on API 26 and later the channel's own sound setting applies instead.
        if (has_sound || important) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nBuilder.setSound(soundUri);
        }

        // Dismissal is reported to SyrirenNotificationDismissedReceiver with the notification id
        // as extra.
        nBuilder.setDeleteIntent(createOnDismissedIntent(ctx, m_notification_id));
        nBuilder.setSmallIcon(icon);
        nBuilder.setColor(color);

        nManager.notify(m_notification_id, nBuilder.build());
        // Marks the notification as posted, so a later render with no text cancels it.
        m_shown = true;
    }

    public static PendingIntent createOnDismissedIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, SyrirenNotificationDismissedReceiver.class);
        intent.putExtra("sk.sollaza.edupagemobile.notificationId", notificationId);

        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns 32 lowercase hex characters, or null when MD5 is unavailable. OR-ing with 0x100
     * forces three hex digits and substring(1,3) keeps the last two, so a byte 0x0A becomes "10a"
     * and then "0a". getBytes uses the platform default charset.
     */
    public static String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
