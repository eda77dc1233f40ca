/*
 * Checks what launches store and show: the first launch records the standard app type, a stored
 * premium type survives later launches, and Back on the first login screen records the user as N/A
 * and leaves an empty trip list titled Trips.
 */
package com.quasania.trip;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launch gate and the first launch of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	@Test
	public void firstLaunchStoresStandardAndLaterLaunchesSkipBilling() {
		launch();
		assertEquals("standard_version", prefs().getString("app_type", null));
		prefs().edit().putString("app_type", "premium_version").commit();
		// The second launch must keep the stored premium value rather than reset it.
		launch();
		assertEquals("premium_version", prefs().getString("app_type", null));
	}

	@Test
	public void firstLaunchShowsLoginAndBackStoresNA() {
		MainActivity main = launch();
		Fragment login = main.getSupportFragmentManager().findFragmentByTag("LoginFragment");
		assertTrue(login.isVisible());
		main.onBackPressed();
		// idle() runs the queued fragment transaction that removes the login screen.
		idle();
		assertEquals("N/A", prefs().getString("userID", null));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("LoginFragment"));
		assertEquals(0, ((ListView) main.findViewById(R.id.existingtrips_list)).getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.noExistingTrips).getVisibility());
		assertEquals("Trips", text(main, R.id.toolbar_title));
	}
}
