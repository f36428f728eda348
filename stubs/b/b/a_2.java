// Stand-in for an outside preferences store that no registry serves, under the names the app calls:
// it keeps the values in the app's default SharedPreferences.
package b.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class a_2 {
    private final SharedPreferences preferences;

    public a_2(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public b_2 edit() {
        return new b_2(preferences.edit());
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    // Throws ClassCastException when the key holds a value of another type, as SharedPreferences does.
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static class b_2 {
        private final SharedPreferences.Editor editor;

        b_2(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public b_2 putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public b_2 putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
