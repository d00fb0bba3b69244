/*
 * Lazily creates one shared holder for the default preferences. It is built from the application
 * context, so it keeps no activity alive.
 */
package org.weldabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Holds the default SharedPreferences that carry the SDK's settings. */
public class WeldaBexPreferenceManager {
	private static WeldaBexPreferenceManager instance;
	private final SharedPreferences mPref;

	private WeldaBexPreferenceManager(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/**
	 * The context passed on the first call decides the instance; contexts passed later are
	 * ignored.
	 */
	public static synchronized WeldaBexPreferenceManager getInstance(Context context) {
		if (instance == null) {
			instance = new WeldaBexPreferenceManager(context);
		}
		return instance;
	}
}
