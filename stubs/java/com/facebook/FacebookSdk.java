// Stand-in for the Facebook SDK (there is no Facebook service here): keeps the application
// context so that the stand-in account can be stored on the device.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	static Context context;

	public static void sdkInitialize(Context applicationContext) {
		context = applicationContext.getApplicationContext();
	}
}
