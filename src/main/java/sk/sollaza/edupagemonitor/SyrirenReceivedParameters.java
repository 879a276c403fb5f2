/*
 * Wraps one JSON parameters object: the constructor copies its string fields, ensures a guid (a
 * random UUID when none is given), registers the instance in a static guid map and builds a
 * SyrirenReceivedMessage for each object in its "data" array, passing itself as parent.
 * GetSaveJSON writes the same fields and the messages back, so a saved object can be rebuilt under
 * the same guid. GetParametersObj builds a smaller object for one notification, and
 * CompareParametersTo ranks two instances by the prefix of their syriren_userid.
 */
package sk.sollaza.edupagemonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyrirenReceivedParameters
{
    private JSONObject m_parameters;
    private String m_datum;
    private String m_portal_userid;
    private String m_syriren;
    private String m_syriren_meno;
    private String m_syriren_userid;
    private String m_user_meno;
    private String m_guid;

    private ArrayList<SyrirenReceivedMessage> m_messages = null;

    /**
     * Static registry shared by every instance and filled only by the constructor; nothing here
     * removes entries, and a later instance with the same guid replaces the earlier one.
     */
    private static HashMap<String, SyrirenReceivedParameters> _paramsByGuid = new HashMap<>();

    static public SyrirenReceivedParameters getByGuid(String guid) {
        return _paramsByGuid.get(guid);
    }

    /**
     * optString gives an empty string for a missing key, so absent fields become "" rather than
     * null.
     */
    public SyrirenReceivedParameters(JSONObject parameters) {
        m_parameters = parameters;
        m_datum = parameters.optString("datum");
        m_portal_userid = parameters.optString("portal_userid");
        m_syriren = parameters.optString("syriren");
        m_syriren_meno = parameters.optString("syriren_meno");
        m_syriren_userid = parameters.optString("syriren_userid");
        m_user_meno = parameters.optString("user_meno");
        m_guid = parameters.optString("guid");
        if (m_guid == null || m_guid.isEmpty()) {
            m_guid = UUID.randomUUID().toString();
        }
        // Registration happens before the messages are built, so the instance is already in the
        // map when each message receives it as parent.
        _paramsByGuid.put(m_guid, this);

        Object data = parameters.opt("data");
        // Only an array under "data" yields messages; otherwise m_messages stays null, and
        // GetSaveJSON then writes no "data".
        if (data != null && data instanceof JSONArray) {
            JSONArray dataArr = (JSONArray)data;
            m_messages = new ArrayList<>();
            for (int i=0;i<dataArr.length();i++) {
                // Entries that are not JSON objects are skipped silently, e.g. data [{...}, 5]
                // yields one message.
                try {
                    JSONObject obj = dataArr.getJSONObject(i);
                    m_messages.add(new SyrirenReceivedMessage(this, obj));
                } catch (JSONException ex) {
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match of the syriren field against the marker.
     */
    public boolean IsHiddenNotification() {
        return (m_syriren != null && m_syriren.equals("!HIDDEN!"));
    }

    public ArrayList<SyrirenReceivedMessage> GetReceivedMessages() {
        return m_messages;
    }

    /**
     * An empty or missing user_meno falls back to the group "Syriren".
     */
    public String GetGroup() {
        if (m_user_meno == null || m_user_meno.isEmpty()) {
            return "Syriren";
        }
        return m_user_meno;
    }

    public String getGuid() {
        return m_guid;
    }

    public JSONObject GetSaveJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("datum", m_datum);
        obj.put("portal_userid", m_portal_userid);
        obj.put("syriren", m_syriren);
        obj.put("syriren_meno", m_syriren_meno);
        obj.put("syriren_userid", m_syriren_userid);
        obj.put("user_meno", m_user_meno);
        // The guid is always written, even when it was generated, so reloading keeps the same key
        // in the registry.
        obj.put("guid", m_guid);

        if (m_messages != null) {
            JSONArray data = new JSONArray();
            for (int i=0;i<m_messages.size();i++) {
                data.put(m_messages.get(i).GetSaveJSON());
            }
            obj.put("data", data);
        }

        return obj;
    }

    public JSONObject GetParametersObj(String child, int notification_id) throws JSONException {
        JSONObject obj = new JSONObject();
        if (m_syriren_userid != null) obj.put("syriren_userid", m_syriren_userid);
        if (m_syriren_meno != null) obj.put("syriren_meno", m_syriren_meno);
        if (m_syriren != null) obj.put("syriren", m_syriren);

        // childid is added only for a non-empty child, while notification_id is always added; e.g.
        // child null and id 7 give the three syriren fields plus "notification_id":7.
        if (child != null && !child.isEmpty()) obj.put("childid", child);
        obj.put("notification_id", notification_id);

        return obj;
    }

    /**
     * Returns null when building the JSON fails, so callers must handle a null string.
     */
    public String GetParameters(String child, int notification_id) {
        try {
            return GetParametersObj(child, notification_id).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * No-op when there is no message list or the message is not in it; otherwise removes the first
     * equal element.
     */
    public void Remove(SyrirenReceivedMessage rmsg) {
        if (m_messages != null && m_messages.contains(rmsg)) {
            m_messages.remove(rmsg);
        }
    }

    /**
     * Case-sensitive prefix rank: "Student" 1, "Ucitel" 2, "Rodic" 3, null or any other value 0.
     */
    private static int GetUserVaha(String syriren_userid) {
        if (syriren_userid == null) {
            return 0;
        }
        if (syriren_userid.startsWith("Student")) return 1;
        if (syriren_userid.startsWith("Ucitel")) return 2;
        if (syriren_userid.startsWith("Rodic")) return 3;
        return 0;
    }

    /**
     * Positive when this instance outranks the target, and a null target counts as rank 0; e.g.
     * "Rodic…" against "Student…" gives 3 - 1 = 2.
     */
    public int CompareParametersTo(SyrirenReceivedParameters p_target) {
        int src_vaha = GetUserVaha(this.m_syriren_userid);
        int trg_vaha = p_target == null ? 0 : GetUserVaha(p_target.m_syriren_userid);
        return src_vaha - trg_vaha;
    }

    public String getSyriren() {
        return m_syriren;
    }

    public String getSyrirenUserid() {
        return m_syriren_userid;
    }
}
