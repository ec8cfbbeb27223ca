package de.fentaro.gwx4;

import android.content.Context;
import android.content.SharedPreferences;

import de.fentaro.gwx4.util.FileLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Preferences {

    /**
     * Name of default global application preference set.
     */
    private static final String GLOBAL_PREFERENCES_NAME = "genesis";

    /**
     * Logger for this class
     */
    private static FileLogger.Logger logger = FileLogger.getLogger(Preferences.class.getSimpleName());

    /**
     * List containing all preference keys for global preference set.
     */

    private final static List<String> GLOBAL_PREF_KEYS = Arrays.asList(
            "UserName",
            "Password",
            "Server",
            "Path",
            "Client",
            "Port",
            "SSL",
            "AUTOLOGIN_FLAG",
            "SETTING_LEAVE_APP_DONT_ASK",
            "SETTING_DELETE_APP_DONT_ASK",
            "SETTING_DISPLAY_TASKS",
            "SETTING_DISPLAY_ONLY_UNFINISHED_TASKS",
            "SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS",
            "SETTING_DISPLAY_JOBS",
            "SETTING_DISPLAY_OPPORTUNITIES",
            "SETTING_DISPLAY_PHONECALLS",
            "SETTING_AUTO_LOGIN",
            "SETTING_FORCE_TABLET_MODE",
            "SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"
    );

    /**
     * Suffix for preference file for a user
     */
    public static final String PREFERENCE_SUFFIX = "_prefs";

    /**
     * Context for accessing preferences.
     */
    private Context context;

    /**
     * Instance of global SharedPreference set
     */
    private SharedPreferences appPrefs;

    /**
     * Stores single instance of this class, that's because Singleton pattern is used.
     */
    private static Preferences instance;

    /**
     * Map of default values for preference key/value pairs.
     * The values MUST BE compatible with SharedPreferences, so only primitive types can be used.
     * Default values ARE NOT persisted in preferences!
     */
    private static final Map<String, Object> DEFAULT_VALUES = new HashMap<String, Object>();

    static {
        // Each default's Java type decides which typed SharedPreferences getter getValue uses for
        // that key. A value stored under another type makes that getter throw ClassCastException.
        DEFAULT_VALUES.put("UserName", Product.DEF_USER_NAME);
        DEFAULT_VALUES.put("Password", Product.DEF_PASSWORD);
        DEFAULT_VALUES.put("Server", Product.DEF_SERVER);
        DEFAULT_VALUES.put("Path", Product.DEF_PATH);
        DEFAULT_VALUES.put("Client", Product.DEF_CLIENT);
        DEFAULT_VALUES.put("Port", Product.DEF_PORT);
        DEFAULT_VALUES.put("SSL", Product.DEF_SSL);
        DEFAULT_VALUES.put("AUTOLOGIN_FLAG", false);
        DEFAULT_VALUES.put("SETTING_LEAVE_APP_DONT_ASK", false);
        DEFAULT_VALUES.put("SETTING_DELETE_APP_DONT_ASK", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_TASKS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_ONLY_UNFINISHED_TASKS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_JOBS", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_OPPORTUNITIES", false);
        DEFAULT_VALUES.put("SETTING_DISPLAY_PHONECALLS", false);
        DEFAULT_VALUES.put("SETTING_AUTO_LOGIN", false);
        DEFAULT_VALUES.put("SETTING_FORCE_TABLET_MODE", false);
        DEFAULT_VALUES.put("SETTING_START_APP", Product.getDefaultAppId());
        DEFAULT_VALUES.put("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR", false);
    }

    /**
     * Private constructor.
     */
    private Preferences(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE. Renaming "genesis" would leave previously saved settings
        // behind in the old file.
        this.appPrefs = context.getSharedPreferences(GLOBAL_PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.commit();
    }

    /**
     * Return instance of Preferences class.
     *
     * @return instance of Preferences class.
     */
    public static Preferences getInstance(Context context) {
        // This is not synchronized, and the context of later calls is ignored. The first context
        // passed stays in use until clearInstance().
        if (instance == null)
            instance = new Preferences(context);
        return instance;
    }

    /**
     * Drops Preferences instance, so if next time someone will use getInstance(),
     * he will get a fresh reference to Preferences.
     */
    public static void clearInstance() {
        // DEFAULT_VALUES is static and survives this, including defaults added by getPreference or
        // setDefaultValue.
        instance = null;
    }

    /**
     * Clears all preferences within named set.
     *
     * @param prefName Preference set name.
     */
    private void wipePrefs(String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Writes supplied preference value to global preference set.
     *
     * @param key   Preference key.
     * @param value Value to be written.
     */
    public void setPreference(String key, Object value) {
        boolean secret = Constants.KEY_PASSWORD.equals(key);
        // Only the exact key KEY_PASSWORD is masked; every other value goes to the log in full.
        logger.w("setPreference(" + key + ", " + (secret ? "***" : value) + " ");
        setValue(GLOBAL_PREFERENCES_NAME, key, value);
        // For a key without a registered default, this read-back registers the written value as its
        // default, which binds later reads of that key to the getter for that value's type.
        logger.w("CHECK(" + key + "):" + isKeyExists(GLOBAL_PREFERENCES_NAME, key) + " , " + (secret ? "***" : getPreference(key, value)));
    }

    /**
     * Retrieves supplied preference value from global preference set.
     *
     * @param key        Preference key.
     * @param defaultVal Default value.
     * @return Object with value of global preference or default value if no such value found.
     */
    public Object getPreference(String key, Object defaultVal) {
        // The first default given for a key is kept for the life of the process. After
        // getPreference("X", 5), a later getPreference("X", "a") returns the stored int or 5,
        // never "a".
        if (!DEFAULT_VALUES.containsKey(key))
            DEFAULT_VALUES.put(key, defaultVal);
        if (!DEFAULT_VALUES.containsKey(key))
            DEFAULT_VALUES.put(key, defaultVal);
        // When nothing is stored, this yields the registered default rather than defaultVal. For
        // example, getPreference("SETTING_AUTO_LOGIN", true) returns false.
        Object value = getValue(GLOBAL_PREFERENCES_NAME, "", key);
        logger.w("getPreference(" + key + "): " + (Constants.KEY_PASSWORD.equals(key) ? "***" : value));
        // defaultVal comes back only when getValue yields null, as with a registered null default,
        // or a stored key whose default has an unhandled type such as Float.
        return (value != null) ? value : defaultVal;
    }

    /**
     * Removes a preference from global preference set.
     *
     * @param key Preference key.
     */
    public void removePreference(String key) {
        // Removes only the stored value; the registered default stays, so later reads return it.
        removePreference(GLOBAL_PREFERENCES_NAME, key);
    }

    /**
     * Private method for removing a preference from preference set supplied.
     *
     * @param prefName Preference set name.
     * @param key      Preference key (without prefix).
     */
    private void removePreference(String prefName, String key) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        } else
            logger.e("REMOVE - " + prefName + " preference set is null!");
    }

    /**
     * Returns preference value from given preference set for the prefixed key.
     *
     * @param prefName Preference set name.
     * @param prefixe  Preference key prefix.
     * @param key      Preference key not prefixed. see DEFAULT_VALUES to find supported keys.
     * @return Object containing preference value, the default value if the key is not stored,
     *         or null if the preference set is null or the value type is not supported.
     */
    private Object getValue(String prefName, String prefixe, String key) {
        Object value = null;
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        if (prefs != null) {
            value = DEFAULT_VALUES.get(key);
            // Callers pass an empty prefix, so the full key is the bare key.
            String fullKey = (prefixe + key);
            if (prefs.contains(fullKey)) {
                Object stored = null;
                if (value instanceof String)
                    stored = prefs.getString(fullKey, (String) value);
                else if (value instanceof Boolean)
                    stored = prefs.getBoolean(fullKey, (Boolean) value);
                else if (value instanceof Integer)
                    stored = prefs.getInt(fullKey, (Integer) value);
                else if (value instanceof Long)
                    stored = prefs.getLong(fullKey, (Long) value);
                value = stored;
            }
        } else
            logger.e("GET - " + prefName + " preference set is null!");
        return value;
    }

    /**
     * Checks for the existence of the given value/key in the global SharedPreferences (without prefix).
     *
     * @param key           Preference without prefix.
     * @return              True if preference is found, otherwise false.
     */
    public boolean isKeyExists(String key) {
        boolean isExists = false;
        // Only keys listed in GLOBAL_PREF_KEYS are looked up; any other key reports false even
        // when a value is stored.
        if (GLOBAL_PREF_KEYS.contains(key)) {
            isExists = isKeyExists(GLOBAL_PREFERENCES_NAME, key);
        } else {
            logger.e("CONTAINS - Preference key not found: " + key);
        }
        return isExists;
    }

    /**
     * Private method for checking existence of given value/key in the SharedPreferences with given name.
     *
     * @param prefName Name of preferences
     * @param key      also referred to as property
     * @return bool
     */
    private boolean isKeyExists(String prefName, String key) {
        boolean isExists= false;
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        if (prefs != null) {
            isExists =  prefs.contains(key);
        } else {
            logger.e("CONTAINS - " + prefName + " preference set is null!");
        }
        return isExists;
    }

    /**
     * Writes value to preference supplied by preference set name and key.
     *
     * @param prefName Preference set name.
     * @param fullKey  Preference key prefixed.
     * @param value    Object containing value to be written.
     */
    private void setValue(String prefName, String fullKey, Object value) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Only String, Boolean, Integer and Long are written. For null, Float or any other type,
        // the error is logged, nothing is stored, and any earlier value stays in place.
        if (value instanceof String)
            editor.putString(fullKey, (String) value);
        else if (value instanceof Boolean)
            editor.putBoolean(fullKey, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(fullKey, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(fullKey, (Long) value);
        else
            logger.e("Can't match value type!!");
        // commit() blocks until the write finishes; its success flag is not checked.
        editor.commit();
    }

    /**
     * Replaces any registered default, which also changes the getter type used by later reads of
     * the key.
     */
    public void setDefaultValue(String key, Object value) {
        DEFAULT_VALUES.put(key, value);
    }
}
