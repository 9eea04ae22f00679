/*
 * Static helpers write single values to a SharedPreferences store and read them back with fixed
 * defaults. Each write opens its own editor and commits synchronously, so consecutive writes are
 * not batched. Getters return null, false, 0, 0L or 0f when a key is absent, except for the
 * getBoolean overload that takes a caller-supplied default.
 */
package com.calsalix.vola.util;

import android.content.SharedPreferences;

public class PrefUtil {

	public PrefUtil() {
	}

	public static void put(SharedPreferences prefs, String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		// commit() writes to disk synchronously and returns a success flag, which is ignored here.
		edit.commit();
	}

	public static void put(SharedPreferences prefs, String key, Boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		// The Boolean is unboxed, so a null value throws NullPointerException.
		edit.putBoolean(key, value);
		edit.commit();
	}

	public static void put(SharedPreferences prefs, String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public static void put(SharedPreferences prefs, String key, long value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	public static void put(SharedPreferences prefs, String key, float value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(key, value);
		edit.commit();
	}

	public static void remove(SharedPreferences prefs, String key) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(key);
		edit.commit();
	}

	public static String getString(SharedPreferences prefs, String key) {
		// The only getter whose default, null, can be told apart from a stored value.
		return prefs.getString(key, null);
	}

	public static boolean getBoolean(SharedPreferences prefs, String key) {
		return prefs.getBoolean(key, false);
	}
	
	public static boolean getBoolean(SharedPreferences prefs, String key, boolean _default) {
		return prefs.getBoolean(key, _default);
	}

	public static int getInt(SharedPreferences prefs, String key) {
		return prefs.getInt(key, 0);
	}

	public static long getLong(SharedPreferences prefs, String key) {
		return prefs.getLong(key, 0L);
	}

	public static float getFloat(SharedPreferences prefs, String key) {
		return prefs.getFloat(key, 0f);
	}
	
}
