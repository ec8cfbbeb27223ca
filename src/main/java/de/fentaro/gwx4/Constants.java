/*
 * Collects the app's shared constants as fields of an interface, which makes each one implicitly
 * public static final. The groups are SharedPreferences keys, Handler task ids, Loader ids, Bundle
 * keys, permission levels, activity request and result codes, animation ids and data ids. Each
 * group is read on its own, so the same small number, such as 1, appears in several groups. Within
 * each group shown here the values are distinct. Several string values are repeated as literals in
 * Preferences (its key list and default map), so changing a value here needs the same change
 * there.
 */
package de.fentaro.gwx4;

public interface Constants
{
    /**
     * Preferences has neither a default nor a global-key entry for this key. Its public
     * isKeyExists(String) therefore returns false and logs an error for it. The first
     * getPreference call registers the caller's default, and that default's type then picks the
     * typed getter used for every later read.
     */
    String PREF_FIRST_START                             = "FIRST_START";

    // Keys in SharedPreferences

    // autologin
    String PREF_KEY_LOGIN_FLAG                          = "AUTOLOGIN_FLAG";

    // Application
    String PREF_KEY_DELETE_APP_DONT_ASK                 = "SETTING_DELETE_APP_DONT_ASK";
    String PREF_KEY_LEAVE_APP_DONT_ASK                  = "SETTING_LEAVE_APP_DONT_ASK";
    /**
     * Preferences gives this key the default Product.getDefaultAppId() but leaves it out of its
     * global key list. The public isKeyExists(String) therefore reports false for it even when a
     * value is stored.
     */
    String PREF_KEY_STARTUP_APPLICATION                 = "SETTING_START_APP";
    String PREF_KEY_FORCE_TABLET_MODE                   = "SETTING_FORCE_TABLET_MODE";

    // Display settings
    String PREF_KEY_DISPLAY_TASKS                       = "SETTING_DISPLAY_TASKS";
    String PREF_KEY_DISPLAY_ONLY_UNFINISHED_TASKS       = "SETTING_DISPLAY_ONLY_UNFINISHED_TASKS";
    String PREF_KEY_DISPLAY_FINISHED_BUT_OPEN_TASKS     = "SETTING_DISPLAY_FINISHED_BUT_OPEN_TASKS";
    String PREF_KEY_DISPLAY_JOBS                        = "SETTING_DISPLAY_JOBS";
    String PREF_KEY_DISPLAY_OPPORTUNITIES               = "SETTING_DISPLAY_OPPORTUNITIES";
    String PREF_KEY_DISPLAY_PHONECALLS                  = "SETTING_DISPLAY_PHONECALLS";
    String PREF_KEY_SHOW_PHONE_CALLS_IN_CALENDAR        = "SETTING_SHOW_PHONE_CALLS_IN_CALENDAR";

    // Other settings
    String PREF_KEY_SEMESTER_GGUID                      = "SEMESTER_GGUID";
    String PREF_KEY_AUTO_LOGIN                          = "SETTING_AUTO_LOGIN";
    // Don't show the "new app available" dialog anymore.
    String PREF_KEY_DONT_SHOW_NEW_APP_AVAILABLE_DIALOG  = "DONT_SHOW_NEW_APP_AVAILABLE_DIALOG";

    // Tasks for handler
    int TASK_ID_CONTACT_IMAGE_LOADED                    = 1;
    int TASK_ID_ADDRESSID_ACQUIRED_FROM_PARTICIPANTID   = 2;
    int TASK_ID_PROCESS_CURSOR                          = 3;
    int TASK_ID_ANIMATION_CLOSE                         = 4;
    int TASK_ID_ANIMATION_CLOSE_AND_LOGIN               = 5;
    int TASK_ID_ANIMATION_OPEN_AGAIN                    = 6;

