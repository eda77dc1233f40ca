/*
 * Renders the fragment's mixed list of date header rows and expense rows, choosing the row layout
 * by whether a position is in the header list. In mode all each amount is shown in the expense's
 * own currency. In mode def every amount is read for the selected conversion, with the symbol
 * taken from the currency code at the end of the spinner text. The expense and header lists belong
 * to the caller, so remove changes them for the caller too and keeps the header positions in step.
 */
package com.quasania.trip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class ExpenseListAdapter extends BaseAdapter {

	private Context ourContext;
	private ArrayList<ExpenseBean> expenses;
	/**
	 * Positions within expenses that hold date headers.
	 */
	private ArrayList<Integer> sectionHeader;
	private ArrayList<PersonContainer> persons;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private int type;
	private String currency;
	private String mapKey;
	/**
	 * Maps a currency code to its symbol, filled from Util.getSymbols.
	 */
	private Map<String, String> currencySymbolsMap;

	private static int all = 1;
	private static int def = 2;

	public ExpenseListAdapter(Context context, ArrayList<ExpenseBean> expenses,
			ArrayList<Integer> headers, int type, String currency,
			ArrayList<PersonContainer> persons) {
		this.ourContext = context;
		this.expenses = expenses;
		this.type = type;
		this.currency = currency;
		this.sectionHeader = headers;
		this.persons = persons;
		currencySymbolsMap = Util.getSymbols();
		// Only def mode needs a code; in all mode the currency is null and is not read. Example:
		// Converted to EUR gives EUR.
		if (this.type == def) {
			// the currency code is the last three characters of the spinner item
			mapKey = currency.substring(currency.length() - 3);
		}
	}

	@Override
	public int getCount() {
		return expenses.size();
	}

	@Override
	public Object getItem(int position) {
		return expenses.get(position);
	}

	/**
	 * Ids are not used; every row reports 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Does a linear search of the header list on each call.
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call; convertView is not reused.
		View view = null;

		ExpenseBean object;
		int rowType = getItemViewType(position);
		LayoutInflater inflater = (LayoutInflater) ourContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (rowType == TYPE_ITEM) {
			view = inflater.inflate(R.layout.expense_list_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.description = (TextView) view
					.findViewById(R.id.description);
			holder.amount = (TextView) view.findViewById(R.id.amount);
			holder.paidBy = (TextView) view.findViewById(R.id.paidby);
			holder.paidFor = (TextView) view.findViewById(R.id.paidfor);
			view.setTag(holder);
			object = expenses.get(position);
			holder.description.setText(object.getPlace().toString());
			holder.paidBy.setText("Paid By:" + getPayers(object));
			holder.paidFor.setText("Paid For:" + getSpenders(object));
			
			// In all mode both the symbol and the total use the expense's own currency. In def
			// mode the symbol comes from mapKey, while the total is read under the full spinner
			// text.
			if (type == all) {
				holder.amount.setText(currencySymbolsMap.get(object
						.getCurrency()) +" "+ object.getTotalSpent().getString(
						object.getCurrency()));
			} else if (type == def) {
				holder.amount.setText(currencySymbolsMap.get(mapKey) + " " + object
						.getTotalSpent().getString(currency));
			}

		} else {
			view = inflater.inflate(R.layout.expensedetailsheader, parent,
					false);
			ViewHolder holder = new ViewHolder();
			holder.date = (TextView) view.findViewById(R.id.date);
			object = expenses.get(position);
			holder.date.setText(object.getDate());
			view.setTag(holder);
		}

		return view;
	}

	class ViewHolder {
		TextView description;
		TextView amount;
		TextView date;
		TextView paidBy;
		TextView paidFor;
	}

	/**
	 * Example: with headers 0 and 3, removing position 1 gives 0 and 2. The header at 0 comes
	 * before the removed row and stays.
	 */
	public void remove(int position) {
		expenses.remove(position);
		int shPos;
		// shift header positions that follow the removed row
		for (int i = 0; i < sectionHeader.size(); i++) {
			shPos = sectionHeader.get(i);
			if (shPos > position) {
				shPos--;
				sectionHeader.set(i, shPos);
			}
		}
		notifyDataSetChanged();
	}

	private String getSpenders(ExpenseBean object) {
		// Lists each person whose amount under their name is non-zero, with names separated by
		// spaces and a trailing space. If every person qualifies, which includes an empty persons
		// list, the text becomes Everyone. A stored amount that is not a number makes BigDecimal
		// throw NumberFormatException.
		Bundle amtSpnt = object.getAmountSpent();
		int count = 0;
		String spenders = "";
		for (int i = 0; i < persons.size(); i++) {
			BigDecimal amount = BigDecimal.ZERO;
			if (amtSpnt.containsKey(persons.get(i).getName())) {
				amount = new BigDecimal(amtSpnt.getString(persons.get(i)
						.getName()));
			}
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				count++;
				spenders += persons.get(i).getName() + " ";
			}
		}
		if (count == persons.size()) {
			spenders = "Everyone";
		}
		return spenders;
	}

	private String getPayers(ExpenseBean object) {
		// Applies the same rule as getSpenders to the amounts paid.
		Bundle amtPaid = object.getAmountPaid();
		int count = 0;
		String payers = "";
		for (int i = 0; i < persons.size(); i++) {
			BigDecimal amount = BigDecimal.ZERO;
			if (amtPaid.containsKey(persons.get(i).getName())) {
				amount = new BigDecimal(amtPaid.getString(persons.get(i)
						.getName()));
			}
			if (amount.compareTo(BigDecimal.ZERO) != 0) {
				count++;
				payers += persons.get(i).getName() + " ";
			}
		}
		if (count == persons.size()) {
			payers = "Everyone";
		}
		return payers;
	}

}
