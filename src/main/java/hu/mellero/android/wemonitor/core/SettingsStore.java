/*
 * Keeps the remembered username, password and language index in SecurePreferences behind a lazily
 * created singleton. The first getInstance call fixes the context, and later contexts are ignored.
 * Writes use apply, which commits in the background.
 */
package hu.mellero.android.wemonitor.core;

import android.content.Context;

import com.securepreferences.SecurePreferences;

public class SettingsStore {
    private static SettingsStore instance;
    private SecurePreferences prefs;

    private SettingsStore(Context context) {
        prefs = new SecurePreferences(context);
    }

    public static SettingsStore getInstance(Context context) {
        if (null == instance) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    public void setUsername(String username) {
        SecurePreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.apply();
    }

    public String getUsername() {
        // A missing key reads as an empty string, which LoginFragment treats as nothing
        // remembered.
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String password) {
        SecurePreferences.Editor editor = prefs.edit();
        editor.putString("password", password);
        editor.apply();
    }

    public void setLanguage(int language) {
        SecurePreferences.Editor editor = prefs.edit();
        editor.putInt("language", language);
        editor.apply();
    }

    /**
     * Returns -1 when no language is stored or when the stored value is not an int.
     */
    public int getLanguage() {
        int result;
        try {
            result = prefs.getInt("language", -1);
        } catch (ClassCastException ex) {
            result = -1;
        }
        return result;
    }


}
