package de.fentaro.gwx4;

/**
 * Boolean fields:
 * {@link #CONFIG_IS_RELEASE}           - 'true' on build for release.
 * {@link #LOGGING_ENABLED}             - 'true' if logging is enabled.
 * {@link #LOGGING_BUILTIN_ENABLED}     - 'true' is built-in logging is enabled
 * {@link #LOGGING_FILE_ENABLED}        - 'true' is logging to file is needed
 * {@link #CONFIG_USE_LAYER_BUILDER}    - 'true' indicates that layer builder should be used
 * {@link #CONFIG_USE_LAYER_ANIMATIONS} - 'true' indicates that layer transition animations should be used during pushing and popping of layers
 *
 * Integer fields:
 * {@link #LOGGING_LEVEL}
 */
public class Configuration {

    public final static int MAX_PARTICIPANTS = 5;
    public final static boolean CONFIG_FORCE_TABLET_MODE = false;
    public final static boolean CONFIG_FORCE_PHONE_MODE = false;
    /**
     * BuildConfig.DEBUG is derived as the negation of this flag, so true here makes DEBUG false.
     */
    public final static boolean CONFIG_IS_RELEASE = true;
    public final static boolean LOGGING_ENABLED = true;
    public final static boolean LOGGING_BUILTIN_ENABLED = true;
    public final static boolean LOGGING_FILE_ENABLED = false;
    public final static int LOGGING_LEVEL = 5;
    /**
     * All fields here are compile-time constants, and Java copies their values into the classes
     * that read them. After changing one, every class that uses it has to be recompiled.
     */
    public final static boolean DEBUG_ANIMATION = true;
    public final static boolean DEBUG_INIT = true;
    public final static boolean DEBUG_CONTENT_PROVIDER = true;
    public final static boolean DEBUG_DETAILED_LOGIN_FLOW = true;
    public final static boolean DEBUG_EVENT_HANDLING = true;
    public final static boolean DEBUG_FRAGMENTS_DATA_FLOW = true;
    public final static boolean DEBUG_ADAPTERS_DATA_FLOW = true;
    public final static boolean DEBUG_SCHEMA_DATA_FLOW = true;
    public final static boolean DEBUG_NAVIGATION_FLOW = true;
    public final static boolean DEBUG_NETWORKING = true;
    public final static boolean DEBUG_FILESYSTEM = true;
    public final static boolean DEBUG_WIDGET_SLIDER = true;
    public final static boolean DEBUG_WIDGET_CALENDAR = true;
    public final static boolean DEBUG_LIFECYCLE_CALLBACKS = true;
    public final static boolean DEBUG_VIEWPAGERS = true;
    public final static boolean DEBUG_UI_TIME = true;

    /* define used product */
    public final static int CONFIG_CURRENT_PRODUCT = 0;
    /**
     * Per the class comment, these select layer-builder navigation and the animations used when
     * layers are pushed and popped.
     */
    public final static boolean CONFIG_USE_LAYER_BUILDER = true;
    public final static boolean CONFIG_USE_LAYER_ANIMATIONS = true;



}
