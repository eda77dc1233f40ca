package com.quasania.trip;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse once for the whole app, with the application id and server URL that the string
 * resources parse_app_id and parse_server_url hold.
 */
public class TripApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
