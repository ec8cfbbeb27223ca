package de.fentaro.gwx4;

/**
 * Field values and constants for debug or release build
 */
public final class BuildConfig {
    /**
     * Plase do not set this value manually.
     * Use Configuration.CONFIG_IS_RELEASE instead.
     */
    public final static boolean DEBUG = !Configuration.CONFIG_IS_RELEASE;
}
