// Stand-in for the Facebook SDK's Profile: no profile arrives here, as there is no Facebook
// service, so there is never a current profile.
package com.facebook;

import android.net.Uri;

public final class Profile {
	private String firstName;
	private Uri picture;

	public static Profile getCurrentProfile() {
		return null;
	}

	public String getFirstName() {
		return firstName;
	}

	public Uri getProfilePictureUri(int width, int height) {
		return picture;
	}
}