    int TASK_ID_CLOSE_EDIT                              = 7;
    int TASK_ID_START_NEW_MODE                          = 8;
    int TASK_ID_DISPLAY_MAP                             = 9;
    int TASK_ID_DISPLAY_PARTICIPANTS_DIALOG             = 10;
    int TASK_ID_DISPLAY_ERROR                           = 11;
    int TASK_ID_JUMP_TO_COMPANY                         = 12;
    int TASK_ID_END_NEW_MODE                            = 13;
    int TASK_ID_THUMBNAIL_LOADED                        = 14;
    int TASK_ID_ENABLE_EDIT_BUTTON                      = 15;
    int TASK_ID_REFRESH_CALENDAR_TITLE                  = 16;
    int TASK_ID_IMAGE_SELECTED                          = 17;
    int TASK_ID_IMAGE_CREATED                           = 18;
    int TASK_ID_DISMISS                                 = 19;
    int TASK_ID_REFRESH_ADAPTER                         = 20;

    int TASK_ID_WRITE_BACK_ORIGINAL_PORT                = 21;
    int TASK_ID_THREAD_FINISHED                         = 26;
    int TASK_ID_LEAVE_APPOINTMENT                       = 28;
    int TASK_ID_DELETE_APPOINTMENT                      = 29;
    int TASK_ID_LEAVE_APPOINTMENT_DONT_ASK              = 30;
    int TASK_ID_DELETE_APPOINTMENT_DONT_ASK             = 31;
    int TASK_ID_CLOSE_FRAGMENT                          = 32;
    int TASK_ID_OPEN_APPLICATON                         = 33;
    int TASK_ID_DISPLAY_CLOSE_DIALOG                    = 34;
    int TASK_ID_COULDNT_DELETE                          = 36;
    int TASK_ID_COULDNT_LEAVE                           = 37;
    int TASK_ID_SET_LOGIN_INFO_TEXT                     = 38;
    int TASK_ID_SET_LOGIN_INFO_VISIBILITY               = 39;
    int TASK_ID_GET_APPS_LICENSES                       = 40;
    int TASK_ID_OPEN_DETAILS                            = 41;
    int TASK_ID_ADDRESSID_ACQUIRED_FROM_COMPANY_CONTACT_PERSONID = 45;
    int TASK_ID_JUMP_TO_CONTACT                         = 46;
    int TASK_ID_DISPLAY_SELECT_CONTACT_DIALOG           = 47;
    int TASK_ID_DOCUMENT_LOAD_ERROR                     = 48;
    int TASK_ID_CONTACT_IMAGE_LOADING                   = 49;
    int TASK_ID_CONTACT_IMAGE_NOT_EXISTS                = 50;
    int TASK_ID_PHOTO_UPLOAD_ENTER_NAME                 = 51;
    int TASK_ID_LAYER_AFTER_FRAGMENT_RECREATION         = 52;
    int TASK_ID_LAYER_PLAY_ANIMATION                    = 53;
    int TASK_ID_LAYER_MAKE_PREVIEW_IMAGE                = 54;
    int TASK_ID_LAYER_ADD_FRAGMENTS                     = 55;
    int TASK_ID_END_NEW_MODE_SUCCESS                    = 56;
    int TASK_ID_END_NEW_MODE_ERROR                      = 57;
    int TASK_ID_SAVE_SUCCESS                            = 58;
    int TASK_ID_SAVE_ERROR                              = 59;
    int TASK_ID_OPEN_NEW_APPOINTMENT                    = 60;
    int TASK_ID_DESCRIPTIONS_LOADED                     = 61;
    int TASK_ID_CONTACT_IMAGE_REFRESH_FROM_FILE         = 62;
    int TASK_ID_CONTACT_IMAGE_OUT_OF_MEMORY             = 63;
    int TASK_ID_CONTACT_IMAGE_START_DOWNLOAD            = 64;

