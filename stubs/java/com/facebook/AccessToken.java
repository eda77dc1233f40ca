// Stand-in for the Facebook SDK's AccessToken: the one local stand-in account. Its user id is
// made once and kept on the device; signing in marks it current, logging out clears that mark.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AccessToken {
	private static final String PREFS = "facebook_standin";
	private final String userId;

	private AccessToken(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	private static SharedPreferences prefs() {
		return FacebookSdk.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The signed-in stand-in account, or null when signed out or before sdkInitialize. */
	public static AccessToken getCurrentAccessToken() {
		if (FacebookSdk.context == null || !prefs().getBoolean("signedIn", false))
			return null;
		return new AccessToken(prefs().getString("userId", null));
	}

	/** Signs the stand-in account in, making its user id on the first sign-in. */
	public static AccessToken signIn() {
		SharedPreferences prefs = prefs();
		String id = prefs.getString("userId", null);
		if (id == null)
			id = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
		prefs.edit().putString("userId", id).putBoolean("signedIn", true).commit();
		return new AccessToken(id);
	}

	public static void signOut() {
		if (FacebookSdk.context != null)
			prefs().edit().putBoolean("signedIn", false).commit();
	}
}
