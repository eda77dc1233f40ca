/*
 * Robolectric tests drive the trip home screen and the expense and settlement entry screen through
 * their views, seed trips, expenses and rates straight into the Database, and read rows back to
 * check what was stored. Helpers create a trip, open TripHome with the stored TripContainer as its
 * extra, follow started intents to the next activity, and flatten list rows into "|"-joined texts.
 * Saving an entry clicks its add button and then builds a fresh TripHome from the intent the entry
 * started, so later checks must use the returned home, not an older one. Preferences, dialogs,
 * idling and waiting come from the inherited AppTest helpers.
 */
package com.quasania.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A trip's home: the tabs, expenses, settlements, balances, splits, converted views and rates. */
@RunWith(RobolectricTestRunner.class)
public class TripHomeTest extends AppTest {

	/** A trip in the given currency with the given persons, as the new-trip screen writes it. */
	static int trip(String name, String currency, String... persons) {
		// Each helper opens its own connection and closes it before returning, so no helper leaves
		// a database open for the screens under test.
		Database db = new Database(app()).open();
		// The id is taken before any insert, so the NTrips row and every person row below carry
		// the same trip id.
		int tid = db.getTripID();
		// A synctrip of "0" matches what the new-trip screen stores for an unsynced trip, as
		// TripsTest asserts after making one through the screens.
		db.insertValues("NTrips", new String[]{"tripid", "tripname", "currency", "synctrip"}, new String[]{String.valueOf(tid), name, currency, "0"}, "Insert", null);
		for (String person : persons)
			db.insertPersons(tid, person, person.toLowerCase() + "@x.org", null, 0, null, "Insert", null);
		db.close();
		return tid;
	}

	/**
	 * Reads the stored row back so the extra is a real TripContainer with its id, name and
	 * currency.
	 */
	static TripHome open(int tid) throws Exception {
		Database db = new Database(app()).open();
		// getTrips yields null when nothing matches, so an unknown id fails here with a
		// NullPointerException rather than opening an empty screen.
		TripContainer trip = db.getTrips("tripid=?", new String[]{String.valueOf(tid)}).get(0);
		db.close();
		return open(new Intent(app(), TripHome.class).putExtra("TripTBD", trip));
	}

	static TripHome open(Intent intent) throws Exception {
		// setup() runs the activity through create, start and resume; the pager's adapter is only
		// checked afterwards, which is why the wait follows.
		TripHome home = Robolectric.buildActivity(TripHome.class, intent).setup().get();
		waitFor(() -> ((ViewPager) home.findViewById(R.id.pager)).getAdapter() != null);
		return home;
	}

