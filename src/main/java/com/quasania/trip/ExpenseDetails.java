/*
 * Shows the trip's expenses as a list grouped under date headers, newest date first, and lets the
 * user delete an expense or open it for settlement. onCreateView builds the currency spinner, then
 * prepareExpenseList sorts the shared TripHome.expenses in place, inserts header rows, and hands
 * the result to the spinner listener, which picks the adapter mode. The fragment and its adapter
 * share the same orderedExpenses and headers lists, so a delete through the adapter changes both.
 * The host activity must implement EDRefresh, and the static expenseReload flag asks for a rebuild
 * the next time the page becomes visible.
 */
package com.quasania.trip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ExpenseDetails extends Fragment {

	/**
	 * Name of the private preferences file that holds the app type and the one-time instruction
	 * flags.
	 */
	public static final String Preference_file = "AppPref_TS";
	/**
	 * When true, the next time the page becomes visible setUserVisibleHint rebuilds the list;
	 * prepareExpenseList sets it back to false.
	 */
	public static boolean expenseReload = false;
	/**
	 * Set to true once prepareExpenseList has built a non-empty list.
	 */
	public static boolean expenseLoaded = false;

	/**
	 * Adapter mode codes passed to ExpenseListAdapter: all shows each expense in its own currency
	 * and def shows it converted. The values must match the adapter's own all and def constants.
	 */
	private static int all = 1;
	private static int def = 2;
	private ListView expenseList;
	private TextView showTv;
	/**
	 * Day/month/year pattern used to parse expense dates, both for sorting and for grouping.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	private Context context;
	private ExpenseListAdapter expenseAdapter;
	/**
	 * Display rows, with a date header bean before each run of expenses that share a date; also
	 * the adapter's backing list.
	 */
	private ArrayList<ExpenseBean> orderedExpenses;

	/**
	 * Positions in orderedExpenses that hold header rows. The list is shared with the adapter,
	 * which shifts these positions on delete.
	 */
	private ArrayList<Integer> headers;
	private AlertDialog expenseDialog;
	private Database db;
	private AlertDialog listDialog;
	private String App_Type;
	private ArrayList<String> spinnerItems;
	private Spinner showAs;
	private int deletePosition;

	/**
	 * Host activity, cast in onAttach; it is told to refresh after a delete.
	 */
	public EDRefresh edr;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		View view = inflater.inflate(R.layout.expensedetails, container, false);
		View emptyView = view.findViewById(R.id.emptyView);
		expenseList = (ListView) view.findViewById(R.id.expenselist);
		spinnerItems = null;
		showTv = (TextView) view.findViewById(R.id.showTv);

		// Spinner entries: index 0 shows each expense in its own currency, index 1 converts to the
		// trip currency, and later entries convert to each other currency used. The trip currency
		// is skipped in the loop so it appears only once. For used currencies USD and EUR with
		// trip currency USD, the items are all currencies, Converted to USD, Converted to EUR.
		if (TripHome.currencies_used != null) {
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
			spinnerItems.add("Converted to " + TripHome.tripCurrency);
			for (int i = 0; i < TripHome.currencies_used.length; i++) {
				if (!TripHome.currencies_used[i].equals(TripHome.tripCurrency))
					spinnerItems.add("Converted to "
							+ TripHome.currencies_used[i]);
			}
		} else {
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_dropdown_item, spinnerItems);
		showAs = (Spinner) view.findViewById(R.id.spinner);
		showAs.setAdapter(adapter);
		showAs.setOnItemSelectedListener(spinnerListener);
		// The touch listener consumes every touch, so the dropdown opens only through its own
		// performClick call.
		showAs.setOnTouchListener(spinnerTouchListener);
		db = new Database(context);
		SharedPreferences settings = context.getSharedPreferences(
				Preference_file, Context.MODE_PRIVATE);
		App_Type = settings.getString(getString(R.string.app_type_key),
				getString(R.string.no_pref));
		// Must run after showAs is set up, because it reads the spinner's selected position and
		// calls the spinner's listener.
		prepareExpenseList();
		expenseList.setEmptyView(emptyView);
		expenseList.setOnItemClickListener(listener);
		expenseList.setOnItemLongClickListener(longListener);

		// At most one instruction screen is shown per view creation, in a fixed order: list usage,
		// then currency conversion, then email. Each flag is stored once its screen is shown, so
		// no screen repeats.
		if (TripHome.expenses != null && TripHome.expenses.size() != 0) {
			SharedPreferences.Editor editor = settings.edit();
			boolean expenseDisplayInst = settings.getBoolean(
					"ExpenseDisplayInst", false);
			boolean currencyInst = settings.getBoolean("CurrencyInst", false);
			boolean emailInst = settings.getBoolean("EmailInst", false);
			Intent instIntent;
			if (!expenseDisplayInst) {
				instIntent = new Intent(context,
						InstructionViewActivity.class);
				instIntent
						.putExtra("instruction",
								"Tap on Expense to View/Edit Expense. Long tap to delete.");
				startActivity(instIntent);
				editor.putBoolean("ExpenseDisplayInst", true);
			} else if (!currencyInst) {

				instIntent = new Intent(context,
						InstructionViewActivity.class);
				instIntent
						.putExtra("instruction",
								"Select a currency from dropdown to convert expenses to currency of your choice.");
				startActivity(instIntent);
				editor.putBoolean("CurrencyInst", true);
			} else if (!emailInst) {
				instIntent = new Intent(context,
						InstructionViewActivity.class);
				instIntent.putExtra("instruction",
						"Click Send Email Button to Email Report to friends");
				startActivity(instIntent);
				editor.putBoolean("EmailInst", true);
			}

			// commit writes synchronously, and it runs even when no flag changed.
			editor.commit();
		}
		return view;
	}

	public View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Users without premium get the upgrade prompt when the finger lifts instead of the
			// dropdown; returning true keeps the spinner from opening on its own.
			if (!TripHome.isPremium) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showPremiumDialog();
				}
			} else {
				v.performClick();
			}

			return true;
		}
	};

	public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Position 0 shows original currencies. Any other position converts, and the selected
			// item's text is passed so the adapter can take the currency code from its end. A
			// fresh adapter is set on each selection, and nothing happens while the list is empty.
			switch (position) {
			case 0:
				if (orderedExpenses != null && orderedExpenses.size() != 0) {
					expenseAdapter = new ExpenseListAdapter(context,
							orderedExpenses, headers, all, null,
							TripHome.persons);
					expenseList.setAdapter(expenseAdapter);
				}
				break;
			default:

				if (orderedExpenses != null && orderedExpenses.size() != 0) {
					expenseAdapter = new ExpenseListAdapter(context,
							orderedExpenses, headers, def,
							spinnerItems.get(position), TripHome.persons);
					expenseList.setAdapter(expenseAdapter);
				}

				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Rows with no total, such as date headers, are ignored. The chosen expense, the trip
			// and the rates go to the settlement screen, and the host activity is finished.
			if (orderedExpenses.get(position).getTotalSpent() != null) {
				Intent intent = new Intent(getActivity(),
						ExpenseSettlementActivity.class);
				ExpenseBean expTBE = (ExpenseBean) orderedExpenses
						.get(position);
				intent.putExtra("currentTrip", TripHome.trip);
				intent.putExtra("expTBE", expTBE);
				intent.putExtra("CurrencyRates", TripHome.currencyRates);
				startActivity(intent);
				getActivity().finish();
			}

		}
	};

	public AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Copied to a final local so that the dialog's click handler can use it.
			final int index = position;
			// Date header rows have no total and delete nothing.
			if (orderedExpenses.get(position).getTotalSpent() == null)
				return false;
			AlertDialog deleteDialog = new AlertDialog.Builder(getActivity())
					.create();
			deleteDialog.setTitle("Delete Expense");
			deleteDialog.setMessage("Are you sure you want to delete the expense?");

			deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Split rows are removed first. An expense with status 0 is deleted
							// outright; any other status keeps the row and sets its status to 2.
							// In that case a trip with status 3 is also set back to status 1.
							ExpenseBean objExp = orderedExpenses.get(index);
							db.open();
							db.deleteData("ExpenseSplit", "expenseid=?",
									new String[] { String.valueOf(objExp
											.getId()) });
							if (objExp.getStatus() == 0) {
								db.deleteData("Expenses", "expenseid=?",
										new String[] { String.valueOf(objExp
												.getId()) });
							} else {
								if (TripHome.trip.getStatus() == 3) {
									int tripID = TripHome.trip.getTripID();
									db.insertValues("NTrips",
											new String[] { "status" },
											new String[] { "1" },
											getResources().getString(
													R.string.update),
											"tripid=" + tripID);
								}
								db.insertValues("Expenses",
										new String[] { "status" },
										new String[] { "2" },
										"Update",
										"expenseid=" + objExp.getId());
							}
							db.close();

							// Removes the row from the shared orderedExpenses and shifts the
							// header positions. The host then reloads, and MainActivity.callSync
							// is set.
							expenseAdapter.remove(index);
							dialog.dismiss();
							edr.refreshData();
							MainActivity.callSync = true;
						}
					});
			deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			deleteDialog.show();

			return true;
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement EDRefresh; any other activity makes the cast throw
		// ClassCastException.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			edr = (EDRefresh) activity;
		}
	}

	private void prepareExpenseList() {
		// Does nothing for a null or empty list, which leaves any earlier rows and adapter in
		// place. Example: expenses on days D2, D2 and D1, where D2 is later, sort newest first and
		// become header D2, e1, e2, header D1, e3, with headers 0 and 3.
		if (TripHome.expenses != null && TripHome.expenses.size() != 0) {
			// Sorts the shared TripHome.expenses list in place, so any other reader of that list
			// sees the new order.
			Collections.sort(TripHome.expenses, new CustomComparator());
			orderedExpenses = new ArrayList<ExpenseBean>();
			ExpenseBean objExp;
			Date newDate = null;
			Date oldDate = null;
			headers = new ArrayList<Integer>();
			for (int i = 0; i < TripHome.expenses.size(); i++) {
				objExp = TripHome.expenses.get(i);

				// After the first row, a date that fails to parse leaves newDate at its earlier
				// value, so that expense joins the previous group.
				try {
					newDate = sdf.parse(objExp.getDate());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// a date header row precedes each new date group
				if (oldDate == null) {
					ExpenseBean dateBean = new ExpenseBean();
					dateBean.setDate(objExp.getDate());
					orderedExpenses.add(dateBean);
					headers.add(orderedExpenses.indexOf(dateBean));
				} else if (newDate.compareTo(oldDate) != 0) {
					ExpenseBean dateBean = new ExpenseBean();
					dateBean.setDate(objExp.getDate());
					orderedExpenses.add(dateBean);
					headers.add(orderedExpenses.indexOf(dateBean));
				}
				oldDate = newDate;
				orderedExpenses.add(objExp);
			}
			expenseReload = false;
			expenseLoaded = true;
			// A rebuild keeps the mode that the spinner shows, through the spinner's own listener.
			spinnerListener.onItemSelected(showAs, null, showAs.getSelectedItemPosition(), 0);
		}
	}

	/**
	 * Callback the host activity implements, so that a delete made here can make it reload its
	 * data.
	 */
	public interface EDRefresh {
		public void refreshData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the rows, the header positions and the spinner position under the keys
		// expenseList, headers and spinnerPos.
		outState.putParcelableArrayList("expenseList", orderedExpenses);
		outState.putIntegerArrayList("headers", headers);
		outState.putInt("spinnerPos", showAs.getSelectedItemPosition());
		super.onSaveInstanceState(outState);
	}

	// sorts expenses by date, newest first
	class CustomComparator implements Comparator<ExpenseBean> {

		@Override
		public int compare(ExpenseBean o1, ExpenseBean o2) {
			// A date that fails to parse leaves comparision at 0, so that pair compares as equal.
			int comparision = 0;
			try {
				comparision = sdf.parse(o1.getDate()).compareTo(
						sdf.parse(o2.getDate()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Swapping -1 and 1 reverses the ascending order that Date.compareTo gives.
			if (comparision == 1) {
				return -1;
			} else if (comparision == -1) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// Rebuilds only when a reload was requested and the view exists, because
		// prepareExpenseList needs the spinner created in onCreateView.
		if (isVisibleToUser) {
			if (expenseReload && expenseList != null) {

				prepareExpenseList();
			}
		}
	}

	/**
	 * Yes opens PurchaseActivity and passes the TripHome string resource id, an int, under the
	 * calling key. No only closes the dialog.
	 */
	protected void showPremiumDialog() {
		AlertDialog premiumDialog = new AlertDialog.Builder(context).create();
		premiumDialog.setTitle("Premium Version");
		premiumDialog
				.setMessage("This feature is only available in premium version. Upgrade to premium version?");

		premiumDialog
				.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(context,
										PurchaseActivity.class);
								intent.putExtra(getString(R.string.calling_key),
										R.string.TripHome);
								startActivity(intent);
							}
						});
		premiumDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.nothanks),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		premiumDialog.show();
	}
}
