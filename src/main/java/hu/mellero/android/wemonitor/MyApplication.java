/*
 * Creates the SettingsStore singleton at process start, binding it to the application context.
 */
package hu.mellero.android.wemonitor;

import android.app.Application;

import hu.mellero.android.wemonitor.core.SettingsStore;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SettingsStore.getInstance(getApplicationContext());
	}
}
