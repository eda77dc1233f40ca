/*
 * Robolectric tests drive the trip list and the new-trip fragment of MainActivity: making a trip
 * with persons, editing and removing persons, sharing, deleting and opening trips, then check the
 * stored rows in the Database. Each test sets the static main field through the inherited launch
 * helpers before any other helper reads views from it. A small content provider stands in for the
 * phone's contacts and serves fixed rows by URI path, and a reflection helper reads private
 * fragment fields.
 */
package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Trips and their persons, driven from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest extends AppTest {

	/** The phone's contacts: Ann Lee with an email and a photo. */
	public static class Contacts extends ContentProvider {
		/**
		 * Set by the test before the provider is registered, and returned as the photo column's
		 * value.
		 */
		static byte[] photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor takes the caller's projection, so the values in each row below must
			// follow the column order the app asks for.
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			// Rows are picked by URI path, and the email query must match the contact id given in
			// the contacts row; any other path gets an empty cursor.
			if (path.equals("/contacts"))
				cursor.addRow(new Object[]{"7", "ann-key", "Ann Lee", "Ann Lee"});
			else if (path.equals("/data/emails") && args[0].equals("7"))
				cursor.addRow(new Object[]{"ann@x.org"});
			else if (path.equals("/contacts/lookup/ann-key/7/photo"))
				cursor.addRow(new Object[]{photo});
			return cursor;
		}

		/**
		 * Writes and the type lookup do nothing, since the tests only read contacts.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Shared by every helper and set anew by each test, so helpers run only after a launch.
	 */
	static MainActivity main;

	static Fragment fragment(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static void openNewTrip() {
		// The add-trip menu shows a dialog list; its row 0 opens NewTripFragment, which the assert
		// checks is visible.
		shadowOf(main).clickMenuItem(R.id.addnewtrip);
		clickRow((ListView) dialog().findViewById(R.id.dialogList), 0);
		assertTrue(fragment("NewTripFragment").isVisible());
	}

	static LinearLayout thumbnails() {
		return (LinearLayout) main.findViewById(R.id.addPersonLL);
	}

	static void addPerson(String name) {
		// imageView1 opens the person screen; the name is typed and saved, and idle() lets the
		// fragment change finish.
		main.findViewById(R.id.imageView1).performClick();
		idle();
		type(main.getWindow().getDecorView(), R.id.personNameACT, name);
		main.findViewById(R.id.savePersonButton).performClick();
		idle();
	}

	static void saveTrip(String name, String currency) {
		type(main.getWindow().getDecorView(), R.id.tripnameET, name);
		type(main.getWindow().getDecorView(), R.id.currencyact, currency);
		main.findViewById(R.id.add_trip).performClick();
		idle();
	}

	/** A trip Goa in Indian Rupee with Ann and Bob, made through the screens. */
	static void makeTrip() {
		// Each person is added before the trip is saved, so both are stored with it.
		main = launchSkippingLogin();
		openNewTrip();
		addPerson("Ann");
		addPerson("Bob");
		saveTrip("Goa", "Indian Rupee");
	}

	static Database db() {
		// Each call opens a new connection, which the caller must close.
		return new Database(app()).open();
	}

	@Test
	public void newTripWithContactsChecksAndPreferredCurrency() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4×4 PNG serves as the contact photo, and the provider is registered for the contacts
		// authority before launch so the fragment's queries reach it.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Contacts.photo = png.toByteArray();
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		main = launchSkippingLogin();
		openNewTrip();
		allow(main);
		// Waits until the fragment's private contactsList, read by reflection, is set, so the name
		// suggestions exist before the person screen opens.
		waitFor(() -> getField(fragment("NewTripFragment"), "contactsList") != null);

		// the sync switch is premium or demo only
		ToggleButton sync = (ToggleButton) main.findViewById(R.id.synctripswitch);
		sync.performClick();
		idle();
		// Without premium the sync switch stays off and the upgrade dialog opens instead.
		assertFalse(sync.isChecked());
		assertEquals("This feature is only available in premium version. Upgrade to premium version?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);

		// a contact's name, email and photo
		main.findViewById(R.id.imageView1).performClick();
		idle();
		assertEquals("Add Person", text(main, R.id.toolbar_title));
		AutoCompleteTextView name = (AutoCompleteTextView) main.findViewById(R.id.personNameACT);
		// The autocomplete adapter is placed in a plain ListView to count the offered names and to
		// serve as the parent for the item click.
		ListView offered = new ListView(main);
		offered.setAdapter(name.getAdapter());
		assertEquals(1, offered.getCount());
		name.setText("Ann Lee");
		// Picking the suggestion fills the email and shows the contact's photo.
		name.getOnItemClickListener().onItemClick(offered, null, 0, 0);
		assertEquals("ann@x.org", text(main, R.id.personEmailET));
		assertEquals(View.VISIBLE, main.findViewById(R.id.personPhotoIV).getVisibility());
		main.findViewById(R.id.savePersonButton).performClick();
		idle();
		addPerson("Bob");
		// The thumbnail row holds one child more than the persons added, here Ann Lee and Bob.
		assertEquals(3, thumbnails().getChildCount());

		// an empty name and a name already on the trip are refused
		addPerson(" ");
		assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
		// The duplicate check ignores case, so "bob" is refused against Bob.
		type(main.getWindow().getDecorView(), R.id.personNameACT, "bob");
		main.findViewById(R.id.savePersonButton).performClick();
		assertEquals("bob is already on the trip", ShadowToast.getTextOfLatestToast());
		// Back leaves the person screen without saving the refused name.
		main.onBackPressed();
		idle();

		// The trip checks run after the persons: an unknown currency, then an empty name.
		saveTrip("Goa", "Nowhere Dollar");
		assertEquals("Invalid Currency", ShadowToast.getTextOfLatestToast());
		saveTrip(" ", "Euro");
		assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
		saveTrip("Goa", "Euro");
		assertEquals("Would you like to set Euro as your preferred currency?", message(dialog()));
		// Confirming makes Euro the preferred currency, which a later new trip starts with.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Trip Added", ShadowToast.getTextOfLatestToast());
		ListView trips = (ListView) main.findViewById(R.id.existingtrips_list);
		assertEquals(1, trips.getCount());
		assertEquals("Goa", ((TripContainer) trips.getAdapter().getItem(0)).getTripName());

		Database db = db();
		TripContainer trip = db.getTrips(null, null).get(0);
		// The currency is stored as its code, although the field showed its name.
		assertEquals("EUR", trip.getCurrency());
		assertEquals(0, trip.getSyncTrip());
		ArrayList<PersonContainer> persons = db.getPersons("tripid=?", new String[]{String.valueOf(trip.getTripID())});
		assertEquals("Ann Lee", persons.get(0).getName());
		assertEquals("ann@x.org", persons.get(0).getEmail());
		// The contact's photo bytes are stored unchanged with the person.
		assertArrayEquals(Contacts.photo, persons.get(0).getImage());
		assertEquals("Bob", persons.get(1).getName());
		db.close();

		// later trips start with the preferred currency; a used name is refused
		openNewTrip();
		assertEquals("Euro", text(main, R.id.currencyact));
		// Trip names are compared ignoring case, so "goa" is refused against Goa.
		saveTrip("goa", "Euro");
		assertEquals("Trip with this name already exists", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapEditsAndLongPressRemovesAPersonWhileMakingATrip() {
		main = launchSkippingLogin();
		openNewTrip();
		addPerson("Ann");
		addPerson("Bob");
		// A tap on a thumbnail's personView opens that person in edit mode.
		thumbnails().getChildAt(0).findViewById(R.id.personView).performClick();
		idle();
		assertEquals("Edit Person", text(main, R.id.toolbar_title));
		assertEquals("Ann", text(main, R.id.personNameACT));
		type(main.getWindow().getDecorView(), R.id.personNameACT, "Anna");
		main.findViewById(R.id.savePersonButton).performClick();
		idle();
		// The new name shows under the thumbnail once the edit is saved.
		assertEquals("Anna", text(main, R.id.nameLabel));
		thumbnails().getChildAt(1).findViewById(R.id.personView).performLongClick();
		assertEquals("Are you sure you want to remove Bob from the trip?", message(dialog()));
		// After the removal only Ann's thumbnail and the extra child are left.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, thumbnails().getChildCount());
	}

	@Test
	public void editTripAddsAndRemovesPersonsAndShares() {
		makeTrip();
		Database db = db();
		int tid = db.getTrips(null, null).get(0).getTripID();
		// An expense with Ann as payer is written straight to the tables, so Ann is used on the
		// trip.
		db.insertValues("ExpenseSplit", new String[]{"expenseid", "name", "type", "amount"}, new String[]{"1", "Ann", "Paid", "5"}, "Insert", null);
		db.insertValues("Expenses", new String[]{"expenseid", "tripid", "date", "currency", "amount"}, new String[]{"1", String.valueOf(tid), "01/02/2026", "INR", "5"}, "Insert", null);
		db.close();
		ListView trips = (ListView) main.findViewById(R.id.existingtrips_list);
		// The info button on a trip row opens the trip in the new-trip fragment for editing.
		trips.getAdapter().getView(0, null, trips).findViewById(R.id.infoButton).performClick();
		idle();
		assertEquals("Goa", text(main, R.id.toolbar_title));

		thumbnails().getChildAt(0).findViewById(R.id.personView).performLongClick();
		// Ann has an expense, so she cannot be removed and the dialog only offers its neutral
		// button.
		assertEquals("Cannot remove Ann from the trip", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		thumbnails().getChildAt(1).findViewById(R.id.personView).performLongClick();
		// Bob has no expenses, so confirming removes him.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		addPerson("Cid");
		// a saved person's name is what the trip's rows use, a new person's can change
		thumbnails().getChildAt(0).findViewById(R.id.personView).performClick();
		idle();
		// A saved person's name field is disabled, while Cid's, added during this edit, stays
		// enabled.
		assertFalse(main.findViewById(R.id.personNameACT).isEnabled());
		main.onBackPressed();
		idle();
		thumbnails().getChildAt(1).findViewById(R.id.personView).performClick();
		idle();
		assertTrue(main.findViewById(R.id.personNameACT).isEnabled());
		main.onBackPressed();
		idle();

		// share needs premium, then a synced trip
		shadowOf(main).clickMenuItem(R.id.shareTrip);
		assertEquals("This feature is only available in premium version. Upgrade to premium version?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		prefs().edit().putString("app_type", "premium_version").commit();
		// onStart is run again so the fragment reads the premium preference committed just before.
		main.getSupportFragmentManager().findFragmentByTag("NewTripFragment").onStart();
		shadowOf(main).clickMenuItem(R.id.shareTrip);
		assertEquals("Cannot share:Trip is not synced with the server", ShadowToast.getTextOfLatestToast());
		// the trip being edited, as a sync would leave it: with a server id, owned or joined
		TripContainer edited = main.trips.get(0);
		edited.setOID("abc123");
		edited.setOwner(0);
		shadowOf(main).clickMenuItem(R.id.shareTrip);
		assertEquals("Only owner can share the trip", ShadowToast.getTextOfLatestToast());
		edited.setOwner(1);
		shadowOf(main).clickMenuItem(R.id.shareTrip);
		assertEquals("Trip ID:abc123", message(dialog()));
		// Confirming the trip id dialog starts a chooser for result, whose EXTRA_INTENT carries
		// the share text with the trip id.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent share = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("tripshare.example/sharetrip?tripid=abc123"));
		// The server id is cleared again before saving, so the save runs on the trip as it was
		// stored.
		edited.setOID(null);

		main.findViewById(R.id.add_trip).performClick();
		idle();
		assertEquals("Trip modified", ShadowToast.getTextOfLatestToast());
		db = db();
		ArrayList<PersonContainer> persons = db.getPersons("tripid=?", new String[]{String.valueOf(tid)});
		// Ann is kept, Bob removed and Cid added, so two persons remain.
		assertEquals(2, persons.size());
		assertEquals("Ann", persons.get(0).getName());
		assertEquals("Cid", persons.get(1).getName());
		db.close();
	}

	@Test
	public void deleteTripDropsItOrMarksTheSyncedOne() {
		makeTrip();
		Database db = db();
		int tid = db.getTrips(null, null).get(0).getTripID();
		db.close();
		ListView trips = (ListView) main.findViewById(R.id.existingtrips_list);
		// A long press on the trip row asks for confirmation; both getTrips and getPersons then
		// yield null for no rows.
		trips.getOnItemLongClickListener().onItemLongClick(trips, null, 0, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, trips.getCount());
		db = db();
		assertNull(db.getTrips(null, null));
		assertNull(db.getPersons(null, null));

		// a synced trip of its owner keeps its row with status 2
		db.insertValues("NTrips", new String[]{"tripid", "tripname", "currency", "synctrip", "oid"}, new String[]{"5", "Rome", "EUR", "1", "abc"}, "Insert", null);
		db.insertPersons(5, "Ann", null, null, 3, "p1", "Insert", null);
		db.close();
		main = launch();
		trips = (ListView) main.findViewById(R.id.existingtrips_list);
		trips.getOnItemLongClickListener().onItemLongClick(trips, null, 0, 0);
		assertEquals("Deleting this trip will delete it on all shared devices as well. Go Ahead?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		db = db();
		// The synced trip keeps its row with status 2, while its persons are removed.
		assertEquals(2, db.getTrips(null, null).get(0).getStatus());
		assertNull(db.getPersons(null, null));
		db.close();
	}

	@Test
	public void tapOpensTripHome() {
		makeTrip();
		clickRow((ListView) main.findViewById(R.id.existingtrips_list), 0);
		// Reuses TripHomeTest.next to skip intents of other classes before building TripHome.
		TripHome home = Robolectric.buildActivity(TripHome.class, TripHomeTest.next(main, TripHome.class)).setup().get();
		assertEquals("Goa", text(home, R.id.toolbar_title));
	}

	static Object getField(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, and throws
		// NoSuchFieldException when the field is not there.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
