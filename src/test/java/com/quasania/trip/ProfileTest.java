/*
 * Exercises MainActivity's account and menu features through its navigation drawer. drawer() reads
 * the drawer labels in adapter order and drawerItem() clicks one by its label, so the tests name
 * items instead of counting rows. The tests cover login and logout with the Facebook token against
 * the local Parse Server, editing the profile with a picked and cropped photo that carries into
 * the next new trip, the effect of each drawer entry, and the rate-app dialog driven by a launch
 * counter in preferences.
 */
package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Facebook login (stand-in), the profile and its photo, the drawer and the rate-app dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

	static List<String> drawer(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.left_drawer);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			items.add((String) list.getItemAtPosition(i));
		return items;
	}

	static void drawerItem(MainActivity main, String item) {
		// The row is found from the label each time, so it still works when logged-in and
		// logged-out drawers hold different items.
		clickRow((ListView) main.findViewById(R.id.left_drawer), drawer(main).indexOf(item));
	}

	/** Needs the Parse Server (stubs/parse-server): the start date is looked up there. */
	@Test
	public void facebookLoginStartsTheDemoAndLogoutClearsIt() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.login_button).performClick();
		idle();
		// The login button yields a current access token whose user id must become the stored
		// userID.
		String userId = AccessToken.getCurrentAccessToken().getUserId();
		assertEquals(userId, prefs().getString("userID", null));
		assertTrue(prefs().getBoolean("userVerified", false));
		// The demo start date comes from the server, so the expiry toast arrives later and is
		// polled for.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your demo version will expire on "));
		assertTrue(MainActivity.demoPeriod);
		assertNotNull(prefs().getString("startdate", null));
		assertEquals(List.of("Buy Premium", "Report Bug", "Rate App", "Help", "Restore Trips", "Edit Profile", "Logout"), drawer(main));

		drawerItem(main, "Logout");
		// Logout asks first; confirming must clear both the stored id and the Facebook token.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("N/A", prefs().getString("userID", null));
		assertNull(AccessToken.getCurrentAccessToken());
		// After logout the entry at position 5 reads Login.
		assertEquals("Login", drawer(main).get(5));

		// the same stand-in account signs in again
		drawerItem(main, "Login");
		main.findViewById(R.id.login_button).performClick();
		idle();
		assertEquals(userId, prefs().getString("userID", null));
	}

	@Test
	public void editProfileWithACroppedPhotoStartsTheNextTrip() throws Exception {
		// the stored picture is gone: the profile opens without it
		prefs().edit().putString("userID", "zed@x.org").putString("userName", "Z").putString("userImage", "/gone/userProfilePicture.png").putString("app_type", "standard_version").commit();
		MainActivity main = launch();
		// Decoding is strict only while the profile opens, so the missing picture decodes to
		// nothing; it is relaxed again before the picked image is used.
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device
		drawerItem(main, "Edit Profile");
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(true);
		assertEquals("Profile", text(main, R.id.toolbar_title));
		assertEquals("Z", text(main, R.id.nameTF));
		type(main.getWindow().getDecorView(), R.id.nameTF, "Zed");

		// pick an image, crop it, see it at 128 by 128
		File picked = new File(main.getFilesDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A non-square source, so a square 128 by 128 result can only come from the crop step.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		main.findViewById(R.id.personPhoto).performClick();
		// Tapping the photo asks for storage access first; the image chooser starts only after
		// allow().
		allow(main);
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// Hands the picked file back as the chooser's result, which makes the activity start the
		// cropper.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		// The cropper runs as a real activity on its intent, and its result code and intent are
		// passed back to main as the system would.
		Activity cropper = Robolectric.buildActivity(eu.janmuller.android.simplecropimage.CropImage.class, crop.intent).setup().get();
		shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle();
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.personPhoto)).getDrawable()).getBitmap();
		assertEquals(128, shown.getWidth());
		assertEquals(128, shown.getHeight());

		main.findViewById(R.id.saveChangesTV).performClick();
		idle();
		assertEquals("Changes will take effect from the next trip you add", ShadowToast.getTextOfLatestToast());
		assertEquals("Zed", prefs().getString("userName", null));
		assertTrue(new File(prefs().getString("userImage", null)).exists());

		// The TripsTest helpers act on its static main, so it is pointed at this activity; the new
		// trip's first person label must show the saved name.
		TripsTest.main = main;
		TripsTest.openNewTrip();
		assertEquals("Zed", text(main, R.id.nameLabel));
	}

	@Test
	public void drawerItems() {
		// Starts logged out, which is why Restore Trips asks for a login below.
		MainActivity main = launchSkippingLogin();
		drawerItem(main, "Buy Premium");
		Intent buy = shadowOf(main).getNextStartedActivity();
		// The purchase does not go through here, so the activity reports it, finishes and leaves
		// the type standard.
		Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
		assertEquals("The purchase did not go through", ShadowToast.getTextOfLatestToast());
		assertTrue(purchase.isFinishing());
		assertEquals("standard_version", prefs().getString("app_type", null));

		drawerItem(main, "Report Bug");
		// Report Bug starts a chooser for a result; the mail intent sits in its EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		drawerItem(main, "Rate App");
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		drawerItem(main, "Restore Trips");
		assertEquals("Please login to restore trips", ShadowToast.getTextOfLatestToast());
		drawerItem(main, "Help");
		assertEquals("Help", text(main, R.id.toolbar_title));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AboutAppFragment);

		// a premium app is told it has it already
		prefs().edit().putString("app_type", "premium_version").commit();
		main = launch();
		drawerItem(main, "Buy Premium");
		assertEquals("You have already purchased premium version", ShadowToast.getTextOfLatestToast());
		// The earlier buy intent is reused to show that PurchaseActivity itself also refuses a
		// premium app.
		Robolectric.buildActivity(PurchaseActivity.class, buy).setup();
		assertEquals("You already have the premium version", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateAppDialogShowsOnEveryTenthLaunchUnlessTurnedOff() {
		// From 8, the first launch reaches 9 with no dialog and the second launch shows it.
		prefs().edit().putInt("used_count", 8).putString("userID", "N/A").commit();
		launch();
		assertEquals(9, prefs().getInt("used_count", 0));
		assertFalse(rateDialogShown());
		launch();
		assertTrue(rateDialogShown());
		// The neutral button stores 0; even with the counter put back to 9, the next launch shows
		// no dialog, so this choice turns the prompt off.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, prefs().getInt("used_count", -1));
		prefs().edit().putInt("used_count", 9).commit();
		launch();
		assertFalse(rateDialogShown());
	}

	/**
	 * Matches on type, showing state and message, so other dialogs, such as the logout
	 * confirmation, don't count.
	 */
	static boolean rateDialogShown() {
		android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return shown instanceof android.support.v7.app.AlertDialog && shown.isShowing()
				&& message((android.support.v7.app.AlertDialog) shown).equals("If you like the app,please take a moment to rate the app");
	}
}
