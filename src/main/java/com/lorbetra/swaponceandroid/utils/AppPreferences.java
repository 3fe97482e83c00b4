/*
 * Wraps one private SharedPreferences file that holds two strings under fixed keys. Each save
 * writes synchronously with commit, so the saved value can be read as soon as the call returns.
 * Saving "" is how LogoutUser clears the user.
 */
package com.lorbetra.swaponceandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in user's detail JSON and the GCM registration id; both read "" when absent.
 */
public class AppPreferences {
	private static final String PREF_NAME = "swaponce_prefs";
	private static final String KEY_USER_DETAIL = "user_detail";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	SharedPreferences prefs;

	public AppPreferences(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getUserDetail() {
		return prefs.getString(KEY_USER_DETAIL, "");
	}

	public void saveUserDetail(String userDetail) {
		prefs.edit().putString(KEY_USER_DETAIL, userDetail).commit();
	}

	public String getRegistrationId() {
		return prefs.getString(KEY_REGISTRATION_ID, "");
	}

	public void saveRegistrationId(String registrationId) {
		prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}
}
