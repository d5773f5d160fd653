/*
 * Holds fixed build switches; isProVersion always returns false here.
 */
package config;

/**
 * Build-wide switches.
 */
public class AppConfig {
    /**
     * This build is not the pro edition.
     */
    public static boolean isProVersion() {
        return false;
    }
}
