/*
 * Fragment showing who owes whom, built from static TripHome state. It maps persons by name, fills
 * a spinner with an all-currencies entry plus one "Converted to" entry per currency, and hands
 * grouped SplitContainer lists to SplitListAdapter. showSplits builds the list once the view
 * exists, either as one header per used currency followed by that currency's splits, or as a
 * single header for a chosen conversion. Choosing a conversion requires TripHome.isPremium, and
 * non-premium users get the purchase dialog instead. The static splitReload flag stops the
 * all-currency list from being rebuilt each time the page becomes visible.
 */
package com.quasania.trip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SplitDetails extends Fragment {
	/**
	 * Shared by every instance; while it is true, onCreateView and setUserVisibleHint rebuild the
	 * all-currency list, and showSplits clears it after doing so.
	 */
	public static boolean splitReload = true;
	public static final String Preference_file = "AppPref_TS";
	private ListView split_list;
	private Spinner showAs;
	private ArrayList<String> spinnerItems;
	private View emptyView;
	/**
	 * Mode codes passed to showSplits: 1 groups splits under every used currency, 2 shows only the
	 * chosen conversion.
	 */
	private static int all = 1;
	private static int def = 2;
	private Map<String, PersonContainer> personsMap;
	private Context context;
	
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		// Keyed by person name, so a later person with the same name replaces an earlier one.
		personsMap = new HashMap<String, PersonContainer>();
		if(TripHome.persons != null && TripHome.persons.size() != 0) {
			Iterator<PersonContainer> itr = TripHome.persons.iterator();
			while(itr.hasNext()) {
				PersonContainer objPerson = (PersonContainer) itr.next();
				personsMap.put(objPerson.getName(), objPerson);
			}
		}
		View view = inflator.inflate(R.layout.splitdetails,null);
		split_list = (ListView)view.findViewById(R.id.split_list);
		emptyView = (View)view.findViewById(R.id.emptyView);
		spinnerItems = null;
		// Index 0 is always the all-currencies entry; when currencies are known, index 1 is the
		// trip currency. E.g. trip currency EUR with currencies used EUR and USD gives all,
		// Converted to EUR, Converted to USD, because the loop skips the trip currency so it is
		// not listed twice.
		if(TripHome.currencies_used != null) {
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
			spinnerItems.add("Converted to "+TripHome.tripCurrency);
			for(int i=0;i<TripHome.currencies_used.length;i++) {
				if(!TripHome.currencies_used[i].equals(TripHome.tripCurrency))
					spinnerItems.add("Converted to "+TripHome.currencies_used[i]);
			}
		}
		else {
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
		}
            
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        showAs = (Spinner) view.findViewById(R.id.spinner);
        showAs.setAdapter(adapter);
        showAs.setOnItemSelectedListener(spinnerListener);
        showAs.setOnTouchListener(spinnerTouchListener);
        // split_list is assigned above, so showSplits can fill it here; with no splits it sets no
        // adapter and the empty view shows.
        if(splitReload) {
    		showSplits(all,null);
    	}
		split_list.setEmptyView(emptyView);
		return view;
	}
	
	public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	// Position 0 restores the per-currency list; any other position passes its spinner
        	// label, which then becomes the currency string that splits are matched against.
        	switch (position) {
				case 0:
						if(TripHome.splits != null && TripHome.splits.size() != 0) {
							showSplits(all,null);
						}
						break;
							
				default:
						if(TripHome.isPremium) {
							showSplits(def,spinnerItems.get(position));
						}
						else {
							// Non-premium users are put back on the all-currencies entry before
							// the upgrade prompt appears.
							showAs.setSelection(0);
							showPremiumDialog();
						}
						break;
						
			}
        }
        
        public void onNothingSelected(AdapterView<?> arg0) { }
    };
    
    public View.OnTouchListener spinnerTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event is consumed by returning true, so the spinner's own touch handling
			// never runs: non-premium users get only the dialog on release, while premium users
			// reach the dropdown through performClick.
			if(!TripHome.isPremium) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					showPremiumDialog();
				}
			}
			else
				v.performClick();
			return true;
		}
    };
	
	/**
	 * Needs onCreateView to have set split_list and a non-empty TripHome.splits, otherwise nothing
	 * changes. Header rows are SplitContainers with only a currency set. SplitContainer does not
	 * override equals, so indexOf finds each header by identity and records its position for the
	 * adapter.
	 */
	public void showSplits(int type,String currency) {
		if(TripHome.splits != null && TripHome.splits.size() != 0) {
			if(split_list != null) {
				ArrayList<SplitContainer> orderedList = new ArrayList<SplitContainer>();
				ArrayList<Integer> headers = new ArrayList<Integer>();
				if(type == all) {
					// Mode 1 expects currencies_used to be non-null. E.g. currencies EUR, USD and
					// splits a(EUR), b(USD), c(EUR) give rows [EUR, a, c, USD, b] with headers [0,
					// 3]; a currency with no splits still gets a header.
					for(int j=0;j<TripHome.currencies_used.length;j++) {
						String s1 = TripHome.currencies_used[j];
						SplitContainer objBin = new SplitContainer();
						objBin.setCurrency(s1);
						orderedList.add(objBin);
						headers.add(orderedList.indexOf(objBin));
						for(int k=0;k<TripHome.splits.size();k++) {
							SplitContainer objBin1 = TripHome.splits.get(k);
							if(objBin1.getCurrency().equals(s1))
								orderedList.add(objBin1);
						}
					}
					splitReload = false;
					split_list.setAdapter(new SplitListAdapter(context, orderedList, headers, personsMap));
				}
				else {
					// Only splits whose currency string exactly equals the label are listed, under
					// a single header at position 0.
					SplitContainer objBin = new SplitContainer();
					objBin.setCurrency(currency);
					orderedList.add(objBin);
					headers.add(orderedList.indexOf(objBin));
					for(int k=0;k<TripHome.splits.size();k++) {
						SplitContainer objBin1 = TripHome.splits.get(k);
						if(objBin1.getCurrency().equals(currency))
							orderedList.add(objBin1);
					}
					split_list.setAdapter(new SplitListAdapter(context, orderedList, headers, personsMap));
				}
			}
		}
	}
	
	/**
	 * Orders splits by the natural string order of their currency; a null currency on either side
	 * throws.
	 */
	class CustomComparator implements Comparator<SplitContainer> {
        @Override
        public int compare(SplitContainer o1, SplitContainer o2) {
            return (o1.getCurrency()).compareTo(o2.getCurrency());
        }
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	   super.setUserVisibleHint(isVisibleToUser);
	   // Rebuilds when the page becomes visible, but only while splitReload is true.
	   if(isVisibleToUser) {
		   if(splitReload)
			  showSplits(all,null);
	   }
	}
	
	/**
	 * Yes dismisses the dialog and opens PurchaseActivity, passing the TripHome string resource id
	 * as the calling extra; No thanks only dismisses it.
	 */
	protected void showPremiumDialog() {
		AlertDialog premiumDialog = new AlertDialog.Builder(context).create();
		premiumDialog.setTitle("Premium Version");
		premiumDialog.setMessage("This feature is only available in premium version. Upgrade to premium version?");
		premiumDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 dialog.dismiss();
				 Intent purchaseIntent = new Intent(context,PurchaseActivity.class); 
				 purchaseIntent.putExtra(getString(R.string.calling_key), R.string.TripHome);
				 startActivity(purchaseIntent);
			}
		});
		premiumDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.nothanks), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 dialog.dismiss();
			}
		});
		premiumDialog.show();	
	}
}
