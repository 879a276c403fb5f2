/*
 * Keeps the app's notification state in one process-wide instance. That state is the received
 * parameter batches, the flat list of messages taken from them, and the visual notifications that
 * group those messages under one system notification ID each. ReceivedParameters appends incoming
 * batches and their messages. CalculateVisuals spreads the messages over visuals by group string
 * and refreshes their text, and the Cancel methods remove messages by filter, cancel system
 * notifications and recompute the visuals. Save writes the counters, batches and visuals as JSON
 * to a private file, and the constructor reads it back by replaying each saved batch through
 * ReceivedParameters. The methods that change the lists are synchronized on the instance.
 */
package sk.sollaza.edupagemonitor;

import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.syriren.app.notifications.MyFirebaseMessagingService;
import org.syriren.app.ui.MainActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyrirenNotificationsManager {
    /**
     * Lazily created singleton; inst() is synchronized, so threads calling it for the first time
     * at once share one instance.
     */
    private static SyrirenNotificationsManager m_SyrirenNotificationsManager = null;

    /**
     * Received batches in arrival order, each owning the messages parsed from it. Null until the
     * first non-hidden batch arrives, and reset to null by CancelAll or when a filter leaves no
     * visual.
     */
    ArrayList<SyrirenReceivedParameters> m_received = null;
    /**
     * Flat list of messages from all non-hidden batches. CalculateVisuals walks the whole list on
     * every call, handing each message to the visual for its group string.
     */
    ArrayList<SyrirenReceivedMessage> m_messages = null;
    /**
     * Visual notifications, each collecting the messages of one group string under its own system
     * notification ID.
     */
    ArrayList<SyrirenVisualNotification> m_visuals = null;

    /**
     * Last ID given to a new visual. It grows by 10 per visual and is saved, so after a reload new
     * visuals continue from the stored value. CancelAll does not reset it.
     */
    private int m_last_visual_id = 0;
    /**
     * Version name recorded by the last CalculateVisuals that saw a different one. Null until
     * then, unless it was loaded from the save file.
     */
    private String m_last_app_verzia = null;

    /**
     * Replaced by the "LS1" string of each incoming non-hidden batch, and persisted under "ls1".
     */
    private String m_ls1 = "Number of messages";

    /**
     * Restores state from the save file. Without a file the lists stay null and the field defaults
     * above hold.
     */
    public SyrirenNotificationsManager(Context context)
    {
        Load(context);
    }

    /**
     * The first caller's context is used to load the save file. Later calls return the same
     * instance and ignore their context.
     */
    public static synchronized SyrirenNotificationsManager inst(Context context)
    {
        if(m_SyrirenNotificationsManager == null)
            m_SyrirenNotificationsManager = new SyrirenNotificationsManager(context);

        return m_SyrirenNotificationsManager;
    }

    public String GetLS1() { return m_ls1; }
    public String GetLastAppVerzia() { return m_last_app_verzia; }

    /**
     * Hidden batches are dropped entirely: they are not stored, their messages are not added and
     * their "LS1" is ignored. Messages are only appended here; grouping them into visuals is left
     * to CalculateVisuals.
     */
    public synchronized void  ReceivedParameters(JSONObject objParams)
    {
        if(objParams == null)
            return;

        if(m_received == null)
            m_received = new ArrayList<>();

        SyrirenReceivedParameters param = new SyrirenReceivedParameters(objParams);

        if(!param.IsHiddenNotification())
        {
            m_received.add(param);

            ArrayList<SyrirenReceivedMessage> messages = param.GetReceivedMessages();
            if (messages != null && messages.size() > 0)
            {
                if(m_messages == null)
                    m_messages = new ArrayList<>();

                m_messages.addAll(messages);
            }

            //ls1
            if(objParams.has("LS1"))
            {
                try
                {
                    // If reading the value fails, the earlier text stays.
                    m_ls1 = objParams.getString("LS1");
                }
                catch (JSONException e)
                {
                }
            }
        }
    }
	
	/**
	 * Index existing visuals by group string, then hand every message to the visual with its group
	 * string. A visual is created with a new ID when none exists. Before that, a message of the
	 * same title but the other importance is removed from the opposite visual, from the flat list
	 * and from its batch. Finally the method checks whether the app version changed and refreshes
	 * the text of every visual.
	 */
	public synchronized void CalculateVisuals(Context context, Class actClass, int smallIconResource, int smallIconColor, int statusIconResource)
    {
        //PREPROCESSING
        Hashtable<String, SyrirenVisualNotification> visualsByGroupName = new Hashtable<>();

        //mame uz visual notifikacii? ak ano, tak ich hashujeme podla mena (aby sme vedeli optimalizovat novu distribuciu)
        if(m_visuals != null && m_visuals.size() > 0)
        {
            for (int i = 0; i < m_visuals.size(); i++)
            {
                SyrirenVisualNotification visNot = m_visuals.get(i);
                visualsByGroupName.put(visNot.GetGroupString(), visNot);
            }
        }

        if(m_messages != null && m_messages.size() > 0)
        {
            for (int i = 0; i < m_messages.size(); i++)
            {
                SyrirenReceivedMessage msg = m_messages.get(i);

                String strGroupName = msg.GetGroupString();
                // Key of the same-titled visual with the opposite importance. For title "Grades",
                // an important message looks up "Grades" and a non-important one looks up
                // "Grades!!". This key leaves out the fa2code suffix that GetGroupString can add.
                String strGroupNameNep = msg.GetGroupTitle() + (msg.IsImportant() ? "" : "!!");

                //ak existuje vizualna notifikacia, ktora ma rovnake meno no opacnu dolezitost,
                //znamena to, ze zbezne spravy totoho typu sme dostali z importantImportance tak aj non-important, a v tom pripade nechame len tie important
                if(visualsByGroupName.containsKey(strGroupNameNep))
                {
                    SyrirenVisualNotification visualNotifNep = visualsByGroupName.get(strGroupNameNep);

                    //odstran nedolezitu spravu
                    SyrirenReceivedMessage removedNepMsg = visualNotifNep.RemoveReceivedMessageWithDifferentPriority(msg);
                    if(removedNepMsg != null)
                    {
                        int removedIndex = m_messages.indexOf(removedNepMsg); // pre istotu
                        if(removedIndex >= 0)
                        {
                            m_messages.remove(removedIndex);
                            // an earlier message gone shifts this one back; keep i on it so the next is not skipped
                            if(removedIndex < i)
                                i--;
                        }

                        //odstran spravu vo vnutri skupiny
                        SyrirenReceivedParameters parms = removedNepMsg.GetSyrirenReceivedParameters();
                        // Also drop the message from its batch, so the batch no longer lists it.
                        if(parms != null)
                            parms.Remove(removedNepMsg);
                    }
                }

                SyrirenVisualNotification visNot;

                if(!visualsByGroupName.containsKey(strGroupName))
                {
                    //neexistuje vizualna notifikacia pre zadane meno, takze je treba ju vytvorit
                    m_last_visual_id += 10;
                    // IDs step by 10 from the current counter; for example, from 0 the first three
                    // new visuals get 10, 20 and 30. The fa2code flag comes from the message type.
                    visNot = new SyrirenVisualNotification(msg.GetGroupTitle(), m_last_visual_id, msg.IsImportant(), msg.GetType().equals("fa2code"));

                    if(m_visuals == null)
                        m_visuals = new ArrayList<>();
                    m_visuals.add(visNot);

                    visualsByGroupName.put(strGroupName, visNot);    //vloz spravne meno aj do p-tabulky
                }
                else
                    visNot = visualsByGroupName.get(strGroupName);

                //existuje vo vizualnych notifikaciach zaznam s takym menom? ziskaj ho a prirad mu danu spravu
                visNot.AddReceivedMessage(msg);
            }
        }

        // Set when the installed version name differs from the stored one, or when none was
        // stored. The new name replaces the stored one in memory, but it reaches the file only at
        // the next Save.
        boolean bVerziaAppSaZmenila = false;
        //bola verzia zmenena?
        try
        {
            // If the package lookup throws, the flag stays false.
            String strCurrentVerziaApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if(strCurrentVerziaApp != null && (m_last_app_verzia == null || !strCurrentVerziaApp.equals(m_last_app_verzia)))
            {
                //verzia zmenena
                try
                {
                    //zapamataj novu verziu
                    m_last_app_verzia = strCurrentVerziaApp;
                }
                catch(Exception exx) {}

                bVerziaAppSaZmenila = true;
            }
        } catch (Exception e) {
        }

        //opravime text (na zaklade unikatnych parametrov, hlavne, ak ide o visual notification so spravy)
        if(m_visuals != null && m_visuals.size() > 0)
        {
            for (int i = 0; i < m_visuals.size(); i++)
            {
                // Every visual is refreshed, not only those that received messages. The last
                // argument is true when the version is unchanged.
                SyrirenVisualNotification visNot = m_visuals.get(i);

                //je verzia aplikacie rovnaka ako zapamatana?
                visNot.CalculateText(this, context, actClass, smallIconResource, smallIconColor, statusIconResource, !bVerziaAppSaZmenila);
            }
        }
    }
	
	/**
	 * Calls CalculateVisuals with the main activity, icon resources looked up by name and a fixed
	 * opaque colour. This lets the cancel path refresh visuals without any resources passed in.
	 */
	public synchronized void CalculateVisualsNoResources(Context context)
    {
        //actclass, icon, iconcolor, status icon

        Class cact = MainActivity.class;
        int iconres = MyFirebaseMessagingService.getResourseIdByName(context.getPackageName(), "mipmap", "icon_notification_white");
        int iconcol = 0xff2a6ca0;
        int statusicon = MyFirebaseMessagingService.getResourseIdByName(context.getPackageName(), "drawable", "icon_status");

        CalculateVisuals(context, cact, iconres, iconcol, statusicon);
    }
	
	/**
	 * Private file in app storage that Save writes and Load reads.
	 */
	private static final String STORAGE_FILENAME = "notfsave.dat";

    /**
     * Writes the whole state as one JSON object, replacing the file. m_messages has no key of its
     * own, because Load rebuilds it from the received batches. Empty lists are left out, and Load
     * then keeps the matching fields null.
     */
    public synchronized  void Save(Context context)
    {
        JSONObject data = new JSONObject();

        // A JSONException stops adding keys, but the partly built object is still written below.
        try
        {
            data.put("last_visual_id", m_last_visual_id);
            data.put("ls1", m_ls1);
            data.put("show_debug_notifications", m_show_debug_notifications);
            if(m_last_app_verzia != null)
                data.put("last_app_verzia", m_last_app_verzia);

            //received parameters
            if(m_received != null && m_received.size() > 0)
            {
                JSONArray receivedArr = new JSONArray();
                for(int i=0;i<m_received.size();i++)
                    receivedArr.put(m_received.get(i).GetSaveJSON());

                data.put("received", receivedArr);
            }

            //visuals
            if(m_visuals != null && m_visuals.size() > 0)
            {
                JSONArray visualsArr = new JSONArray();
                for (int i=0; i<m_visuals.size(); i++)
                    visualsArr.put(m_visuals.get(i).GetSaveJSON());

                data.put("visuals", visualsArr);
            }
        }
        catch (JSONException e)
        {
        }

        try
        {
            String strData = data.toString(0);
            // MODE_PRIVATE replaces the existing file contents. Any write or close error is caught
            // and ignored.
            FileOutputStream fos = context.openFileOutput(STORAGE_FILENAME, Context.MODE_PRIVATE);

            byte[] buf = strData.getBytes("UTF-8");
            fos.write(buf, 0, buf.length);
            fos.close();
        }
        catch (Exception e) {}
    }

    /**
     * Reads the file in 64 KB chunks into memory, parses it and restores each key that is present.
     * A missing file returns with the defaults. Any other error stops the restore at that point
     * and keeps what was already set. The saved "ls1" is read before the batches are replayed, so
     * a replayed batch carrying "LS1" overrides it.
     */
    private synchronized void Load(Context context)
    {
        try
        {
            int forread = 65536;
            byte[] buf = new byte[forread];  //64KB
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try
            {
                FileInputStream fis = context.openFileInput(STORAGE_FILENAME);

                int bytesread = 0;


                // read returns -1 at end of file, which ends the loop.
                while ((bytesread = fis.read(buf, 0, forread)) > 0)
                {
                    bos.write(buf, 0, bytesread);
                }

                fis.close();
            } catch (FileNotFoundException e) {return;} //neexistuje

            // An empty file leaves every default in place.
            if(bos.size() > 0)
            {
                String strLoadedData = new String(bos.toByteArray(), "UTF-8");
                JSONObject objLoadedData = new JSONObject(strLoadedData);

                if(objLoadedData.has("last_visual_id"))
                    m_last_visual_id = objLoadedData.getInt("last_visual_id");

                if(objLoadedData.has("ls1"))
                    m_ls1 = objLoadedData.getString("ls1");

                if(objLoadedData.has("show_debug_notifications"))
                    m_show_debug_notifications = objLoadedData.getBoolean("show_debug_notifications");

                if(objLoadedData.has("last_app_verzia"))
                    m_last_app_verzia = objLoadedData.getString("last_app_verzia");

                if(objLoadedData.has("received"))
                {
                    JSONArray receivedList = objLoadedData.getJSONArray("received");

                    // Starts empty because ReceivedParameters only appends, and the replay also
                    // refills m_messages.
                    m_received = new ArrayList<>();
                    for(int i=0; i<receivedList.length(); i++)
                    {
                        JSONObject objParam = receivedList.getJSONObject(i);
                        ReceivedParameters(objParam);
                    }
                }

                if(objLoadedData.has("visuals"))
                {
                    JSONArray visualsList = objLoadedData.getJSONArray("visuals");

                    // Each visual is built from its saved JSON alone; no replayed message is
                    // passed to it here.
                    m_visuals = new ArrayList<>();
                    for(int i=0; i<visualsList.length(); i++)
                    {
                        JSONObject objVisual = visualsList.getJSONObject(i);
                        SyrirenVisualNotification visNot = new SyrirenVisualNotification(objVisual);
                        m_visuals.add(visNot);
                    }
                }
            }
        }
        catch (Exception exx) {}
    }

    /**
     * Builds a multi-line summary: the list sizes (a null list prints "NULL"), each visual's ID,
     * group string and message count, then LS1, the last ID and the debug flag.
     */
    public synchronized  String GetDebugInfo()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("Messages: "+(m_messages == null ? "NULL" : m_messages.size()));
        sb.append("\n");
        sb.append("Visuals: "+(m_visuals == null ? "NULL" : m_visuals.size()));

        if(m_visuals != null && m_visuals.size() > 0)
        {
            for (int i = 0; i < m_visuals.size(); i++)
            {
                SyrirenVisualNotification visNotif = m_visuals.get(i);

                sb.append("\n");
                sb.append("Visual [" + visNotif.GetNotificationID() + "]: " + visNotif.GetGroupString() + " (msgs: " + visNotif.GetMessagesCount() + ")");
            }
        }

        sb.append("\n");
        sb.append("LS1: "+m_ls1);

        sb.append("\n");
        sb.append("Last ID: " + m_last_visual_id);

        sb.append("\n");
        sb.append("Show debug notifs: " + m_show_debug_notifications);

        return sb.toString();
    }

    /**
     * Drops all in-memory state, saves that empty state and cancels every notification through the
     * given manager. m_last_visual_id is kept, so later IDs do not restart.
     */
    public synchronized void CancelAll(Context context, NotificationManager mgr)
    {
        m_messages = null;
        m_received = null;
        m_visuals = null;

        Save(context);

        mgr.cancelAll();
    }

    /**
     * Decides whether a message matches the filter. Each non-empty filter (group, timeline ID,
     * type) must equal the message's value, otherwise the message is kept; null or empty filters
     * match anything. The group is compared with the full group string, including the "!!" and
     * fa2code suffixes. keepPermanent spares permanent messages, and keepImportant spares
     * important ones whatever the other filters say. A null message is always removed.
     */
    protected boolean shouldRemoveMessage(SyrirenReceivedMessage msg, boolean keepPermanent, boolean keepImportant,
                                          String timelineId,String type, String group) {
        if (null == msg)
            return true;

        boolean shouldDelete = true;

        if (null != group && false == group.isEmpty())
            if(false == msg.GetGroupString().equals(group))
                shouldDelete = false;

        if (null != timelineId && false == timelineId.isEmpty())
            if(false == msg.GetTimelineID().equals(timelineId))
                shouldDelete = false;

        if (null != type && false == type.isEmpty())
            if (false == msg.GetType().equals(type))
                shouldDelete = false;

        if ((keepPermanent  == true)  && (msg.IsPermanent() == true))
            shouldDelete = false;

        if ((keepImportant == true) && (msg.IsImportant() == true))
            return false;

        return shouldDelete;
    }

    /* If the input parameter is true, then the Permanent or Important messages will not be deleted
     */
    public synchronized void CancelNotificationsByFilter(Context context, NotificationManager mgr,
                                                         boolean keepPermanent, boolean keepImportant,
                                                         String timelineId,String type, String group)
    {
        // Three passes apply the same filter: first the visuals and their messages, then the
        // received batches, then the flat message list. The later passes reach messages that no
        // visual holds. Save runs before the visuals are recomputed, so changes made by that
        // recompute wait for the next Save.
        boolean bCalculateVisuals = false;

        // With no visuals the method returns at once, so nothing is removed from the other lists
        // either.
        if(m_visuals == null)
            return;

        // phase 1: destroy messages and visuals

        for (Iterator<SyrirenVisualNotification> visuals = m_visuals.iterator();
             visuals.hasNext();)
        {
            SyrirenVisualNotification vis = visuals.next();

            boolean bMessagesRemoved = false;
            ArrayList<SyrirenReceivedMessage> messages = vis.GetMessages();
            // A visual that already holds no messages is dropped and its notification cancelled. A
            // null mgr changes only the in-memory state.
            if (null == messages || 0 == messages.size()) {
                if (null != mgr)
                    mgr.cancel(vis.GetNotificationID());
                visuals.remove();
                continue;
            }

            for (Iterator<SyrirenReceivedMessage> msgIt = messages.iterator();
                msgIt.hasNext();)
            {
                SyrirenReceivedMessage msg = msgIt.next();

                if(shouldRemoveMessage(msg, keepPermanent, keepImportant, timelineId,type, group))
                {
                    // Removed through the iterator so the loop over the messages stays valid.
                    msgIt.remove();

                    SyrirenReceivedParameters parms = msg.GetSyrirenReceivedParameters();
                    if(parms != null)
                        parms.Remove(msg);

                    if(m_received != null)
                    {
                        // The batch leaves m_received only once its last message is gone.
                        if(m_received.contains(parms))
                            if(parms.GetReceivedMessages() == null || parms.GetReceivedMessages().size() == 0)
                                m_received.remove(parms);
                    }
                    if(m_messages != null)
                        if (m_messages.contains(msg))
                            m_messages.remove(msg);

                    bMessagesRemoved = true;
                }
            }

            // The filter emptied this visual, so its notification is cancelled and the visual
            // dropped instead of being refreshed.
            if (null == messages || 0 == messages.size()) {
                if (null != mgr)
                    mgr.cancel(vis.GetNotificationID());
                visuals.remove();
                continue;
            }

            //ak boli nejake spravy odstranene, tak musime zmenit text vizualnej notifikacie
            if(bMessagesRemoved)
                bCalculateVisuals = true;

        }

        // phase 2: destroy received params that have no messages

        if(m_received == null)
            m_received = new ArrayList<>();

        // Batches that still hold matching messages lose them here, and batches left with none are
        // dropped.
        for (Iterator<SyrirenReceivedParameters> it=m_received.iterator();
            it.hasNext();)
        {
            SyrirenReceivedParameters rec = it.next();

            ArrayList<SyrirenReceivedMessage> messages = rec.GetReceivedMessages();
            if(messages == null || messages.size() == 0)
            {
                it.remove();
                continue;
            }

            for (Iterator<SyrirenReceivedMessage> msgIt = messages.iterator();
                msgIt.hasNext();)
            {
                SyrirenReceivedMessage msg = msgIt.next();
                if(shouldRemoveMessage(msg, keepPermanent, keepImportant, timelineId,type, group))
                {
                    msgIt.remove();
                }
            }

            if(messages == null || messages.size() == 0)
            {
                it.remove();
                continue;
            }
        }

        // phase 3: destroy messages matching the filter

        if(m_messages == null)
            m_messages = new ArrayList<>();

        // Removes matches from the flat list, including messages never assigned to a visual.
        for (Iterator<SyrirenReceivedMessage> it=m_messages.iterator(); it.hasNext();)
        {
            SyrirenReceivedMessage msg = it.next();
            if(shouldRemoveMessage(msg, keepPermanent, keepImportant, timelineId,type, group))
            {
                it.remove();
            }
        }

        // With no visual left, all three lists are reset to null and, if a manager was given,
        // every notification is cancelled.
        if(m_visuals.size() == 0)
        {
            m_messages = null;
            m_visuals = null;
            m_received = null;

            if (null != mgr)
            {
                mgr.cancelAll();
            }
        }

        Save(context);

        // Only visuals that lost some, but not all, of their messages trigger a text refresh.
        if(bCalculateVisuals)
            CalculateVisualsNoResources(context);
    }

    /**
     * Same filter with no group restriction.
     */
    public synchronized void CancelNotificationsByFilter(Context context, NotificationManager mgr,
                                                         boolean keepPermanent, boolean keepImportant,
                                                         String timelineId,String type) {
        CancelNotificationsByFilter(context, mgr, keepPermanent, keepImportant, timelineId, type, null);
    }

    /**
     * Removes every message with this timeline ID, including permanent and important ones.
     */
    public synchronized void CancelMessagesByTimelineId(Context context, NotificationManager mgr,
                                                        String timelineId)
    {
        CancelNotificationsByFilter(context, mgr, false, false, timelineId, null);
    }

    /**
     * Removes every message of this type, including permanent and important ones.
     */
    public synchronized void CancelMessagesByType(Context context, NotificationManager mgr,
                                                  String type)
    {
        CancelNotificationsByFilter(context, mgr, false, false, null, type);
    }

    /**
     * Keeps permanent and important messages and removes all others.
     */
    public synchronized void CancelAllButPermanent(Context context, NotificationManager mgr)
    {
        CancelNotificationsByFilter(context, mgr, true, true, null, null);
    }

    /**
     * Finds the visual with this notification ID and removes the messages of its group string. It
     * passes a null manager, so no system notification is cancelled from here. It returns right
     * after the first match, since the filter may have removed entries from m_visuals or set it to
     * null. An unknown ID changes nothing.
     */
    public synchronized void CancelSingle(Context context, int notificationId)
    {
        //vyhladaj visualnotification s danym ID

        if(m_visuals != null && m_visuals.size() > 0)
        {
            for (int i = 0; i < m_visuals.size(); i++)
            {
                SyrirenVisualNotification visNot = m_visuals.get(i);

                if(visNot.GetNotificationID() == notificationId)
                {
                    CancelNotificationsByFilter(context, null, false, false, null, null, visNot.GetGroupString());

                    // Empty lists are set back to null, the same state as before any message
                    // arrived, and then saved.
                    if(m_messages != null && m_messages.size() == 0)
                        m_messages = null;

                    if(m_visuals != null && m_visuals.size() == 0)
                        m_visuals = null;

                    Save(context);
                    return;
                }
            }
        }
    }
	/**
	 * Persisted with the rest of the state and shown in GetDebugInfo. It is public, so callers set
	 * it directly.
	 */
	public boolean m_show_debug_notifications = false;
}
