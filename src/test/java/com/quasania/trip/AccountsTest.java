/*
 * Drives MainActivity through its real screens against a Parse Server. The REST helpers of
 * ParseServerTest seed and read rows and mails, and the shared preferences show what the app
 * stored. Each test calls launch() again whenever the app should read fresh state. It clears the
 * preferences when a new start should behave as one with nothing stored.
 */
package com.quasania.trip;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Sign-up, login, password reset, email verification, the demo and the premium flag, against the Parse Server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ParseServerTest {

	/**
	 * Types into the three fields on the current screen and taps signupTV, which also serves the
	 * login mode. A null name leaves the name field empty.
	 */
	static void fill(MainActivity main, String name, String email, String password) {
		type(main.getWindow().getDecorView(), R.id.nameTF, name);
		type(main.getWindow().getDecorView(), R.id.emailText, email);
		type(main.getWindow().getDecorView(), R.id.passwordTF, password);
		main.findViewById(R.id.signupTV).performClick();
		idle();
	}

	/**
	 * Waits, because results coming back from the server show their toast some time after the
	 * click.
	 */
	static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void signUp(MainActivity main, String name, String email) throws Exception {
		fill(main, name, email, "secret1");
		toast("Successfully signed in");
	}

	@Test
	public void signUpChecksRefusesAUsedEmailLogsInAndResetsThePassword() throws Exception {
		MainActivity main = launch();
		// The local checks answer at once and run in this order: empty email, bad email format,
		// then a 5-character password against the 6-character minimum.
		fill(main, "Ann", "", "secret1");
		assertEquals("Please enter email address", ShadowToast.getTextOfLatestToast());
		fill(main, "Ann", "ann-at-x", "secret1");
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
		fill(main, "Ann", "ann@x.org", "12345");
		assertEquals("Password should be at least 6 characters long", ShadowToast.getTextOfLatestToast());

		String used = newEmail("used");
		// A Users row that already holds this email under another userid makes sign-up refuse it.
		rest("POST", "/classes/Users", new JSONObject().put("userid", "someone-else").put("email", used));
		fill(main, "Ann", used, "secret1");
		toast("This email id has been already used.");

		String email = newEmail("ann");
		signUp(main, "Ann", email);
		assertEquals(email, prefs().getString("userID", null));
		assertEquals("Ann", prefs().getString("userName", null));
		assertFalse(prefs().getBoolean("userVerified", true));
		assertEquals(email, ParseUser.getCurrentUser().getUsername());
		assertEquals(1, find("_User", new JSONObject().put("username", email)).length());

		// log in on another start: the Users row's name comes back
		rest("POST", "/classes/Users", new JSONObject().put("userid", email).put("name", "Annie"));
		// Clearing the preferences makes the next launch treat the user as logged out, so the
		// Users row's name 'Annie' replaces the 'Ann' given at sign-up.
		prefs().edit().clear().commit();
		main = launch();
		((RadioButton) main.findViewById(R.id.radioLogin)).setChecked(true);
		fill(main, null, email, "wrong-password");
		toast("Invalid username/password.");
		fill(main, null, email, "secret1");
		toast("Successfully logged in");
		assertEquals("Annie", prefs().getString("userName", null));

		prefs().edit().clear().commit();
		main = launch();
		((RadioButton) main.findViewById(R.id.radioLogin)).setChecked(true);
		type(main.getWindow().getDecorView(), R.id.emailText, email);
		main.findViewById(R.id.forgotPasswordTV).performClick();
		toast("An email with password reset link has been sent");
		assertNotNull(mail(email, "Password Reset"));
	}

	@Test
	public void emailVerificationGatesTheDemo() throws Exception {
		MainActivity main = launch();
		String email = newEmail("ben");
		signUp(main, "Ben", email);
		// Sign-up stores the demo start asynchronously, and the next launch depends on it.
		waitFor(() -> prefs().getString("startdate", null) != null);

		launch();
		assertEquals("Please verify your email to continue using the demo version", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.demoPeriod);

		// Following the mailed link verifies the address on the server. The first launch
		// afterwards picks up emailVerified, and the second finds userVerified stored.
		http("GET", mail(email, "Please verify").getString("link"), null);
		launch();
		waitFor(() -> ParseUser.getCurrentUser().getBoolean("emailVerified"));
		launch();
		assertTrue(prefs().getBoolean("userVerified", false));
		assertTrue(MainActivity.demoPeriod);

		// a clock set back before the last start ends the demo
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Setting previousdate one day ahead makes today look earlier than the last start.
		prefs().edit().putString("previousdate", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(tomorrow.getTime())).commit();
		launch();
		assertFalse(MainActivity.demoPeriod);
	}

	@Test
	public void aDemoThatRanOutSaysSoAndThePremiumFlagMakesThePremiumApp() throws Exception {
		String userId = newEmail("cid");
		Calendar started = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Forty days back is past the thirty-day demo that endOfDemo computes, so the launch must
		// report expiry.
		started.add(Calendar.DATE, -40);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("GMT"));
		String objectId = rest("POST", "/classes/Users", new JSONObject().put("userid", userId).put("name", "Cid")
				.put("startdate", new JSONObject().put("__type", "Date").put("iso", iso.format(started.getTime())))).getString("objectId");
		prefs().edit().putString("userID", userId).putBoolean("userVerified", true).commit();

		MainActivity main = launch();
		main.onLFCompletion(0);
		toast("Your demo version has expired on" + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(endOfDemo(started)));
		assertFalse(MainActivity.demoPeriod);
		assertEquals("standard_version", prefs().getString("app_type", null));

		// Setting premium on the user's Users row upgrades the app on the next launch and shows a
		// dialog saying so.
		rest("PUT", "/classes/Users/" + objectId, new JSONObject().put("premium", true));
		launch();
		waitFor(() -> "premium_version".equals(prefs().getString("app_type", null)));
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertTrue(message(dialog()), message(dialog()).contains("upgraded to Premium version for free"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aChangedProfileIsSavedWithoutAPictureThatIsGone() throws Exception {
		String userId = newEmail("dee");
		prefs().edit().putString("userID", userId).putBoolean("userVerified", true).putString("userName", "Dee")
				.putString("userImage", "/gone/userProfilePicture.png").putBoolean("userModified", true).commit();
		launch();
		// Decoding the missing image then yields null, so the upload must go ahead without a
		// picture. The finally block restores the default for later tests.
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device
		try {
			mainController.pause().stop();
			waitFor(() -> find("Users", new JSONObject().put("userid", userId).put("name", "Dee")).length() == 1);
		} finally {
			org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(true);
		}
	}

	/**
	 * Midnight of the start day in the default time zone, plus 30 days. A start at 15:20 on the
	 * 1st of a 31-day month gives 00:00 on the 31st.
	 */
	static java.util.Date endOfDemo(Calendar started) {
		Calendar end = Calendar.getInstance();
		end.setTime(started.getTime());
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		end.add(Calendar.DATE, 30);
		return end.getTime();
	}
}
