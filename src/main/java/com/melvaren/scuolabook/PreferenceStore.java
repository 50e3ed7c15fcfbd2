/*
 * Stores one yes/no flag as a string in a private shared-preferences file. The file name and the
 * entry key both come from string resources. Writes go through putPreference and reads through
 * getPreference, and each opens the same file via getPreferences.
 */
package com.melvaren.scuolabook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class PreferenceStore {
	private static int securityPrefKey = R.string.preferences_ok_security;
	Context context;

	public PreferenceStore(Context context) {
		this.context = context;
	}

	private String getPreference(int key, String initial) {
		Resources resources = context.getResources();
		SharedPreferences prefs = getPreferences();
		return prefs.getString(resources.getString(key), initial);
	}

	private SharedPreferences getPreferences() {
		Resources resources = context.getResources();
		int prefId = R.string.preferences;
		String name = resources.getString(prefId);
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void putPreference(int key, String value) {
		Resources resources = context.getResources();
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		String name = resources.getString(key);
		editor.putString(name, value);
		// commit writes synchronously, so a read right after setSecurityOk sees the new value.
		editor.commit();
	}

	public void setSecurityOk(boolean active) {
		String value = active ? "YES" : "NONE";
		putPreference(securityPrefKey, value);
	}

	public boolean isSecurityOk() {
		// A missing entry defaults to "NONE", so the flag reads false until it is set, and any
		// stored value other than exactly "YES" also reads false.
		String mode = getPreference(securityPrefKey, "NONE");
		return (mode.equals("YES"));
	}
}
