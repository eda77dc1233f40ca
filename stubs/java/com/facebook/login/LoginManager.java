// Stand-in for the Facebook SDK's LoginManager: logOut clears the stand-in account's token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logOut() {
		AccessToken.signOut();
	}
}
