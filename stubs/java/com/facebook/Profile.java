// Stand-in for the Facebook SDK's Profile: no profile arrives here, as there is no Facebook
// service, so there is never a current profile.
package com.facebook;

import android.net.Uri;

public final class Profile {
	public static Profile getCurrentProfile() {
		return null;
	}

	public String getFirstName() {
		return null;
	}

	public Uri getProfilePictureUri(int width, int height) {
		return null;
	}
}