    // Cursor Loaders
    int LOADER_ID_APPOINTMENT_LIST                      = 1;
    int LOADER_ID_DOSSIER_LIST                          = 4;
    int LOADER_ID_CONTACT_CATEGORIES                    = 5;
    int LOADER_ID_CONTACT_CATEGORY                      = 6;
    int LOADER_ID_PARTICIPANT_LIST                      = 3;
    int LOADER_ID_APPOINTMENT_LIST_FROM_CACHE           = 101;
    int LOADER_ID_DOSSIER_LIST_FROM_CACHE               = 102;
    /**
     * The 101–115 block holds most cache loaders, plus the filtered and temp dossier lists (112,
     * 114). It is not a fixed +100 offset from the live ids: the appointment list is 1 → 101, but
     * the participant list is 3 → 103 and the holiday list is 9 → 104.
     */
    int LOADER_ID_PARTICIPANT_LIST_FROM_CACHE           = 103;
    int LOADER_ID_HOLIDAY_LIST_FROM_CACHE               = 104;
    int LOADER_ID_COCKPIT_LIST_FROM_CACHE               = 105;
    int LOADER_ID_CALENDAR_LIST_FROM_CACHE              = 106;
    int LOADER_ID_CACHED_CATEGORIES                     = 107;
    int LOADER_ID_CACHED_CATEGORY                       = 108;
    int LOADER_ID_CACHED_DETAILS                        = 109;
    int LOADER_ID_CACHED_SEARCH                         = 110;
    int LOADER_ID_CACHED_LAST_FIVE                      = 111;
    int LOADER_ID_FILTERED_DOSSIER_LIST                 = 112;
    int LOADER_ID_FILTERED_DOSSIER_LIST_FROM_CACHE      = 113;
    int LOADER_ID_DOSSIER_TEMP_LIST                     = 114;
    int LOADER_ID_DOSSIER_TEMP_LIST_FROM_CACHE          = 115;
    /**
     * These fill 8–12 and 14–16 beside the ids above, so 2, 7, 13 and 22–49 are the unused low
     * numbers.
     */
    int LOADER_ID_HOLIDAY_LIST                          = 9;
    int LOADER_ID_SCHEMA                                = 8;
    int LOADER_ID_COCKPIT_LIST                          = 10;
    int LOADER_ID_CALENDAR_LIST                         = 11;
    int LOADER_ID_UGR_LIST                              = 12;
    int LOADER_ID_IMAGES_FROM_DEVICE                    = 14;
    int LOADER_ID_ADDITIONAL_FIELDS                     = 16;
    int LOADER_ID_PERMISSION                            = 15;
    int LOADER_ID_CATEGORIES                            = 17;
    int LOADER_ID_CATEGORY                              = 18;
    int LOADER_ID_DETAILS                               = 19;
    int LOADER_ID_SEARCH                                = 20;
    int LOADER_ID_LAST_FIVE                             = 21;
    int LOADER_ID_REPORT_LIST                           = 50;
    int LOADER_ID_REPORT_CATEGORIES                     = 51;
    /**
     * These report cache ids sit in the 50s block, not in the 101–115 cache block.
     */
    int LOADER_ID_REPORT_CATEGORY_FROM_CACHE            = 52;
    int LOADER_ID_REPORT_CATEGORY_LIST_FROM_CACHE       = 53;
    int LOADER_ID_POSITION_LIST                         = 54;
    int LOADER_ID_COMPANY_CONTACTS_LIST                 = 55;
    int LOADER_ID_DESCRIPTION                           = 56;
    int LOADER_ID_LINKED_CONTACTS_LIST                  = 57;
    int LOADER_ID_LINKED_DOCUMENTS_LIST                 = 58;
    int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_RECP  = 59;
    int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_REPORTTXT_SRCOB = 60;
    int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLCUSTOMER = 61;
    int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLPARTNER  = 62;
    int LOADER_ID_LINKED_ENTITY_LIST_TYPE_SHORTPRIMOBJ  = 63;
    int LOADER_ID_CONTACT_LIST                          = 68;
    int LOADER_ID_LINKED_CONTACTS_LIST_TYPE_SHORTREFOBJECTS = 64;

