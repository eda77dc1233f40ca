/*
 * Shows, for each person on the trip, how much they paid, spent and received and their net
 * balance, in a list split into sections by currency. onCreateView reads the shared TripHome state
 * (persons, currencies_used, tripCurrency). It builds a name-to-person map for avatars, fills the
 * currency spinner, and builds the sectioned list through prepareIndList. Each list pairs with a
 * list of header positions that IndividualListAdapter uses to tell section headers from person
 * rows. Choosing a "Converted to" spinner entry is premium-only. For premium users it swaps in a
 * single-section list whose amounts are looked up by that entry's label. Non-premium users get a
 * dialog that can open PurchaseActivity.
 */
package com.quasania.trip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IndividualDetails extends Fragment{
	private ListView individualList;
	private IndividualListAdapter individualAdapter;
	protected ArrayList<IndividualListBin> orderedList;
	protected ArrayList<IndividualListBin> convertedList;
	/**
	 * Type codes passed to IndividualListAdapter: all (1) takes each row's own currency symbol,
	 * and def (2) takes one symbol from the selected "Converted to" label.
	 */
	private static int all = 1, def = 2;
	private String App_Type;
	
	private Context context;
	public static final String Preference_file = "AppPref_TS";
	/**
	 * Lookup filled in onCreateView so getView can find a row's avatar by name; if two persons
	 * share a name, the later one wins.
	 */
	private Map<String, PersonContainer> personsMap;
	private ArrayList<String> spinnerItems;
	/**
	 * Positions in orderedList that hold currency header bins rather than person rows.
	 */
	private ArrayList<Integer> headers;
	/**
	 * Header positions for convertedList, which always has exactly one header at position 0.
	 */
	protected ArrayList<Integer> c_headers;

	private View emptyView1, emptyView2;

	private Spinner showAs;

	/**
	 * When set, setUserVisibleHint rebuilds the list from the current TripHome data the next time
	 * this page becomes visible.
	 */
	public static boolean indReload = false;
	
	private TextView showTv;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		System.out.println("Individual Details:onCreate");
		context = getActivity();
		
		// Mode 0 is Context.MODE_PRIVATE; App_Type falls back to the no_pref string when the key
		// is absent.
		SharedPreferences settings = context.getSharedPreferences(Preference_file, 0);
		App_Type = settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref));
		
		personsMap = new HashMap<String, PersonContainer>();
		// Left empty when there are no persons, in which case every row shows the "?" initial.
		if(TripHome.persons != null && TripHome.persons.size() != 0)
		{
			for(PersonContainer objPerson : TripHome.persons)
			{
				personsMap.put(objPerson.getName(), objPerson);
			}
		}
		

		View view = inflater.inflate(R.layout.individual_details, null);

		//Get the listView to set the values
		individualList = (ListView) view.findViewById(R.id.list_container);
		emptyView1 = view.findViewById(R.id.emptyView1);
		emptyView2 = view.findViewById(R.id.emptyView2);
		showTv = (TextView) view.findViewById(R.id.showTv);
		spinnerItems = null;
		
		//Set the currencies spinner
		if(TripHome.currencies_used != null)
		{
			// Spinner order: position 0 is all currencies, position 1 the trip currency, then each
			// other used currency. For example, with currencies {USD, EUR} and trip currency USD
			// the entries are the all-currencies text, "Converted to USD" and "Converted to EUR".
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
			spinnerItems.add("Converted to " +TripHome.tripCurrency);
			for(int i=0; i<TripHome.currencies_used.length;i++)
			{
				if(!TripHome.currencies_used[i].equals(TripHome.tripCurrency))
				{
					spinnerItems.add("Converted to " +TripHome.currencies_used[i]);
				}
			}
		}
		else
		{
			// Without a currency list only the all-currencies entry exists.
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_dropdown_item, spinnerItems);

		showAs = (Spinner) view.findViewById(R.id.spinner);
		showAs.setAdapter(adapter);
		showAs.setOnItemSelectedListener(spinnerListener);
		// The touch listener decides whether the spinner may open at all.
		showAs.setOnTouchListener(spinnerTouchListener);
		
		//Prepare and Set the Individual List
		if(TripHome.persons != null && TripHome.persons.size() != 0 && TripHome.currencies_used != null)
		{
			prepareIndList();
		}
		
		individualList.setEmptyView(emptyView2);

		return view;
	}
	
	
	
	/**
	 * Builds orderedList as one header bin per used currency, followed by one bin per person
	 * holding that currency's amounts, then installs a new adapter in all mode. For example, 2
	 * currencies and 3 persons give 8 rows with headers [0, 4].
	 */
	private void prepareIndList() {
		orderedList = new ArrayList<IndividualListBin>();
		headers = new ArrayList<Integer>();
		if(TripHome.currencies_used != null)
		{
			for(int j=0;j<TripHome.currencies_used.length;j++)
			{
				String currency = TripHome.currencies_used[j];
				IndividualListBin objBin = new IndividualListBin();
				objBin.setCurrency(currency);
				orderedList.add(objBin);
				// The header was just appended, so the position recorded here is
				// orderedList.size() - 1.
				headers.add(orderedList.indexOf(objBin));
				for(int i=0; i < TripHome.persons.size(); i++)
				{
					PersonContainer objPerson = TripHome.persons.get(i);
					IndividualListBin objBin1 = new IndividualListBin();
					objBin1.setName(objPerson.getName());
					objBin1.setCurrency(currency);
					// A currency missing from a person's Bundle counts as zero so that every row
					// has non-null amounts; stored values are parsed from their string form.
					if(objPerson.getAmountPaid().containsKey(currency))
					{
						objBin1.setAmountPaid(new BigDecimal(objPerson.getAmountPaid().getString(currency)));
					}
					else
					{
						objBin1.setAmountPaid(BigDecimal.ZERO);
					}
					if(objPerson.getAmountSpent().containsKey(currency))
					{
						objBin1.setAmountSpent(new BigDecimal(objPerson.getAmountSpent().getString(currency)));
					}
					else
					{
						objBin1.setAmountSpent(BigDecimal.ZERO);
					}
					if(objPerson.getAmountReceived().containsKey(currency))
					{
						objBin1.setAmountReceived(new BigDecimal(objPerson.getAmountReceived().getString(currency)));
					}
					else
					{
						objBin1.setAmountReceived(BigDecimal.ZERO);
					}
					orderedList.add(objBin1);
				}
			}
		}
		individualAdapter = new IndividualListAdapter(context, orderedList, all, null, headers);
		individualList.setAdapter(individualAdapter);
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving these lists relies on IndividualListBin's Parcelable form.
		outState.putParcelableArrayList("orderedList", orderedList);
		outState.putIntegerArrayList("headers", headers);
		super.onSaveInstanceState(outState);
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// individualList is non-null only after onCreateView has run, so the rebuild waits for the
		// view to exist.
		if(isVisibleToUser && indReload && individualList != null)
		{
			prepareIndList();
		}
	}

	//***********************ViewHolder Class for ListView*****************************************//
	class ViewHolder {
		TextView nameLabel;
		TextView amtPaid;
		TextView amtSpent;
		TextView initial;
		TextView balLabel;
		TextView balanceAmt;
		TextView dateTV;
		ImageView personImage;
		TextView amtReceived;
		RelativeLayout personView;
	}
	//***********************ViewHolder Class for ListView********************************************//

	//***********************Adapter Class for ListView************************************************//
	public class IndividualListAdapter extends BaseAdapter{

		private Context context;
		private int type;
		private ArrayList<IndividualListBin> indBin;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private ArrayList<Integer> sectionHeader;
		private String currency;
		private Map<String, String> currencySymbolsMap;
		private String mapKey;

		/**
		 * curr is null in all mode. In def mode its last three characters are the symbol key, e.g.
		 * "Converted to EUR" gives "EUR".
		 */
		public IndividualListAdapter(Context context,ArrayList<IndividualListBin> indBin, int type, String curr, ArrayList<Integer> headers){
			super();
			this.context = context;
			this.indBin = indBin;
			this.type = type;
			this.currency = curr;
			this.sectionHeader = headers;
			currencySymbolsMap = Util.getSymbols();
			if(this.type == def)
			{
				mapKey = currency.substring(currency.length()-3);
			}
			
		}

		@Override
		public int getItemViewType(int position) {
			// Any position listed in sectionHeader renders as a separator row.
			return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}

		@Override
		public int getCount() {
			return indBin.size();
		}

		@Override
		public Object getItem(int position) {
			return indBin.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int rowType = getItemViewType(position);
			
			// A fresh row is inflated every time
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(rowType == TYPE_ITEM)
			{
				convertView = inflater.inflate(R.layout.individual_list_row, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
				holder.amtPaid = (TextView) convertView.findViewById(R.id.amtPaid);
				holder.amtSpent = (TextView) convertView.findViewById(R.id.amtSpent);
				holder.amtReceived = (TextView) convertView.findViewById(R.id.amtReceived);
				holder.initial = (TextView) convertView.findViewById(R.id.initial);
				holder.balLabel = (TextView) convertView.findViewById(R.id.balanceTV);
				holder.balanceAmt = (TextView) convertView.findViewById(R.id.balanceAmt);
				holder.personImage = (ImageView) convertView.findViewById(R.id.personImage);
				holder.personView = (RelativeLayout) convertView.findViewById(R.id.personView);
				convertView.setTag(holder);
			}
			else
			{
				convertView = inflater.inflate(R.layout.expensedetailsheader, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.dateTV = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			}

			if(rowType == TYPE_ITEM)
			{
				IndividualListBin object = (IndividualListBin) indBin.get(position);
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.nameLabel.setText(object.getName().toString());
				String currSymbol = null;
				// In all mode the symbol follows each row's own currency; in def mode every row
				// uses the converted currency's symbol.
				if(this.type == all)
				{
					currSymbol = currencySymbolsMap.get(object.getCurrency());
				}
				if(this.type == def)
				{
					currSymbol = currencySymbolsMap.get(mapKey);
				}
				BigDecimal balanceAmt;
				// Balance is paid minus spent, cut to two decimals toward zero, then minus
				// received. For example, paid 100.005 and spent 40 give 60.00; with received 10
				// that becomes 50.00.
				if(object.getAmountReceived().compareTo(BigDecimal.ZERO) == 0)
				{
					balanceAmt = object.getAmountPaid().subtract(object.getAmountSpent()).setScale(2, RoundingMode.DOWN);
					holder.amtReceived.setVisibility(View.GONE);
				}
				else
				{
					balanceAmt = object.getAmountPaid().subtract(object.getAmountSpent()).setScale(2, RoundingMode.DOWN);
					balanceAmt = balanceAmt.subtract(object.getAmountReceived()).setScale(2, RoundingMode.DOWN);
					holder.amtReceived.setVisibility(View.VISIBLE);
					holder.amtReceived.setText("Received:" + currSymbol +" " + object.getAmountReceived().toString());
				}
				holder.amtPaid.setText("Paid:" + currSymbol +" " + object.getAmountPaid().toString());
				holder.amtSpent.setText("Spent:" + currSymbol + " "+ object.getAmountSpent().toString());
				// BigDecimal.compareTo returns -1, 0 or 1: positive means the person is owed money
				// (green), negative means they owe it (red, shown as an absolute value).
				if(balanceAmt.compareTo(BigDecimal.ZERO) == 1)
				{
					holder.balLabel.setText("To Receive");
					holder.balLabel.setTextColor(getResources().getColor(R.color.green));
					holder.balanceAmt.setText(currSymbol + " " + balanceAmt.toString());
					holder.balanceAmt.setTextColor(getResources().getColor(R.color.green));
				}
				else if(balanceAmt.compareTo(BigDecimal.ZERO) == -1)
				{
					holder.balLabel.setText("To Pay");
					holder.balLabel.setTextColor(getResources().getColor(R.color.red));
					holder.balanceAmt.setText(currSymbol + " " + balanceAmt.abs().toString());
					holder.balanceAmt.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					// A zero balance hides both the label and the amount.
					holder.balLabel.setVisibility(View.GONE);
					holder.balanceAmt.setVisibility(View.GONE);
				}
				PersonContainer objPerson = personsMap.get(object.getName());
				if(objPerson != null)
				{
					byte[] image = objPerson.getImage();
					// Without a stored image, the upper-cased first letter of the name stands in
					// for the photo.
					if(image == null)
					{
						holder.personImage.setVisibility(View.INVISIBLE);
						String initial = objPerson.getName().substring(0,1).toUpperCase(Locale.ENGLISH);
						holder.initial.setText(initial);
					}
					else
					{
						// With an image, the initial's container is hidden and the bitmap is
						// decoded from the stored bytes.
						holder.personView.setVisibility(View.INVISIBLE);
						holder.personImage.setImageBitmap(BitmapFactory.decodeByteArray(objPerson.getImage(), 0, objPerson.getImage().length));
					}
				}
				else
				{
					holder.personImage.setVisibility(View.INVISIBLE);
					// The name is not in personsMap, so the row shows "?".
					holder.initial.setText("?");
				}
			}
			else
			{
				IndividualListBin object = (IndividualListBin) indBin.get(position);
				ViewHolder holder = (ViewHolder) convertView.getTag();
				// Header rows show their bin's currency, which in converted mode is the full
				// spinner label.
				holder.dateTV.setText(object.getCurrency());
			}
			return convertView;


		}

	}
	//***********************Adapter for ListView*************************************************//
	
	public View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
			// Non-premium users see the premium dialog when they lift their finger; premium users
			// get a normal click, which opens the dropdown.
			if(!TripHome.isPremium)
			{
		        if(event.getAction() == MotionEvent.ACTION_UP)
		        	showPremiumDialog();
			}
			else
				v.performClick();
	
	        // Every touch is consumed, so the spinner opens only through performClick.
	        return true;
		}
	};
	
		public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			switch (position) {
			case 0:
				// Position 0 restores the per-currency list built by prepareIndList.
				if(orderedList == null || orderedList.size() == 0)
				{
					individualList.setEmptyView(emptyView2);
				}
				else
				individualList.setAdapter(new IndividualListAdapter(context, orderedList, all, null, headers));
				break; 
			default:
				if(!TripHome.isPremium)
				{
					// Non-premium users are sent back to the all-currencies entry.
					showAs.setSelection(0);
					showPremiumDialog();
				}
				else
				{
					if(TripHome.persons == null || TripHome.persons.size() == 0)
					{
						individualList.setEmptyView(emptyView1);
					}
					else
					{
						// The spinner label itself, e.g. "Converted to EUR", is the key used to
						// read each person's converted amounts.
						String toCurrency = spinnerItems.get(position);
						convertedList = new ArrayList<IndividualListBin>();
						c_headers = new ArrayList<Integer>();
						// The only header is the converted-currency bin at position 0, followed by
						// one row per person.
						c_headers.add(0);
						IndividualListBin objBin = new IndividualListBin();
						objBin.setCurrency(toCurrency);
						convertedList.add(objBin);
						for(int i=0; i < TripHome.persons.size(); i++)
						{
							IndividualListBin objBin1 = new IndividualListBin();
							PersonContainer objPerson = TripHome.persons.get(i);
							objBin1.setName(objPerson.getName());
							objBin1.setCurrency(toCurrency);
							objBin1.setAmountPaid(new BigDecimal((objPerson.getAmountPaid().getString(toCurrency))));
							objBin1.setAmountSpent(new BigDecimal(objPerson.getAmountSpent().getString(toCurrency)));
							// Only the received amount is optional here; a missing key counts as
							// zero.
							if(objPerson.getAmountReceived().containsKey(toCurrency))
							{
								objBin1.setAmountReceived(new BigDecimal(objPerson.getAmountReceived().getString(toCurrency)));
							}
							else
							{
								objBin1.setAmountReceived(BigDecimal.ZERO);
							}
							convertedList.add(objBin1);
						}
						individualList.setAdapter(new IndividualListAdapter(context, convertedList, def, toCurrency, c_headers));
					}
				}
				break;				
			}
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	class CustomComparator implements Comparator<IndividualBin> {
	    @Override
	    public int compare(IndividualBin o1, IndividualBin o2) {
	        return o1.getCurrency().compareTo(o2.getCurrency());
	    }
}
	/**
	 * "Yes" opens PurchaseActivity, passing the R.string.TripHome resource id under calling_key;
	 * the negative button only closes the dialog.
	 */
	protected void showPremiumDialog() {
		AlertDialog premiumDialog = new AlertDialog.Builder(context).create();
		premiumDialog.setTitle("Premium Version");
		premiumDialog.setMessage("This feature is only available in premium version. Upgrade to premium version?");
		premiumDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent browse = new Intent(context,PurchaseActivity.class);
				browse.putExtra(getString(R.string.calling_key),R.string.TripHome);
				startActivity(browse);
			}
		});
		premiumDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.nothanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		premiumDialog.show();
	}
}
