/*
 * Holds the signed-in user's session data: connection settings, license flags, the list of apps,
 * per-type permissions and two datasets loaded from the server. loadHintText fetches object-type
 * JSON through ServerCalls and posts it to a Handler on the main looper, which fills
 * searchFieldsTitle_list and then notifies hintTextSubscribtions. reloadUgrList fetches users,
 * groups and resources, turns each entry into a ParticipantData of type 0, 1 or 2, and hands the
 * result to setUgrList. setUgrList also derives a second list without empty groups. Nothing here
 * is persisted.
 */
package de.fentaro.gwx4;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.inject.Singleton;

import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.notifier.Notifier;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.Ugr;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UserProfile is not a persistent class. It only exists during the current
 * running session.
 */
@Singleton
public class UserProfile {

    public final static int USER_SENSITIVE = 0;

    private static FileLogger.Logger logger = FileLogger.getLogger(UserProfile.class.getSimpleName());

    /**
     * The single shared ServerCalls instance, used by loadHintText and loadUgrList for every web
     * service call.
     */
    private final ServerCalls serverCalls = ServerCalls.getInstance();

    /**
     * gguid is the user's own id; getUniqueAccountId combines it with host, and the self-excluded
     * list getters use it to drop the user's own entry.
     */
    private String userName, password, gguid, displayName, description, client,
            host, path;
    private int port;
    private boolean autoLogin, SSL;
    /**
     * These change flags can only be set to true; this class offers no way to clear them for the
     * life of the object.
     */
    private boolean rowsPerPageChanged = false;
    private boolean isExchangeConnectTaskLicensed = false;
    private boolean isExchangeConnectAppointmentLicensed = false;
    private boolean connectionTimeoutChanged = false;
    /**
     * Created lazily by addAppLicense, so getAppsLicenses returns null until the first license is
     * added.
     */
    private HashMap<String, Boolean> appsLicenses;
    /**
     * ugr_list_has_members is always rebuilt from ugr_list in setUgrList, so both are null
     * together or both set.
     */
    private ArrayList<ParticipantData> ugr_list, ugr_list_has_members;
    /**
     * Created lazily by addApp; getApps returns null before the first app is added.
     */
    private ArrayList<Application> userApps;
    /**
     * Its deliver() is called on the main thread after each batch of hint texts has been merged
     * into searchFieldsTitle_list.
     */
    public Notifier hintTextSubscribtions = new Notifier();

    /**
     * Maps an object type to its permission value; types never set give null from
     * getTypePermission, not 0.
     */
    private final HashMap<String, Integer> type_permission = new HashMap<String, Integer>();
    /**
     * Filled only by the handler. Entries accumulate across loads and are never removed, and
     * getSearchFieldsTitles hands out this live map.
     */
    private final HashMap<String, String> searchFieldsTitle_list = new HashMap<String, String>();

    /**
     * Bound to the main looper, so the merge and the subscriber notification run on the main
     * thread whatever thread called loadHintText.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // hint texts loaded by loadHintText()
                case 61:
                    @SuppressWarnings("unchecked")
                    HashMap<String, JSONObject> object_type_list = (HashMap<String, JSONObject>) msg.obj;
                    // Merging before deliver() lets subscribers read the updated map. deliver()
                    // runs even when nothing was loaded.
                    extractHintTextsFrom(object_type_list);
                    hintTextSubscribtions.deliver();
                    break;
            }
        }

        // For each object type, "searchFieldsString" wins over "searchFieldsTitle" when both
        // exist: {"searchFieldsString":"a","searchFieldsTitle":"b"} stores "a". Null entries and
        // entries with neither key are skipped, so the value from an earlier load stays.
        protected void extractHintTextsFrom(HashMap<String, JSONObject> object_type_list) {
            if (object_type_list != null) {
                for (String object_type : object_type_list.keySet()) {
                    JSONObject jsonObj = object_type_list.get(object_type);
                    if (jsonObj != null && (jsonObj.has("searchFieldsString") || jsonObj.has("searchFieldsTitle"))) {
                        String s = jsonObj.has("searchFieldsString") ? "searchFieldsString" : "searchFieldsTitle";
                        try {
                            searchFieldsTitle_list.put(object_type, jsonObj
                                    .getString(s));
                        } catch (JSONException e) {
                            // A failing entry is only printed; the loop goes on with the remaining
                            // object types.
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    };

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGGUID() {
        return gguid;
    }

    public void setGGUID(String gguid) {
        this.gguid = gguid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String display_name) {
        this.displayName = display_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isSSL() {
        return SSL;
    }

    public void setSSL(boolean isSSL) {
        this.SSL = isSSL;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * With prefix "rows", gguid "G1" and host "h" the key is "rows_G1_h". A null gguid or host
     * becomes the text "null" through string concatenation.
     */
    public String getUniquePrefKey(String prefix) {
        return prefix + "_" + getUniqueAccountId();
    }

