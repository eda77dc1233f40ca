/*
 * Simulates several devices in one process by swapping the app's preferences and SQLite file:
 * leave() saves both and wipes them, and enter() wipes and restores a saved pair. sharedTrip()
 * seeds a trip straight into the database, and sync() taps the menu item and polls the progress
 * text until the sync succeeds or fails. Results are checked on both sides, locally through
 * Database and on the server through REST queries, including $relatedTo lookups of a trip's
 * relations. join() drives the add-trip dialog's join option with a trip object id, and a share
 * link does the same through the intent MainActivity starts with.
 */
package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Sync, join and restore of shared trips through the Parse Server, between devices. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ParseServerTest {

	/** One device's app data: its preferences and its database. */
	static final class Device {
		/**
		 * Raw values from getAll(); enter() writes Booleans and Integers back as such and casts
		 * every other value to String.
		 */
		Map<String, ?> prefs;
		/**
		 * The whole database file, written back byte for byte.
		 */
		byte[] db;
	}

	/** Puts this device's app data aside and leaves a newly installed app. */
	static Device leave() throws Exception {
		Device device = new Device();
		device.prefs = new HashMap<>(prefs().getAll());
		// Read before deleteDatabase so the copy holds the state this device left.
		File file = app().getDatabasePath("TripSplitterDB");
		device.db = Files.readAllBytes(file.toPath());
		// Clearing both leaves the app as if newly installed, so the next launch starts a fresh
		// device.
		prefs().edit().clear().commit();
		app().deleteDatabase("TripSplitterDB");
		return device;
	}

	static void enter(Device device) throws Exception {
		// Wiped first so no key or table of the previous device survives beside the restored ones.
		prefs().edit().clear().commit();
		app().deleteDatabase("TripSplitterDB");
		android.content.SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, ?> entry : device.prefs.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else editor.putString(entry.getKey(), (String) value);
		}
		editor.commit();
		// Written after deleteDatabase has removed the old file, so the saved copy alone is opened
		// next.
		Files.write(app().getDatabasePath("TripSplitterDB").toPath(), device.db);
	}

	static void premiumUser(String userId) {
		// Makes this device a verified premium user with the given id, so sync and join are not
		// stopped by the premium prompt.
		prefs().edit().putString("userID", userId).putString("app_type", "premium_version").putBoolean("userVerified", true).commit();
	}

	/** A synced trip as this device writes it: two persons, an expense, a settlement and a rate. */
	static int sharedTrip(String name) {
		int tid = TripHomeTest.trip(name, "INR", "Ann", "Bob");
		Database db = new Database(app()).open();
		// synctrip=1 marks the trip as shared; without a shared trip sync only reports that there
		// is nothing to sync.
		db.insertValues("NTrips", new String[]{"synctrip"}, new String[]{"1"}, "Update", "tripid=" + tid);
		// getExpenseID supplies the id used by the expense row and by each of its split rows.
		int eid = db.getExpenseID();
		db.insertValues("Expenses", new String[]{"expenseid", "tripid", "date", "description", "currency", "amount"}, new String[]{String.valueOf(eid), String.valueOf(tid), "05/03/2026", "Hotel", "INR", "30"}, "Insert", null);
		String[] cols = {"expenseid", "name", "type", "amount"};
		// Each person has a Paid and a Split row: the first person paid all 30 and each owes 15.
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "Ann", "Paid", "30"}, "Insert", null);
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "Bob", "Paid", "0"}, "Insert", null);
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "Ann", "Split", "15"}, "Insert", null);
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "Bob", "Split", "15"}, "Insert", null);
		db.insertValues("Settlements", new String[]{"tripid", "date", "fromperson", "toperson", "currency", "amount"}, new String[]{String.valueOf(tid), "06/03/2026", "Bob", "Ann", "INR", "5"}, "Insert", null);
		db.insertValues("CurrencyRates", new String[]{"tripid", "fromcurrency", "tocurrency", "rate"}, new String[]{String.valueOf(tid), "USD", "INR", "83.2"}, "Insert", null);
		db.close();
		return tid;
	}

	static void sync(MainActivity main) throws Exception {
		TextView progress = (TextView) main.findViewById(R.id.progressText);
		// Cleared so the wait below can't match the text left by a previous sync.
		progress.setText("");
		shadowOf(main).clickMenuItem(R.id.synctrips);
		// Either outcome ends the wait, so a failure stops it at once and the assertion then shows
		// the failed text.
		waitFor(() -> progress.getText().toString().matches("Last Synced On:.+|Sync Failed.*"));
		assertTrue(progress.getText().toString(), progress.getText().toString().startsWith("Last Synced On:"));
	}

	static TripContainer localTrip(String name) {
		Database db = new Database(app()).open();
		ArrayList<TripContainer> trips = db.getTrips("tripname=?", new String[]{name});
		db.close();
		// A null result from getTrips is passed on as null, which the delete checks rely on;
		// otherwise the first match is returned.
		return trips == null ? null : trips.get(0);
	}

	static ArrayList<ExpenseBean> expenses(int tid) {
		Database db = new Database(app()).open();
		ArrayList<ExpenseBean> expenses = db.getExpense("tripid=?", new String[]{String.valueOf(tid)});
		db.close();
		return expenses;
	}

	/**
	 * Asks for the rows of a class that a relation field of the given Trips object points to,
	 * using a $relatedTo where clause with a pointer.
	 */
	static JSONArray related(String className, String tripOid, String relation) throws Exception {
		return find(className, new JSONObject().put("$relatedTo", new JSONObject().put("object",
				new JSONObject().put("__type", "Pointer").put("className", "Trips").put("objectId", tripOid)).put("key", relation)));
	}

	@Test
	public void syncNeedsPremiumOrDemo() {
		MainActivity main = launchSkippingLogin();
		shadowOf(main).clickMenuItem(R.id.synctrips);
		// With no shared trip the menu only reports nothing to sync; once one exists, a
		// non-premium user gets the upgrade prompt instead.
		assertEquals("Nothing to sync", ShadowToast.getTextOfLatestToast());
		sharedTrip("Goa");
		main = launch();
		shadowOf(main).clickMenuItem(R.id.synctrips);
		assertEquals("This feature is only available in premium version. Upgrade to premium version?", message(dialog()));
	}

	@Test
	public void syncCarriesTripsBothWaysAndDeletesReachTheOtherDevice() throws Exception {
		String user = newEmail("dan"), name = "Trip " + System.nanoTime();
		premiumUser(user);
		MainActivity one = launch();
		sharedTrip(name);
		sync(one);
		TripContainer uploaded = localTrip(name);
		// Status 3 marks the trip as synced, and the server then holds the trip and one row per
		// relation.
		assertEquals(3, uploaded.getStatus());
		assertEquals(name, rest("GET", "/classes/Trips/" + uploaded.getOID(), null).getString("tripname"));
		assertEquals(2, related("Persons", uploaded.getOID(), "personsontrip").length());
		assertEquals(1, related("Expenses", uploaded.getOID(), "tripexpenses").length());
		assertEquals(1, related("Settlements", uploaded.getOID(), "tripsettlements").length());
		assertEquals(1, related("CurrencyRates", uploaded.getOID(), "tripcurrencies").length());
		// The user-trip link row is written on its own, so it is polled for.
		waitFor(() -> find("UserTrips", new JSONObject().put("userid", user)).length() == 1);
		Device first = leave();

		// the second device, in its demo, restores the user's trips, adds an expense and syncs it
		prefs().edit().putString("userID", user).putBoolean("userVerified", true)
				.putString("startdate", new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(new java.util.Date())).commit();
		// A start date of today keeps this second device inside its demo, so restore and sync run
		// without the premium type.
		MainActivity restoring = launch();
		ProfileTest.drawerItem(restoring, "Restore Trips");
		// Restore runs in the background; one row in the list means the trip has arrived.
		waitFor(() -> ((ListView) restoring.findViewById(R.id.existingtrips_list)).getCount() == 1);
		int tid = localTrip(name).getTripID();
		// The restored expense keeps the date written on the first device and both people's paid
		// amounts.
		assertEquals("05/03/2026", expenses(tid).get(0).getDate());
		assertEquals(2, expenses(tid).get(0).getAmountSpent().size());
		Database db = new Database(app()).open();
		// Restored settlements come down already in the synced status 3.
		assertEquals(3, db.getSettlements("tripid=?", new String[]{String.valueOf(tid)}).get(0).getStatus());
		assertEquals(1, db.getConversionRates("tripid=?", new String[]{String.valueOf(tid)}).size());
		int eid = db.getExpenseID();
		db.insertValues("Expenses", new String[]{"expenseid", "tripid", "date", "description", "currency", "amount"}, new String[]{String.valueOf(eid), String.valueOf(tid), "07/03/2026", "Boat", "INR", "8"}, "Insert", null);
		db.insertValues("ExpenseSplit", new String[]{"expenseid", "name", "type", "amount"}, new String[]{String.valueOf(eid), "Bob", "Paid", "8"}, "Insert", null);
		// status=1 marks the trip as changed, so the next sync uploads the new expense.
		db.insertValues("NTrips", new String[]{"status"}, new String[]{"1"}, "Update", "tripid=" + tid);
		db.close();
		sync(restoring);
		Device second = leave();

		// the first device downloads it, then deletes the trip
		enter(first);
		one = launch();
		sync(one);
		// The first device's sync pulls the second device's expense, giving two.
		assertEquals(2, expenses(localTrip(name).getTripID()).size());
		ListView trips = (ListView) one.findViewById(R.id.existingtrips_list);
		// A long press on the first row asks to delete the trip; after confirming and syncing, the
		// trip is gone locally and the server row is kept with status 2.
		trips.getOnItemLongClickListener().onItemLongClick(trips, null, 0, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		sync(one);
		assertNull(localTrip(name));
		assertEquals(2, rest("GET", "/classes/Trips/" + uploaded.getOID(), null).getInt("status"));

		// and the delete reaches the second device, where the trip can't be joined again and
		// sync goes on working
		leave();
		enter(second);
		MainActivity main = launch();
		sync(main);
		assertNull(localTrip(name));
		// Joining the deleted trip is refused, and the sync after it must still succeed.
		join(main, uploaded.getOID());
		waitFor(() -> "Invalid Trip ID".equals(ShadowToast.getTextOfLatestToast()));
		sync(main);
	}

	@Test
	public void joinATripByIdOrByLink() throws Exception {
		String name = "Trip " + System.nanoTime();
		premiumUser(newEmail("owner"));
		int ownTrip = sharedTrip(name);
		MainActivity owner = launch();
		// an expense added on the trip's home, then Back at the root syncs on leaving
		ExpenseSettlementActivity entry = TripHomeTest.addEntry(TripHomeTest.open(ownTrip));
		TripHomeTest.total(entry, "12");
		TripHomeTest.saved(entry);
		TextView progress = (TextView) owner.findViewById(R.id.progressText);
		owner.onBackPressed();
		// Back is followed by pause and stop on the controller, so the activity goes through
		// leaving, where the sync runs.
		mainController.pause().stop();
		waitFor(() -> progress.getText().toString().startsWith("Last Synced On:"));
		assertEquals(3, localTrip(name).getStatus());
		// The server now holds two expenses for the trip: the seeded one and the one just added.
		assertEquals(2, related("Expenses", localTrip(name).getOID(), "tripexpenses").length());
		String oid = localTrip(name).getOID();
		// the trip the list hands on is synced now, so a new expense marks it for the next sync
		clickRow((ListView) owner.findViewById(R.id.existingtrips_list), 0);
		// The row click starts TripHome; next() picks up that intent to open the same trip.
		entry = TripHomeTest.addEntry(TripHomeTest.open(TripHomeTest.next(owner, TripHome.class)));
		TripHomeTest.total(entry, "3");
		TripHomeTest.saved(entry);
		// A new expense on a synced trip drops its status back to 1.
		assertEquals(1, localTrip(name).getStatus());
		leave();

		TimeZone zone = TimeZone.getDefault();
		// The joiner runs in a different default time zone, so the expense and settlement dates
		// checked below must come through unchanged.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			String joiner = newEmail("joiner");
			premiumUser(joiner);
			// a link to an unknown trip fails and leaves sync working
			MainActivity main = Robolectric.buildActivity(MainActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://tripshare.example/sharetrip?tripid=no-such-trip"))).setup().get();
			waitFor(() -> "Invalid Trip ID".equals(ShadowToast.getTextOfLatestToast()));
			// Sync must still succeed after the failed link.
			sync(main);
			// Reset so the next wait needs a fresh toast and not the one from the link.
			ShadowToast.reset();
			join(main, "no-such-trip");
			waitFor(() -> "Invalid Trip ID".equals(ShadowToast.getTextOfLatestToast()));
			join(main, oid);
			waitFor(() -> ((ListView) main.findViewById(R.id.existingtrips_list)).getCount() == 1);
			// its info screen and Back leave it in the list
			ListView list = (ListView) main.findViewById(R.id.existingtrips_list);
			// The info button lives in the row view, built here from the adapter and clicked
			// directly.
			list.getAdapter().getView(0, null, list).findViewById(R.id.infoButton).performClick();
			idle();
			main.onBackPressed();
			idle();
			assertEquals(1, ((ListView) main.findViewById(R.id.existingtrips_list)).getCount());
			int tid = localTrip(name).getTripID();
			// Owner 0: the joined trip is not owned by this device.
			assertEquals(0, localTrip(name).getOwner());
			assertEquals(2, expenses(tid).size());
			assertTrue(expenses(tid).stream().anyMatch(expense -> expense.getDate().equals("05/03/2026")));
			Database db = new Database(app()).open();
			SettlementBin settlement = db.getSettlements("tripid=?", new String[]{String.valueOf(tid)}).get(0);
			db.close();
			assertEquals("06/03/2026", settlement.getDate());
			// The settlement keeps its date and arrives in the synced status 3.
			assertEquals(3, settlement.getStatus());
			waitFor(() -> find("UserTrips", new JSONObject().put("userid", joiner)).length() == 1);
			leave();

			// the share link opens the app on the trip
			premiumUser(newEmail("linked"));
			MainActivity linked = Robolectric.buildActivity(MainActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://tripshare.example/sharetrip?tripid=" + oid))).setup().get();
			waitFor(() -> ((ListView) linked.findViewById(R.id.existingtrips_list)).getCount() == 1);
			assertEquals(name, localTrip(name).getTripName());
		} finally {
			// Restored even when an assertion fails, so later tests don't run in the changed zone.
			TimeZone.setDefault(zone);
		}
	}

	static void join(MainActivity main, String tripId) {
		shadowOf(main).clickMenuItem(R.id.addnewtrip);
		// The add-trip menu opens a list dialog whose second row is join by id; the dialog shown
		// next holds the id field and the positive button.
		clickRow((ListView) dialog().findViewById(R.id.dialogList), 1);
		((EditText) dialog().findViewById(R.id.tripid)).setText(tripId);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}
}