    int LOADER_ID_STUDY_DEATAILS                        = 65;
    int LOADER_ID_EXAM_LIST                             = 66;
    int LOADER_ID_LECTURER_LIST                         = 67;

    int LOADER_ID_PHONECALL_LIST                        = 69;
    /**
     * The phone-call cache loader takes 70, next to its live counterpart 69, rather than an id in
     * the 101–115 block.
     */
    int LOADER_ID_PHONECALL_LIST_FROM_CACHE             = 70;

    // Keys for Bundles and preferences
    String KEY_NAME                                     = "fullname";
    String KEY_PHONE_NUMBER                             = "phone_number";
    String KEY_ADAPTER_CATEGORY                         = "adapter_category";
    String KEY_ADAPTER_SEPARATOR                        = "adapter_separator";
    String KEY_ADAPTER_LASTFIVE_ITEM                    = "lastfive_item";
    String KEY_POSITION                                 = "position";
    String KEY_USER_NAME                                = "UserName";
    /**
     * Preferences compares keys against this constant so that it logs "***" instead of the value
     * when setting or getting it.
     */
    String KEY_PASSWORD                                 = "Password";
    String KEY_SERVER                                   = "Server";
    String KEY_PATH                                     = "Path";
    String KEY_CLIENT                                   = "Client";
    String KEY_PORT                                     = "Port";
    String KEY_SSL                                      = "SSL";
    String KEY_GGUID                                    = "gguid";
    String KEY_IS_PHONE                                 = "IS_PHONE";

    String KEY_COLUMN_LABEL                             = "LABEL";
    String KEY_COLUMN_SEPARATOR                         = "SEPARATOR";

    String KEY_OPEN                                     = "openingContact";


    String THUMBNAIL_OPTION_HIDE_BORDER                 = "HIDE_BORDER";

    // Permissions
    int PERMISSION_CONFIDENTIAL                         = 0;
    int PERMISSION_PRIVATE                              = -1;
    int PERMISSION_READ                                 = 64;
    int PERMISSION_FULL_ACCESS                          = 65535;

    // View Pager information
    int MAX_TAB_NUMBER                                  = 5;
    int MAX_TAB_WIDTH_DP                                = 230;

    // IDs for activityForResult and intent
    int REQUEST_ID_QUIT_OR_LOGOUT                       = 1;
    int RESULT_ID_LOGOUT                                = 1;
    int RESULT_ID_QUIT                                  = 3;
    int RESULT_ID_QUIT_DIALOG                           = 4;
    /**
     * This code is listed last but is numbered 2, between logout (1) and quit (3).
     */
    int RESULT_ID_AUTO_LOGOUT                           = 2;

    // Animations for ViewPager and pushing new Layer
    int ANIMATION_ID_TABCHANGE                          = 1;
    int ANIMATION_ID_FORWARD                            = 2;
    int ANIMATION_ID_BACKWARD                           = 3;
    int ANIMATION_ID_FADE                               = 4;

    // Status of Holiday Applications
    String HOLIDAY_STATUS_APPROVED                      = "2";

    // VIEW PAGER
    int VIEWPAGER_DAYS_COUNT                            = 21000;

    // Data ids
    int DATA_ID_PARTICIPANT                             = 0;
    int DATA_ID_LINKED_CONTACT                          = 1;
    int DATA_ID_LIST_BUTTON                             = 2;
    int DATA_ID_STUDY_ELEMENT                           = 3;
    int DATA_ID_MODULE_STATUS                           = 4;
    int DATA_ID_EXAM_LIST_ITEM                          = 5;
    int DATA_ID_LECTURER                                = 6;
    int DATA_ID_APPOINTMENT                             = 7;
}