	/** Follows the screen's started activities to the next one of the given class. */
	static Intent next(Activity from, Class<?> cls) {
		// Intents of other classes are taken off the queue and dropped, so a later call to this
		// helper never sees them; it expects a matching intent to have been started.
		Intent intent;
		do
			intent = shadowOf(from).getNextStartedActivity();
		while (!cls.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	static ExpenseSettlementActivity addEntry(TripHome home) {
		// The addexp menu item only starts the entry screen; the helper builds that activity
		// itself from the intent it started.
		shadowOf(home).clickMenuItem(R.id.addexp);
		return Robolectric.buildActivity(ExpenseSettlementActivity.class, next(home, ExpenseSettlementActivity.class)).setup().get();
	}

	static TripHome saved(ExpenseSettlementActivity entry) throws Exception {
		// idle() lets the save's posted work run, so the TripHome intent is queued before next()
		// looks for it.
		entry.findViewById(R.id.addexpense).performClick();
		idle();
		return open(next(entry, TripHome.class));
	}

	/** Shows a tab through the tab strip and returns its list. */
	static ListView tab(TripHome home, int position, int listId) {
		// The tab views are the children of the first child of the sliding_tabs view, one per tab
		// in pager order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
		strip.getChildAt(position).performClick();
		idle();
		// Asserts that the click really moved the pager, so a wrong position fails here and not in
		// a later lookup.
		assertEquals(position, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		// The list is searched for under the pager, since each tab's list lives in its own pager
		// page.
		return (ListView) ((ViewPager) home.findViewById(R.id.pager)).findViewById(listId);
	}

	/** Each row of a list as the texts it shows, joined by "|". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row is built fresh with getView(i, null, list), so no recycled view from another
		// row can leak texts into it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			collect(list.getAdapter().getView(i, null, list), row);
			rows.add(row.toString());
		}
		return rows;
	}

	private static void collect(View view, StringBuilder row) {
		// A view that is not VISIBLE is skipped together with everything inside it, so hidden
		// labels never reach the row text.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts add nothing, not even a separator, and the first text gets no leading "|":
		// texts "Food", "" and "₹ 10" give "Food|₹ 10".
		if (view instanceof TextView && ((TextView) view).getText().length() != 0)
			row.append(row.length() == 0 ? "" : "|").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), row);
	}

	static EditText share(Activity entry, int layout, int person) {
		// The share field is the indamount view next to the person's emptyView, found through
		// their common parent.
		return (EditText) ((View) person(entry, layout, person).getParent()).findViewById(R.id.indamount);
	}

	/** The "show as" spinner of a tab. */
	static Spinner spinner(ListView list) {
		// The spinner sits two levels above the list, in the tab's own layout.
		return (Spinner) ((View) list.getParent().getParent()).findViewById(R.id.spinner);
	}

	static View person(Activity entry, int layout, int person) {
		// Child number person of the payer or split layout is that person's row, and its emptyView
		// is the view the tests click to tick or untick the person.
		return ((LinearLayout) entry.findViewById(layout)).getChildAt(person).findViewById(R.id.emptyView);
	}

	static void total(Activity entry, String amount) {
		EditText total = (EditText) entry.findViewById(R.id.amountText);
		total.setText(amount);
		// The done action is what spreads the total over payers and splitters, as the shares
		// checked right after total() show; setText alone does not.
		total.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void tapUp(View view) {
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP at (0,0), with equal down and event times, reaches the view's touch
		// handling directly, where the premium checks on the spinner and on the currency field are
		// made.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	@Test
	public void tabsShowTheTripsData() throws Exception {
		TripHome home = open(trip("Goa", "INR", "Ann", "Bob"));
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
		String[] titles = {"Expenses", "Individuals", "Splits", "Settlements", "Currencies"};
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) strip.getChildAt(i).findViewById(R.id.tabTextView)).getText());
		assertEquals("No Expenses Added", ((TextView) tab(home, 0, R.id.expenselist).getEmptyView()).getText());
		assertEquals("No Settlements Added", ((TextView) tab(home, 3, R.id.split_list).getEmptyView()).getText());
		// The strip child of the shown tab is marked selected; here that is Settlements at index
		// 3.
		assertTrue(strip.getChildAt(3).isSelected());
		// only the list's own empty view shows
		View individuals = (View) tab(home, 1, R.id.list_container).getParent();
		assertEquals(View.VISIBLE, individuals.findViewById(R.id.emptyView2).getVisibility());
		assertEquals(View.GONE, individuals.findViewById(R.id.emptyView1).getVisibility());
	}

	@Test
	public void addExpenseSharesChecksAndListsItUnderItsDate() throws Exception {
		int tid = trip("Goa", "INR", "Ann", "Bob", "Cid");
		ExpenseSettlementActivity entry = addEntry(open(tid));
		assertEquals("Add Expense", text(entry, R.id.toolbar_title));
		// Worked example: with three persons, 10 goes whole to the first payer (10.00, the others
		// 0), while the split gives the spare cent to the first splitter: 3.34, 3.33 and 3.33.
		total(entry, "10");
		assertEquals("10.00", share(entry, R.id.payerLL, 0).getText().toString());
		assertEquals("0", share(entry, R.id.payerLL, 1).getText().toString());
		assertEquals("3.34", share(entry, R.id.splitLL, 0).getText().toString());
		assertEquals("3.33", share(entry, R.id.splitLL, 1).getText().toString());
		assertEquals("3.33", share(entry, R.id.splitLL, 2).getText().toString());

		// a typed share is kept and the rest is shared over the others
		share(entry, R.id.splitLL, 1).setText("5");
		share(entry, R.id.splitLL, 1).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("2.50", share(entry, R.id.splitLL, 0).getText().toString());
		assertEquals("2.50", share(entry, R.id.splitLL, 2).getText().toString());

		entry.findViewById(R.id.food).performClick();
		assertEquals("Food", text(entry, R.id.description));
		entry.findViewById(R.id.dateText).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 2 is March, and the field shows day/month/year
		// without zero padding.
		picker.updateDate(2026, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("5/3/2026", text(entry, R.id.dateText));

		// its checks
		share(entry, R.id.payerLL, 0).setText("9");
		entry.findViewById(R.id.addexpense).performClick();
		assertEquals("Paid Amount is not equal to total amount", ShadowToast.getTextOfLatestToast());
		share(entry, R.id.payerLL, 0).setText("10");
		share(entry, R.id.splitLL, 0).setText("1");
		entry.findViewById(R.id.addexpense).performClick();
		assertEquals("Split Amount is not equal to total amount", ShadowToast.getTextOfLatestToast());
		share(entry, R.id.splitLL, 0).setText("2.50");
		((EditText) entry.findViewById(R.id.currencyact)).setText("Nowhere Dollar");
		entry.findViewById(R.id.addexpense).performClick();
		assertEquals("Invalid Currency", ShadowToast.getTextOfLatestToast());
		((EditText) entry.findViewById(R.id.currencyact)).setText("Indian Rupee");
		((EditText) entry.findViewById(R.id.amountText)).setText("");
		entry.findViewById(R.id.addexpense).performClick();
		assertEquals("Please enter expense Amount", ShadowToast.getTextOfLatestToast());
		((EditText) entry.findViewById(R.id.amountText)).setText("10");

		TripHome home = saved(entry);
		assertEquals("Expense Added", ShadowToast.getTextOfLatestToast());
		Database db = new Database(app()).open();
		// Fetches the single expense of this trip straight from the database, not from the screen.
		ExpenseBean expense = db.getExpense("tripid=?", new String[]{String.valueOf(tid)}).get(0);
		assertEquals("5/3/2026", expense.getDate());
		// getAmountSpent is keyed by person name and holds the split shares, so Bob's typed 5 is
		// stored as it was typed.
		assertEquals(5, Float.parseFloat(expense.getAmountSpent().getString("Bob")), 0);
		// Six split rows is one Paid and one Split row for each of the three persons, zero amounts
		// included.
		assertEquals(6, db.getExpenseSplits(expense.getId()).size());
		db.close();
		ListView list = tab(home, 0, R.id.expenselist);
		List<String> rows = rows(list);
		// Row 0 is the date header and row 1 the expense under it, whose row begins with its
		// description.
		assertEquals("5/3/2026", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("Food|"));
		// A long press on a header returns false, so it is not consumed and no delete dialog
		// opens.
		assertFalse("a date header is not deleted", list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));

		// a tap edits it, a long press deletes it
		list.performItemClick(null, 1, 0);
		// A tap on an expense row starts the entry screen again, this time in edit mode.
		Intent edit = next(home, ExpenseSettlementActivity.class);
		assertEquals("Edit Expense", text(Robolectric.buildActivity(ExpenseSettlementActivity.class, edit).setup().get(), R.id.toolbar_title));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		// Confirming removes the expense and its split rows; getExpense then yields null, not an
		// empty list.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		db = new Database(app()).open();
		assertNull(db.getExpense("tripid=?", new String[]{String.valueOf(tid)}));
		assertEquals(0, db.getExpenseSplits(expense.getId()).size());
		db.close();

		// typed shares go with "All" unticked, so a splitter ticked next takes the whole total
		entry = addEntry(open(tid));
		total(entry, "10");
		// The first click unticks All and the second ticks it again, with Ann's and Bob's typed 4s
		// set in between.
		entry.findViewById(R.id.selectallcb).performClick();
		for (int person : new int[]{0, 1}) {
			share(entry, R.id.splitLL, person).setText("4");
			share(entry, R.id.splitLL, person).onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		entry.findViewById(R.id.selectallcb).performClick();
		person(entry, R.id.splitLL, 2).performClick();
		assertEquals("10.00", share(entry, R.id.splitLL, 2).getText().toString());
	}

	@Test
	public void settlementsAreAddedGroupedByDateEditedAndDeleted() throws Exception {
		int tid = trip("Goa", "INR", "Ann", "Bob");
		// Two settlements on different days give two date groups, each a header plus its entry, so
		// four rows.
		for (String date : new String[]{"01/03/2026", "02/03/2026"}) {
			ExpenseSettlementActivity entry = addEntry(open(tid));
			// radio1 switches the entry screen to settlement mode, which renames the title and the
			// split column.
			entry.findViewById(R.id.radio1).performClick();
			assertEquals("Add Settlement", text(entry, R.id.toolbar_title));
			assertEquals("Paid To", text(entry, R.id.splitTV));
			((EditText) entry.findViewById(R.id.dateText)).setText(date);
			((EditText) entry.findViewById(R.id.amountText)).setText("4");
			saved(entry);
			assertEquals("Settlement Added", ShadowToast.getTextOfLatestToast());
		}
		TripHome home = open(tid);
		ListView list = tab(home, 3, R.id.split_list);
		List<String> rows = rows(list);
		// Rows alternate header and entry, so indexes 0 and 2 are headers and 1 and 3 are
		// settlements.
		assertEquals(4, rows.size());
		assertEquals("01/03/2026", rows.get(0));
		assertEquals("02/03/2026", rows.get(2));
		assertTrue(rows.get(1), rows.get(1).contains("Ann") && rows.get(1).contains("Bob") && rows.get(1).contains("4"));

		// a tap or long press on a date header opens or deletes nothing, a tap on an entry edits it
		list.performItemClick(null, 2, 0);
		// A tap on a header starts nothing, so the queue of started activities stays empty.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0));
		list.performItemClick(null, 3, 0);
		ExpenseSettlementActivity edit = Robolectric.buildActivity(ExpenseSettlementActivity.class, next(home, ExpenseSettlementActivity.class)).setup().get();
		assertEquals("Edit Settlement", text(edit, R.id.toolbar_title));
		((EditText) edit.findViewById(R.id.amountText)).setText("6");
		// Saving the edit returns a new TripHome, which is why the tab is looked up again on that
		// home.
		home = saved(edit);
		assertEquals("Settlement Modified", ShadowToast.getTextOfLatestToast());

		list = tab(home, 3, R.id.split_list);
		// Row 1 is the first day's settlement; deleting it leaves only the edited one.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Database db = new Database(app()).open();
		ArrayList<SettlementBin> left = db.getSettlements("tripid=?", new String[]{String.valueOf(tid)});
		assertEquals(1, left.size());
		// The amount is a JSON object keyed by the trip currency, and stripping ".0" lets a stored
		// "6.0" compare equal to "6".
		assertEquals("6", left.get(0).getAmount().getString("INR").replace(".0", ""));
		db.close();

		// a trip of one person has nobody to pay
		ExpenseSettlementActivity entry = addEntry(open(trip("Solo", "INR", "Ann")));
		entry.findViewById(R.id.radio1).performClick();
		((EditText) entry.findViewById(R.id.amountText)).setText("4");
		entry.findViewById(R.id.addexpense).performClick();
		assertEquals("Please select a person who received the settlement", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void individualsAndSplitsWithASettlement() throws Exception {
		int tid = trip("Goa", "INR", "Ann", "Bob", "Cid");
		ExpenseSettlementActivity entry = addEntry(open(tid));
		// Worked example: Ann, the first payer, pays all 30 and each person's share is 10, so Bob
		// and Cid each owe Ann 10 and she is to receive 20.
		total(entry, "30");
		TripHome home = saved(entry);
		// names() drops the single-letter initials; the first row is the currency header.
		assertEquals(List.of("INR", "Bob|owes|₹  10.00|Ann", "Cid|owes|₹  10.00|Ann"), names(rows(tab(home, 2, R.id.split_list))));
		List<String> individuals = rows(tab(home, 1, R.id.list_container));
		assertTrue(individuals.toString(), individuals.get(1).contains("Ann|Paid:₹  30|Spent:₹  10|To Receive|₹  20.00"));
		assertTrue(individuals.toString(), individuals.get(2).contains("Bob|Paid:₹  0|Spent:₹  10|To Pay|₹  10.00"));

		entry = addEntry(home);
		entry.findViewById(R.id.radio1).performClick();
		// Bob pays Ann: Bob is the receiver at first, so he is unticked there before he pays
		person(entry, R.id.splitLL, 1).performClick();
		person(entry, R.id.payerLL, 1).performClick();
		person(entry, R.id.splitLL, 0).performClick();
		((EditText) entry.findViewById(R.id.amountText)).setText("10");
		// Bob's 10 paid to Ann clears his debt: only Cid still owes, and Ann's amount to receive
		// drops from 20 to 10, shown with Received:₹ 10.
		home = saved(entry);
		assertEquals(List.of("INR", "Cid|owes|₹  10.00|Ann"), names(rows(tab(home, 2, R.id.split_list))));
		individuals = rows(tab(home, 1, R.id.list_container));
		assertTrue(individuals.toString(), individuals.get(1).contains("Ann|Paid:₹  30|Spent:₹  10|Received:₹  10|To Receive|₹  10.00"));

		// a synced settlement, once deleted, waits for the sync as status 2 and counts no more
		Database db = new Database(app()).open();
		// Every settlement row of the trip is given status 3 straight in the database, skipping
		// the screens.
		db.insertValues("Settlements", new String[]{"status"}, new String[]{"3"}, "Update", "tripid=" + tid);
		db.close();
		ListView settlements = tab(open(tid), 3, R.id.split_list);
		// After the delete, the settlement no longer counts, so Bob owes Ann 10 again just as
		// before it was added.
		settlements.getOnItemLongClickListener().onItemLongClick(settlements, null, 1, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("INR", "Bob|owes|₹  10.00|Ann", "Cid|owes|₹  10.00|Ann"), names(rows(tab(open(tid), 2, R.id.split_list))));

		// shares of 2 and 4 decimals leave Cid a cent short, with nobody left to pay it to
		tid = trip("Bar", "INR", "Ann", "Bob", "Cid");
		entry = addEntry(open(tid));
		total(entry, "0.10");
		entry = addEntry(saved(entry));
		total(entry, "1.50");
		assertEquals(List.of("INR", "Bob|owes|₹  0.5333|Ann", "Cid|owes|₹  0.52|Ann"), names(rows(tab(saved(entry), 2, R.id.split_list))));
	}

	/**
	 * Writes an expense straight to the tables: one Paid row for the payer with the whole amount
	 * and one Split row per splitter with an equal share.
	 */
	static void expense(int tid, String currency, String amount, String payer, String... splitters) {
		Database db = new Database(app()).open();
		int eid = db.getExpenseID();
		db.insertValues("Expenses", new String[]{"expenseid", "tripid", "date", "description", "currency", "amount"}, new String[]{String.valueOf(eid), String.valueOf(tid), "01/03/2026", "Taxi", currency, amount}, "Insert", null);
		String[] cols = {"expenseid", "name", "type", "amount"};
		db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), payer, "Paid", amount}, "Insert", null);
		for (String splitter : splitters)
			db.insertValues("ExpenseSplit", cols, new String[]{String.valueOf(eid), splitter, "Split", new java.math.BigDecimal(amount).divide(new java.math.BigDecimal(splitters.length)).toString()}, "Insert", null);
		db.close();
	}

	static void rate(int tid, String from, String to, String rate) {
		Database db = new Database(app()).open();
		// One CurrencyRates row per call, tied to the trip id, so rates of one trip are not seen
		// by another.
		db.insertValues("CurrencyRates", new String[]{"tripid", "fromcurrency", "tocurrency", "rate"}, new String[]{String.valueOf(tid), from, to, rate}, "Insert", null);
		db.close();
	}

	static String storedRate(int tid, String from) {
		Database db = new Database(app()).open();
		ArrayList<CurrencyContainer> rates = db.getConversionRates("tripid=? and fromcurrency=?", new String[]{String.valueOf(tid), from});
		db.close();
		// Null means no rate stored for that currency; stripTrailingZeros with toPlainString turns
		// 83.20 into "83.2" and 1.0 into "1".
		return rates == null ? null : rates.get(0).getRate().stripTrailingZeros().toPlainString();
	}

	@Test
	public void convertedViewsNeedPremiumAndUseStoredRates() throws Exception {
		int tid = trip("Goa", "INR", "Ann", "Bob");
		// Worked example: the USD 10 is 832 INR at 83.2, shared as 416 each; Bob's INR 20 is
		// shared as 10 each, so Bob owes Ann 416 minus 10, which is 406.
		expense(tid, "USD", "10", "Ann", "Ann", "Bob");
		expense(tid, "INR", "20", "Bob", "Ann", "Bob");
		rate(tid, "USD", "INR", "83.2");
		TripHome home = open(tid);
		// Without the premium preference, touching the spinner only brings up the upgrade dialog,
		// and the negative button closes it.
		tapUp(spinner(tab(home, 0, R.id.expenselist)));
		assertEquals("This feature is only available in premium version. Upgrade to premium version?", message(dialog()));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);

		// The home is opened again after commit so it reads the premium preference.
		prefs().edit().putString("app_type", "premium_version").commit();
		home = open(tid);
		ListView list = tab(home, 0, R.id.expenselist);
		// Position 1 of the spinner is the converted view.
		spinner(list).setSelection(1);
		idle();
		assertTrue(rows(list).toString(), rows(list).toString().contains("832.00"));
		ListView splits = tab(home, 2, R.id.split_list);
		spinner(splits).setSelection(1);
		idle();
		assertEquals(List.of("Converted to INR", "Bob|owes|₹  406.00|Ann"), names(rows(splits)));

		// the list reloaded after a delete keeps the converted view
		list = tab(home, 0, R.id.expenselist);
		// Row order of the two expenses is not fixed, so the INR row is row 2 when row 1 holds the
		// converted USD one, and row 1 otherwise.
		int inr = rows(list).get(1).contains("832.00") ? 2 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, null, inr, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits for the static expenseReload flag that ExpenseDetails sets once the list is
		// reloaded.
		waitFor(() -> ExpenseDetails.expenseReload);
		// Leaving the tab and coming back checks that the converted view survives, not just the
		// reload.
		tab(home, 1, R.id.list_container);
		list = tab(home, 0, R.id.expenselist);
		assertEquals("Converted to INR", spinner(list).getSelectedItem());
		assertTrue(rows(list).toString(), rows(list).get(1).contains("832.00"));

		// a trip with no expenses opened after one with rates
		open(trip("Rome", "EUR", "Ann"));
		// Opening a trip with no expenses after one with stored rates must show no load error.
		assertNotEquals("Error:Cannot retrieve Trip Data", ShadowToast.getTextOfLatestToast());
		// and one without stored rates converts at 1, not at the other trip's rates
		int oslo = trip("Oslo", "INR", "Ann", "Bob");
		expense(oslo, "USD", "10", "Ann", "Ann", "Bob");
		expense(oslo, "EUR", "4", "Ann", "Ann", "Bob");
		list = tab(open(oslo), 0, R.id.expenselist);
		assertNotEquals("Error:Cannot retrieve Trip Data", ShadowToast.getTextOfLatestToast());
		spinner(list).setSelection(1);
		idle();
		assertFalse(rows(list).toString(), rows(list).toString().contains("832.00"));
		// Oslo has no stored rates, so USD 10 converts at 1 and shows as 10.00, never at Goa's
		// 83.2.
		assertTrue(rows(list).toString(), rows(list).toString().contains("10.00"));
	}

	@Test
	public void anotherCurrencyNeedsPremium() throws Exception {
		ExpenseSettlementActivity entry = addEntry(open(trip("Goa", "INR", "Ann", "Bob")));
		// Touching the currency field without premium brings up the upgrade dialog; its positive
		// button starts the purchase screen.
		tapUp(entry.findViewById(R.id.currencyact));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(PurchaseActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}

	/** Needs the rates stand-in on 127.0.0.1:8088 (stubs/rates). */
	@Test
	public void ratesAreFetchedOrTypedAndChangedOnTheCurrenciesTab() throws Exception {
		prefs().edit().putString("app_type", "premium_version").commit();
		int tid = trip("Goa", "INR", "Ann", "Bob");
		ExpenseSettlementActivity entry = addEntry(open(tid));
		((EditText) entry.findViewById(R.id.currencyact)).setText("US Dollar");
		total(entry, "10");
		entry.findViewById(R.id.addexpense).performClick();
		// Saving with a foreign currency fetches its rate in the background, so the test waits
		// until a USD row is stored.
		waitFor(() -> storedRate(tid, "USD") != null);
		assertEquals("83.2", storedRate(tid, "USD"));

		// a currency the service doesn't know: retry or type the rate
		entry = addEntry(open(tid));
		((EditText) entry.findViewById(R.id.currencyact)).setText("Afghani");
		total(entry, "10");
		entry.findViewById(R.id.addexpense).performClick();
		// The dialog appears only once the fetch has failed, so the wait is on an AppCompat
		// AlertDialog that is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("No Connection", ((TextView) dialog().findViewById(R.id.dialogTitle)).getText());
		// The positive button leads to a rate list whose first row holds an editable rate as its
		// second child.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		EditText typed = (EditText) ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.rates_list_container)).getChildAt(0)).getChildAt(1);
		typed.setText("");
		// The neutral button stores the rate as typed, and a cleared field is stored as 1.
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("a cleared rate is stored as 1", "1", storedRate(tid, "AFN"));

		// Saving also started TripHome from the entry screen, which is found here among the
		// entry's started intents.
		TripHome home = open(next(entry, TripHome.class));
		ListView rates = tab(home, 4, R.id.currencyList);
		// Each Currencies row reads from|to|rate, in the order the rates were stored.
		assertEquals(List.of("USD|INR|83.2", "AFN|INR|1"), rows(rates));
		assertEquals(View.GONE, ((View) rates.getParent()).findViewById(R.id.emptyView).getVisibility());
		rates.performItemClick(null, 1, 0);
		// Option 1 of a rate's dialog opens the typed-rate editor, showing the current value.
		clickRow((ListView) dialog().findViewById(R.id.dialogList), 1);
		typed = (EditText) ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.rates_list_container)).getChildAt(0)).getChildAt(1);
		assertEquals("1", typed.getText().toString());
		typed.setText("0.8");
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("0.8", storedRate(tid, "AFN"));
		rates.performItemClick(null, 1, 0);
		clickRow((ListView) dialog().findViewById(R.id.dialogList), 1);
		((EditText) ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.rates_list_container)).getChildAt(0)).getChildAt(1)).setText("");
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("1", storedRate(tid, "AFN"));
		Database db = new Database(app()).open();
		// The USD rate is changed to 80 straight in the database, so only a fresh fetch can bring
		// back 83.2.
		db.insertValues("CurrencyRates", new String[]{"rate"}, new String[]{"80"}, "Update", "fromcurrency='USD'");
		db.close();
		rates.performItemClick(null, 0, 0);
		// Option 0 fetches the rate again, and the wait ends once the fetched 83.2 is stored.
		clickRow((ListView) dialog().findViewById(R.id.dialogList), 0);
		waitFor(() -> "83.2".equals(storedRate(tid, "USD")));
	}

	/** Split rows without the initials of the persons' pictures. */
	static List<String> names(List<String> rows) {
		List<String> names = new ArrayList<>();
		for (String row : rows)
			names.add(row.replaceAll("(^|\\|)[A-Z](?=\\|)", "").replaceFirst("^\\|", ""));
		return names;
	}
}