    /**
     * The server call runs synchronously on the calling thread. A failure is printed and still
     * produces a message, with a null payload, so subscribers are notified either way.
     */
    public void loadHintText() {
        HashMap<String, JSONObject> object_type_list = null;
        try {
            object_type_list = serverCalls.getObjectTypeListFromWebService(Binder
                    .getCallingPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Message.obtain takes a message from the pool; setTarget plus sendToTarget queue it on
        // the main-looper handler above.
        Message msg = Message.obtain();
        msg.what = 61;
        msg.obj = object_type_list;
        msg.setTarget(handler);
        msg.sendToTarget();
    }

    /**
     * When loadUgrList returns null because of a malformed entry, setUgrList(null) clears both
     * stored lists.
     */
    public void reloadUgrList() {
        setUgrList(loadUgrList());
    }

    /**
     * All three fetches share one try block, so a failing fetch leaves it and every later list
     * null. If the group fetch throws, users are kept but groups and resources are missing. A null
     * list is skipped, but any entry without a "fields" object makes the whole method return null.
     */
    private ArrayList<ParticipantData> loadUgrList() {
        JSONArray user_list = null, group_list = null, resource_list = null;
        JSONObject jsonObj;
        String heading, subtext, gguid;
        int user_type, members;

        try {
            user_list = serverCalls.getUserListFromWebService(Binder
                    .getCallingPid());
            group_list = serverCalls.getGroupListFromWebService(Binder
                    .getCallingPid());
            resource_list = serverCalls.getResourceListFromWebService(Binder
                    .getCallingPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This local list shadows the field; it only reaches the field through setUgrList.
        ArrayList<ParticipantData> ugr_list = new ArrayList<ParticipantData>();
        if (user_list != null) {
            for (int i = 0; i < user_list.length(); i++) {
                jsonObj = null;
                try {
                    jsonObj = ((JSONObject) user_list.get(i))
                            .getJSONObject("fields");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Reset for each entry so a value from the previous entry cannot carry over into
                // this one.
                heading = null;
                subtext = null;
                gguid = null;
                user_type = 0;
                members = 0;
                if (jsonObj != null) {
                    try {
                        // If a later getString fails, the entry is still added with the fields
                        // read so far. A missing display name gives gguid set, heading null and
                        // subtext null.
                        gguid = jsonObj.getString(Ugr.GGUID.name);
                        heading = jsonObj.getString(Ugr.DISPLAYNAME.name);
                        subtext = jsonObj.optString(Ugr.DESCRIPTION.name,
                                null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ugr_list.add(new ParticipantData(gguid, heading, subtext, user_type,
                            members));
                } else {
                    // Returns null and discards the entries already collected, including those
                    // from earlier categories.
                    return null;
                }
            }
        }
        if (group_list != null) {
            for (int i = 0; i < group_list.length(); i++) {
                jsonObj = null;
                try {
                    jsonObj = ((JSONObject) group_list.get(i))
                            .getJSONObject("fields");
                    // The member count comes from the top-level "members" array and is written
                    // into "fields" under Ugr.MEMBERS.name so that the read below finds it. A
                    // "members" array of 3 gives members = 3. An absent or empty array leaves
                    // "fields" unchanged.
                    JSONObject o = ((JSONObject) group_list.get(i));
                    if (!o.isNull("members")) {
                        JSONArray jsonMembers = o.optJSONArray("members");
                        if (jsonMembers != null && jsonMembers.length() > 0)
                            jsonObj.put(Ugr.MEMBERS.name, jsonMembers.length());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                heading = null;
                subtext = null;
                gguid = null;
                // Type 1 marks groups; setUgrList uses this value to drop groups without members.
                user_type = 1;
                members = 0;
                if (jsonObj != null) {
                    try {
                        gguid = jsonObj.getString(Ugr.GGUID.name);
                        heading = jsonObj.getString(Ugr.DISPLAYNAME.name);
                        subtext = jsonObj.optString(Ugr.DESCRIPTION.name,
                                null);
                        // isNull is true for a missing key and for JSON null, and in both cases
                        // members stays 0.
                        if (!jsonObj.isNull(Ugr.MEMBERS.name))
                            members = jsonObj.getInt(Ugr.MEMBERS.name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ugr_list.add(new ParticipantData(gguid, heading, subtext, user_type,
                            members));
                } else {
                    return null;
                }
            }
        }
        if (resource_list != null) {
            for (int i = 0; i < resource_list.length(); i++) {
                jsonObj = null;
                try {
                    jsonObj = ((JSONObject) resource_list.get(i))
                            .getJSONObject("fields");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                heading = null;
                subtext = null;
                gguid = null;
                // Type 2 marks resources, which setUgrList always keeps.
                user_type = 2;
                members = 0;
                if (jsonObj != null) {
                    try {
                        gguid = jsonObj.getString(Ugr.GGUID.name);
                        heading = jsonObj.getString(Ugr.DISPLAYNAME.name);
                        subtext = jsonObj.optString(Ugr.DESCRIPTION.name,
                                null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ugr_list.add(new ParticipantData(gguid, heading, subtext, user_type,
                            members));
                } else {
                    return null;
                }
            }
        }
        // The order is users, then groups, then resources, each in the order the server returned
        // them.
        return ugr_list;
    }

    public boolean isUgrListEmpty() {
        return ugr_list == null || ugr_list.isEmpty();
    }

    public boolean isUgrListNotEmpty() {
        return !isUgrListEmpty();
    }

    public ArrayList<ParticipantData> getUgrList() {
        // Callers get copies made by ParticipantData.copy, so changes to them leave the stored
        // list alone. The result is an empty list, not null, before any list is set.
        return ugr_list == null ? new ArrayList<ParticipantData>() : deepcopyUgrList(ugr_list);
    }

    private ArrayList<ParticipantData> deepcopyUgrList(ArrayList<ParticipantData> ugrList) {
        ArrayList<ParticipantData> result = new ArrayList<ParticipantData>();

        for (ParticipantData participantData : ugrList) {
            result.add(participantData.copy());
        }
        return result;
    }

    /**
     * @return list of ugr_list
     */
    public ArrayList<ParticipantData> getUgrListSelfExcluded() {
        // Unlike getUgrList this returns null when no list is set, and the list it returns shares
        // the stored ParticipantData objects. Entries with a null gguid are kept. If the user's
        // own gguid is null, nothing is dropped.
        ArrayList<ParticipantData> ugr_list_se;
        if (ugr_list == null) {
            ugr_list_se = null;
        } else {
            ugr_list_se = new ArrayList<ParticipantData>();
            for (ParticipantData p : ugr_list) {
                if (p.getGguid() == null || !p.getGguid().equals(gguid)) {
                    ugr_list_se.add(p);
                }
            }
        }
        return ugr_list_se;
    }

    /**
     * @return list of ugr_list but without empty groups
     */
    public ArrayList<ParticipantData> getUgrListWithoutEmptyGroupsSelfExcluded() {
        // Same filter as getUgrListSelfExcluded, applied to the list without empty groups.
        ArrayList<ParticipantData> ugr_list_se;
        if (ugr_list_has_members == null) {
            ugr_list_se = null;
        } else {
            ugr_list_se = new ArrayList<ParticipantData>();
            for (ParticipantData p : ugr_list_has_members) {
                if (p.getGguid() == null || !p.getGguid().equals(gguid)) {
                    ugr_list_se.add(p);
                }
            }
        }
        return ugr_list_se;
    }

    public ArrayList<ParticipantData> getUgrListWithoutEmptyGroups() {
        // Returns the stored list itself, not a copy.
        return ugr_list_has_members;
    }

    /**
     * Keeps the caller's list by reference. Groups stay in the derived list only with members > 0,
     * and every other type always stays: [user, group with 0 members, group with 2, resource]
     * becomes [user, group with 2, resource].
     */
    public void setUgrList(ArrayList<ParticipantData> ugr_list) {
        this.ugr_list = ugr_list;
        if (ugr_list != null) {
            ugr_list_has_members = new ArrayList<ParticipantData>();
            for (ParticipantData p : ugr_list) {
                if (p.getType() == 1) {
                    if (p.getMembers() > 0)
                        ugr_list_has_members.add(p);
                } else {
                    ugr_list_has_members.add(p);
                }
            }
        } else
            this.ugr_list_has_members = null;
    }

    public String getUniqueAccountId() {
        // With gguid "G1" and host "h" this gives "G1_h".
        return gguid + "_" + host;
    }

    public void setRowsPerPageChanged() {
        rowsPerPageChanged = true;
    }

    public boolean isRowsPerPageChanged() {
        return rowsPerPageChanged;
    }

    /**
     * Determine if the user is licensed for ExchangeConnect tasks.
     *
     * @return - true if yes, otherwise no.
     */
    public boolean isExchangeConnectTaskLicensed() {
        return isExchangeConnectTaskLicensed;
    }

    /**
     * Set the user's exchangeConnect tasks license value.
     *
     * @param isExchangeConnectTaskLicensed
     */
    public void setExchangeConnectTaskLicensed(boolean isExchangeConnectTaskLicensed) {
        this.isExchangeConnectTaskLicensed = isExchangeConnectTaskLicensed;
    }

    /**
     * Determine if the user is licensed for ExchangeConnect appointments.
     *
     * @return - true if yes, otherwise no.
     */
    public boolean isExchangeConnectAppointmentLicensed() {
        return isExchangeConnectAppointmentLicensed;
    }

    /**
     * Set the user's exchangeConnect appointment license value.
     *
     * @param isExchangeConnectAppointmentLicensed
     */
    public void setExchangeConnectAppointmentLicensed(boolean isExchangeConnectAppointmentLicensed) {
        this.isExchangeConnectAppointmentLicensed = isExchangeConnectAppointmentLicensed;
    }

    public void setConnectionTimeoutChanged() {
        connectionTimeoutChanged = true;
    }

    public boolean isConnectionTimeoutChanged() {
        return connectionTimeoutChanged;
    }

    /**
     * Adding a key that already exists overwrites its earlier value.
     */
    public void addAppLicense(String key, boolean userActived) {
        if (appsLicenses == null) {
            appsLicenses = new HashMap<String, Boolean>();
        }

        appsLicenses.put(key, userActived);
    }

    /**
     * Gives false when no license was ever added, when the key is unknown, or when the stored
     * value is false.
     */
    public boolean getAppLicense(String key) {
        boolean result = false;
        if (appsLicenses != null) {
            Boolean license = appsLicenses.get(key);
            if (license != null && license) {
                result = true;
            }
        }
        return result;
    }

    public HashMap<String, Boolean> getAppsLicenses() {
        return appsLicenses;
    }

    public HashMap<String, String> getSearchFieldsTitles() {
        return searchFieldsTitle_list;
    }

    /**
     * Duplicates are not checked; the same app can be added twice.
     */
    public void addApp(Application app) {
        if (userApps == null) {
            userApps = new ArrayList<Application>();
        }

        userApps.add(app);
    }

    public ArrayList<Application> getApps() {
        return userApps;
    }

    /**
     * Scans the list in order and stops at the first app with a matching id; gives false while no
     * apps were added.
     */
    public boolean hasApp(int id) {
        boolean result = false;

        if (getApps() != null) {
            for (Application app : getApps()) {
                if (app.getAppId() == id) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public Integer getTypePermission(String type) {
        return type_permission.get(type);
    }

    public void setTypePermission(String type, Integer permission) {
        type_permission.put(type, permission);
    }

    /**
     * @return UserProfile information as a ParticipantData object.
     */
    public ParticipantData getUserAsParticipantData() {
        // Builds a new object on each call, with type 0 like the user entries from loadUgrList and
        // a member count of 0.
        return new ParticipantData(gguid, displayName, description, 0, 0);
    }
}
