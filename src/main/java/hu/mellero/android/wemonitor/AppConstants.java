/*
 * Shared static values: the URL prefix, which LoginFragment may reassign at runtime, and bundle
 * keys for login arguments.
 */
package hu.mellero.android.wemonitor;

public class AppConstants {

    public static String httpPrefix = "https://";

    public static String configModeKey = "BUNDLE_CONFIG_MODE";

    public static String usernameKey = "BUNDLE_USERNAME";
    public static String passwordKey = "BUNDLE_PASSWORD";
    public static String languageKey = "BUNDLE_LANGUAGE";
}
