/*
 * Stores strings in the app-private preferences file "JediData". A missing key reads back as "",
 * so callers cannot tell a missing key from one stored as empty.
 */
package com.almevia.jedidata;

import android.content.Context;

public class LocalStorage {
	private static final String PREFS_NAME = "JediData";

	public static String getString(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setString(Context context, String key, String value) {
		// commit writes synchronously before returning, so a getString that follows sees the
		// value.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
