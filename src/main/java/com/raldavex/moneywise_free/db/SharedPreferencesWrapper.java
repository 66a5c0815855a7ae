/*
 * Static helpers that read and write typed values (int, float, long, String), and check whether a
 * key exists, in one private SharedPreferences file named by PREFS_NAME. Each call looks the file
 * up again from the Context it is given, so the class holds no state of its own. When the Context
 * is null, a write is skipped and a read returns the caller's default (false for contains), and a
 * warning naming the operation and key is logged under the app tag.
 */
package com.raldavex.moneywise_free.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;

public class SharedPreferencesWrapper {
	
	/**
	 * Name of the preferences file. Every method reads and writes this one file, so renaming it
	 * leaves values stored under the old name out of reach of this class.
	 */
	public static final String PREFS_NAME = "MoneyWisePrefs";
	
	/**
	 * Returns null instead of throwing when ctx is null; each public method tests for that null
	 * and falls back to a logged warning.
	 */
	private static SharedPreferences getPrefs(Context ctx){
		if (ctx != null){
			return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		
		return null;
	}

	/**
	 * commit() writes synchronously on the calling thread, and its boolean result is not checked,
	 * so a failed write is not reported to the caller.
	 */
	public static void putInt(Context ctx, String key, int value){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: putInt " + key);
		}
	}
	
	/**
	 * The default is returned both when the key is absent and when ctx is null, so callers cannot
	 * tell these cases apart. A key stored under another type makes SharedPreferences throw
	 * ClassCastException, which is not caught here.
	 */
	public static int getInt(Context ctx, String key, int defaultValue){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			return prefs.getInt(key, defaultValue);
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getInt " + key);
		}
		
		return defaultValue;
	}

	public static void putFloat(Context ctx, String key, float value){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat(key, value);
			editor.commit();
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: putFloat " + key);
		}
	}
	
	public static float getFloat(Context ctx, String key, float defaultValue){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			return prefs.getFloat(key, defaultValue);
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getFloat " + key);
		}
		
		return defaultValue;
	}
	
	public static void putLong(Context ctx, String key, long value){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, value);
			editor.commit();
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: putLong " + key);
		}
	}
	
	public static long getLong(Context ctx, String key, long defaultValue){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			return prefs.getLong(key, defaultValue);
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getLong " + key);
		}
		
		return defaultValue;
	}	
	
	public static void putString(Context ctx, String key, String value){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: putString " + key);
		}
	}
	
	public static String getString(Context ctx, String key, String defaultValue){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			return prefs.getString(key, defaultValue);
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getString " + key);
		}
		
		return defaultValue;
	}
	
	/**
	 * A null ctx yields false, the same answer as for an absent key.
	 */
	public static boolean contains(Context ctx, String key){
		SharedPreferences prefs = getPrefs(ctx);
		
		if (prefs != null){
			return prefs.contains(key);
		} else {
			Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: contains " + key);
		}
		
		return false;
	}
	
}
