/*
 * Drives the emailed-report flow under Robolectric. email() opens the trip's home, clicks the
 * report menu item, grants the storage permission when asked, and builds EmailActivity from the
 * intent it started. chooser() drains the intents that activity has started and keeps the last
 * send chooser in a static field, which the tests poll with waitFor. The first test reads the
 * attached PDF back with iText and looks for its headings and values. The second checks the
 * premium gate and that a trip with no expenses, or a report that can't be written, never reaches
 * a chooser.
 */
package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** The email report: a PDF of the trip and a send chooser. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest extends AppTest {

	/** Opens the report from the trip's home, which asks for the storage permission the first time. */
	static EmailActivity email(int tid) throws Exception {
		TripHome home = TripHomeTest.open(tid);
		shadowOf(home).clickMenuItem(R.id.emailed);
		// getLastRequestedPermission is null when the home made no request, so allow() runs only
		// when the activity actually asked.
		if (shadowOf(home).getLastRequestedPermission() != null)
			allow(home);
		Intent report = TripHomeTest.next(home, EmailActivity.class);
		// Drains every other intent the home started and fails if one more targets EmailActivity,
		// so the report is launched exactly once.
		for (Intent more; (more = shadowOf(home).getNextStartedActivity()) != null; )
			assertNotEquals("the report starts once", new ComponentName(app(), EmailActivity.class), more.getComponent());
		// setup() takes the activity through create, start and resume, as the system would after
		// the intent.
		return Robolectric.buildActivity(EmailActivity.class, report).setup().get();
	}

	/**
	 * Kept between calls, so a test that expects no chooser must clear it first.
	 */
	static Intent chooser;

	/** The send chooser, once it has been started. */
	static Intent chooser(EmailActivity email) {
		// Each call drains every intent started since the last call; only a chooser action
		// overwrites the field, so once found it stays set.
		for (Intent started; (started = shadowOf(email).getNextStartedActivity()) != null; )
			if (Intent.ACTION_CHOOSER.equals(started.getAction()))
				chooser = started;
		return chooser;
	}

	@Test
	public void reportIsWrittenAndSentToEveryPerson() throws Exception {
		// The report is premium only, so the type is stored before the home is opened.
		prefs().edit().putString("app_type", "premium_version").commit();
		int tid = TripHomeTest.trip("Goa Trip", "INR", "Ann", "Bob");
		TripHomeTest.expense(tid, "INR", "300", "Ann", "Ann", "Bob");
		TripHomeTest.expense(tid, "INR", "40", "Bob", "Ann", "Bob");
		// A second currency, with its rate stored next, gives the report the Conversion Rates
		// section checked at the end.
		TripHomeTest.expense(tid, "USD", "10", "Bob", "Ann", "Bob");
		TripHomeTest.rate(tid, "USD", "INR", "83.2");
		Database db = new Database(app()).open();
		// The settlement row is written straight to the database so that Settlement Details has
		// content.
		db.insertValues("Settlements", new String[]{"tripid", "date", "fromperson", "toperson", "currency", "amount"}, new String[]{String.valueOf(tid), "02/03/2026", "Bob", "Ann", "INR", "50"}, "Insert", null);
		db.close();

		EmailActivity email = email(tid);
		waitFor(() -> chooser(email) != null);
		// The chooser wraps the real ACTION_SEND_MULTIPLE intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertArrayEquals(new String[]{"ann@x.org", "bob@x.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		File pdf = new File(files.get(0).getPath());
		assertEquals("Goa Trip.pdf", pdf.getName());

		PdfReader reader = new PdfReader(pdf.getPath());
		StringBuilder text = new StringBuilder();
		// iText numbers pages from 1, hence the inclusive bound.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
		reader.close();
		for (String shown : new String[]{"Goa Trip", "Default Currency:INR", "Individual Details (INR)", "Split Details", "Settlement Details", "Conversion Rates", "83.2", "Taxi"})
			assertTrue(shown + " in " + text, text.toString().contains(shown));
	}

	@Test
	public void reportNeedsPremiumAndATripWithoutExpensesWritesNothing() throws Exception {
		// Cleared so a chooser left from an earlier test can't fail the null checks below.
		chooser = null;
		int tid = TripHomeTest.trip("Empty", "INR", "Ann");
		TripHome home = TripHomeTest.open(tid);
		shadowOf(home).clickMenuItem(R.id.emailed);
		// Without the premium type the menu item only shows the upgrade prompt and starts no
		// report.
		assertEquals("This feature is only available in premium version. Upgrade to premium version?", message(dialog()));
		prefs().edit().putString("app_type", "premium_version").commit();
		EmailActivity email = email(tid);
		waitFor(email::isFinishing);
		assertNull(chooser(email));

		// a report that cannot be written is not offered for sending
		TripHomeTest.expense(tid, "INR", "5", "Ann", "Ann");
		// A plain file now holds that name under external storage, so the report can't be written
		// there.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Splitomatic").createNewFile());
		EmailActivity failed = email(tid);
		waitFor(failed::isFinishing);
		assertNull(chooser(failed));
	}
}
