// Stand-in for the Facebook SDK's ProfileTracker: no profile ever arrives here, so tracking
// never reports a change.
package com.facebook;

public abstract class ProfileTracker {
	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile newProfile);

	public void startTracking() {
	}

	public void stopTracking() {
	}
}
