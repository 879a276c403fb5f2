/*
 * Wraps one message parsed from a received batch's JSON, reading each field with a default and
 * keeping a reference back to the batch. Every instance registers in a static map by GUID, and a
 * GUID is generated when the JSON has none, so getByGuid can find the message later.
 * GetGroupString builds the key the manager uses to gather messages into visual notifications.
 */
package sk.sollaza.edupagemonitor;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyrirenReceivedMessage
{
    private SyrirenReceivedParameters m_params;
    private JSONObject m_data;

    private JSONObject m_optionalData = null;

    private String m_timeline_id = null;
    private String m_text = null;
    private String m_type = null;
    /**
     * Shared by all instances; a message whose GUID repeats an earlier one replaces that entry.
     */
    private static HashMap<String, SyrirenReceivedMessage> _messageByGuid = new HashMap<>();

    private String m_group = null;
    private String m_childid = null;

    private boolean m_permanent = false;
    private boolean m_sound = false;
    private boolean m_important = false;

    private String m_guid = null;

    public SyrirenReceivedMessage(SyrirenReceivedParameters pars, JSONObject objMsg)
    {
        m_params = pars;
        m_data = objMsg;

        // optString returns an empty string, not null, for absent keys, so missing fields end up
        // empty. A missing "o" gives null.
        m_timeline_id = objMsg.optString("id");
        m_text = objMsg.optString("t");
        m_group = objMsg.optString("g");
        m_childid = objMsg.optString("sid");
        m_optionalData = objMsg.optJSONObject("o");
        m_type = objMsg.optString("y");
        m_guid = objMsg.optString("guid");

        // if guid is not specified we generate our own
        if (m_guid == null || m_guid.isEmpty()) {
            // The GUID is written by GetSaveJSON, so a reloaded message keeps the same key.
            m_guid = UUID.randomUUID().toString();
        }
        _messageByGuid.put(m_guid, this);

        //nastav group od rodicovskeho parametra, ak je potrebne
        if(m_group == null || m_group.length() == 0)
            m_group = pars.GetGroup();

        //osetri permanent notifikaciu (ak existuje optional objekt s permanent priznakom)
        m_permanent = false;
        // All three flags start false and come only from the optional "o" object: "p" for
        // permanent, "snd" for sound, "i" for important.
        if(m_optionalData != null && m_optionalData.has("p"))
            m_permanent = m_optionalData.optBoolean("p");

        //osetri sound
        m_sound = false;
        if(m_optionalData != null && m_optionalData.has("snd"))
            m_sound = m_optionalData.optBoolean("snd");

        //important
        m_important = false;
        if(m_optionalData != null && m_optionalData.has("i"))
            m_important = m_optionalData.optBoolean("i");
    }

    public static SyrirenReceivedMessage getByGuid(String guid) {
        return _messageByGuid.get(guid);
    }

    /**
     * Writes the raw fields back. The group is the resolved one, so a group inherited from the
     * batch is stored explicitly. The flags have no keys of their own and are read again from "o".
     */
    public JSONObject GetSaveJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put("id", m_timeline_id);
        obj.put("t", m_text);
        obj.put("g", m_group);
        obj.put("sid", m_childid);
        obj.put("o", m_optionalData);
        obj.put("guid", m_guid);
        obj.put("y", m_type);

        return obj;
    }

    public String GetGroupString()
    {
        // The group, plus "!!" when important, plus, for fa2code messages, the timeline ID or
        // "fa2code" when the ID is empty. For example, group "Math", important, type fa2code, id
        // "42" gives "Math!!42". An empty group gives "N/A" whatever the flags are.
        return (m_group == null || m_group.length() == 0) ? "N/A" : m_group + (m_important ? "!!" : "") + (m_type.equals("fa2code") ? ((m_timeline_id == null || m_timeline_id.isEmpty()) ? "fa2code" : m_timeline_id) : "");
    }

    public String GetGroupTitle() { return (m_group == null || m_group.length() == 0) ? "N/A" : m_group; }
    public String GetTimelineID() { return m_timeline_id == null ? "0" : m_timeline_id; }
    public String GetType() { return m_type == null ? "" : m_type; }
    public String GetText() { return (m_text == null || m_text.length() == 0) ? "N/A" : m_text; }
    /**
     * Asks the batch for its parameter object for this message's child ID and the given
     * notification ID, then adds the type. It returns "" when there is no batch or on a JSON
     * error.
     */
    public String GetParameters(int notificationId)
    {
        if(m_params == null)
            return "";

        try
        {
            JSONObject parametersObj = m_params.GetParametersObj(m_childid, notificationId);
            //add type to the resulting json
            parametersObj.put("type", GetType());
            return parametersObj.toString();
        }
        catch (JSONException e)
        {
            return "";
        }
    }

    public String getGuid() {
        return m_guid;
    }
    public Boolean IsPermanent() { return m_permanent; }
    public Boolean HasSound() { return m_sound; }
    public Boolean IsImportant() { return m_important; }

    public String getSyriren() { return m_params.getSyriren(); }
    public String getSyrirenUserid() { return m_params.getSyrirenUserid(); }

    public SyrirenReceivedParameters GetSyrirenReceivedParameters() { return m_params; }

    public JSONObject getOptionalData() { return m_optionalData; }

    public JSONArray getActions()
    {
        if(m_optionalData == null)
            return null;

        return m_optionalData.optJSONArray("a");
    }

    /**
     * Delegates to the batches' comparison and returns 0, treating the messages as equal, when
     * either side has no batch.
     */
    public int CompareParametersTo(SyrirenReceivedMessage msg)
    {
        if(m_params != null && msg.m_params != null)
            return m_params.CompareParametersTo(msg.m_params);

        return 0;
    }


}
