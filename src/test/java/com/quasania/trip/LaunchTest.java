package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launch gate and the first launch of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AppPref_TS", Context.MODE_PRIVATE);
	}

	/** Launches the manifest's launcher and follows QueryInventory to the activity it starts. */
	static MainActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		// An installed app is always signed; Robolectric's package has no signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0123")};
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity gate = Robolectric.buildActivity(QueryInventory.class, launcher).setup().get();
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(gate.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void firstLaunchStoresStandardAndLaterLaunchesSkipBilling() {
		launch();
		assertEquals("standard_version", prefs().getString("app_type", null));
		prefs().edit().putString("app_type", "premium_version").commit();
		launch();
		assertEquals("premium_version", prefs().getString("app_type", null));
	}

	@Test
	public void firstLaunchShowsLoginAndBackStoresNA() {
		MainActivity main = launch();
		Fragment login = main.getSupportFragmentManager().findFragmentByTag("LoginFragment");
		assertNotNull(login);
		assertTrue(login.isVisible());
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("N/A", prefs().getString("userID", null));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
		ListView trips = (ListView) main.findViewById(R.id.existingtrips_list);
		assertEquals(0, trips.getCount());
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.noExistingTrips).getVisibility());
	}
}
