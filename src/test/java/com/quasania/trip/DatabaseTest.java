/*
 * Opens Database on Robolectric's SQLite before each test and closes it after. Each test writes
 * data the way the screens do and checks what the screens would read back. Most tests start from
 * tripWithExpense, whose single trip has fixed names and amounts that the assertions trace. The
 * last test instead writes the legacy tables directly and converts them with copyToNewDB.
 */
package com.quasania.trip;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;

/** The data layer on the real SQLite database, through Database as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private Database db;

	@Before
	public void open() {
		db = new Database(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	/** A trip with two persons, an expense of 30 paid by A and split over A and B, a settlement B to A of 5. */
	private int tripWithExpense() {
		// Trip and expense ids come from Database, not from the caller.
		int tid = db.getTripID();
		db.insertValues("NTrips", new String[]{"tripid", "tripname", "currency"}, new String[]{String.valueOf(tid), "Goa", "INR"}, "Insert", null);
		// Persons are inserted with localStatus 0 but read back as 2, as
		// tripPersonsAndExpenseReadBack checks.
		db.insertPersons(tid, "A", "a@x.org", null, 0, null, "Insert", null);
		db.insertPersons(tid, "B", null, new byte[]{1, 2}, 0, null, "Insert", null);
		int eid = db.getExpenseID();
		db.insertValues("Expenses", new String[]{"expenseid", "tripid", "date", "description", "currency", "amount"},
				new String[]{String.valueOf(eid), String.valueOf(tid), "01-02-2026", "Dinner", "INR", "30"}, "Insert", null);
		String[] cols = {"expenseid", "name", "type", "amount"};
		// A's payment of 30 is split evenly, 15 to A and 15 to B, so the paid and split totals
		// match.
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "A", "Paid", "30"}, "Insert", null);
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "A", "Split", "15"}, "Insert", null);
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), "B", "Split", "15"}, "Insert", null);
		db.insertValues("Settlements", new String[]{"tripid", "date", "fromperson", "toperson", "currency", "amount"},
				new String[]{String.valueOf(tid), "02-02-2026", "B", "A", "INR", "5"}, "Insert", null);
		return tid;
	}

	@Test
	public void tripPersonsAndExpenseReadBack() {
		int tid = tripWithExpense();
		TripContainer trip = db.getTrips("tripid=?", new String[]{String.valueOf(tid)}).get(0);
		assertEquals("Goa", trip.getTripName());
		assertEquals("INR", trip.getCurrency());
		// A trip inserted this way has status 0 and syncTrip 1.
		assertEquals(0, trip.getStatus());
		assertEquals(1, trip.getSyncTrip());
		ArrayList<PersonContainer> persons = db.getPersons("tripid=?", new String[]{String.valueOf(tid)});
		assertEquals(2, persons.size());
		assertEquals("a@x.org", persons.get(0).getEmail());
		assertArrayEquals(new byte[]{1, 2}, persons.get(1).getImage());
		assertEquals(2, persons.get(1).getlocalStatus());

		ExpenseBean exp = db.getExpense("tripid=?", new String[]{String.valueOf(tid)}).get(0);
		assertEquals("Dinner", exp.getPlace());
		assertEquals(30, Float.parseFloat(exp.getTotalSpent().getString("INR")), 0);
		assertEquals(30, Float.parseFloat(exp.getAmountPaid().getString("A")), 0);
		// A person who paid nothing has no Paid entry, not a zero.
		assertNull(exp.getAmountPaid().getString("B"));
		assertEquals(15, Float.parseFloat(exp.getAmountSpent().getString("B")), 0);
		assertEquals(3, db.getExpenseSplits(exp.getId()).size());
		// An unknown trip id yields null rather than an empty list.
		assertNull(db.getTrips("tripid=?", new String[]{"99"}));
	}

	@Test
	public void individualDetailsSumPerPersonTypeAndCurrency() {
		int tid = tripWithExpense();
		ArrayList<IndividualBin> bins = db.getIndDetails(tid);
		StringBuilder s = new StringBuilder();
		for (IndividualBin b : bins)
			s.append(b.getName()).append(' ').append(b.getType()).append(' ').append(b.getCurrency()).append(' ').append(b.getAmount().stripTrailingZeros().toPlainString()).append(';');
		// Entries come grouped by type: the Paid and Split rows from ExpenseSplit, then B's
		// settlement of 5 to A as B Settled and A Received.
		assertEquals("A Paid INR 30;A Split INR 15;B Split INR 15;B Settled INR 5;A Received INR 5;", s.toString());
	}

	@Test
	public void canDeletePersonOnlyWithoutAmounts() {
		int tid = tripWithExpense();
		// A has Paid and Split amounts. C starts with none, and a single settlement naming C is
		// enough to block deletion.
		assertFalse(db.canDeletePerson(tid, "A"));
		db.insertPersons(tid, "C", null, null, 0, null, "Insert", null);
		assertTrue(db.canDeletePerson(tid, "C"));
		db.insertValues("Settlements", new String[]{"tripid", "date", "fromperson", "toperson", "currency", "amount"},
				new String[]{String.valueOf(tid), "02-02-2026", "C", "A", "INR", "1"}, "Insert", null);
		assertFalse(db.canDeletePerson(tid, "C"));
	}

	@Test
	public void deleteTripMarksOrDrops() {
		int tid = tripWithExpense();
		String[] where = {String.valueOf(tid)};
		// With false, the trip row stays with status 2, while its persons, expenses, settlements
		// and the splits for expense id 1 are gone. With true, the row itself is removed.
		db.deleteTrip(tid, false);
		assertEquals(2, db.getTrips("tripid=?", where).get(0).getStatus());
		assertNull(db.getPersons("tripid=?", where));
		assertNull(db.getExpense("tripid=?", where));
		assertNull(db.getSettlements("tripid=?", where));
		assertEquals(0, db.getExpenseSplits(1).size());
		db.deleteTrip(tid, true);
		assertNull(db.getTrips("tripid=?", where));
	}

	@Test
	public void copyToNewDBMovesLegacyTrips() {
		// The file exists because open() in @Before created it; the legacy tables are written
		// beside the new ones.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("TripSplitterDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("CREATE TABLE Trips (ID integer primary key, TripNames text, DefaultCurrency text)");
		raw.execSQL("INSERT INTO Trips (TripNames, DefaultCurrency) VALUES ('Old Trip', 'INR')");
		raw.execSQL("CREATE TABLE \"Old Trip_overall\" (Name text, EMail text)");
		raw.execSQL("INSERT INTO \"Old Trip_overall\" VALUES ('Ann', 'ann@x.org'), ('Bob', null)");
		raw.execSQL("CREATE TABLE \"Old Trip_ExpenseDescription\" (ID integer, Date text, Description text, Currency text)");
		raw.execSQL("INSERT INTO \"Old Trip_ExpenseDescription\" VALUES (1, '03-04-2015', 'Hotel', 'INR')");
		raw.execSQL("CREATE TABLE \"Old Trip_PaidDetails\" (ID integer, Ann text, Bob text)");
		// Ann paid 1500 and Bob 250.75, and each spent 875.375, so the paid total of 1750.75
		// becomes the expense's INR total.
		raw.execSQL("INSERT INTO \"Old Trip_PaidDetails\" VALUES (1, '1500', '250.75')");
		raw.execSQL("CREATE TABLE \"Old Trip_SpentDetails\" (ID integer, Ann text, Bob text)");
		raw.execSQL("INSERT INTO \"Old Trip_SpentDetails\" VALUES (1, '875.375', '875.375')");
		raw.execSQL("CREATE TABLE \"Old TripCurrencies\" (From_Currency text, To_Currency text, Conversion_rate text)");
		raw.execSQL("INSERT INTO \"Old TripCurrencies\" VALUES ('USD', 'XXX', '83.5')");
		raw.close();

		db.copyToNewDB();

		TripContainer trip = db.getTrips(null, null).get(0);
		assertEquals("Old Trip", trip.getTripName());
		String[] where = {String.valueOf(trip.getTripID())};
		assertEquals(2, db.getPersons("tripid=?", where).size());
		ExpenseBean exp = db.getExpense("tripid=?", where).get(0);
		// Uses compareTo because BigDecimal.equals also compares scale.
		assertEquals(0, new BigDecimal("1750.75").compareTo(new BigDecimal(exp.getTotalSpent().getString("INR"))));
		assertEquals(250.75, Double.parseDouble(exp.getAmountPaid().getString("Bob")), 0);
		assertEquals(875.375, Double.parseDouble(exp.getAmountSpent().getString("Ann")), 0);
		CurrencyContainer rate = db.getConversionRates("tripid=?", where).get(0);
		assertEquals("USD", rate.getfromCurr());
		// The rate keeps its from-currency and value, but its to-currency becomes the trip's
		// default, INR, rather than the stored 'XXX'.
		assertEquals("INR", rate.gettoCurr());
		assertEquals(0, new BigDecimal("83.5").compareTo(rate.getRate()));
	}
}
