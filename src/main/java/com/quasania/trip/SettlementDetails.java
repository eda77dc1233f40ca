/*
 * Shows a trip's settlements as a date-ordered list with a header row before each new date. The
 * data comes from TripHome's shared static fields, and the rows are drawn by
 * SettlementListAdapter. A spinner picks all currencies, or conversion to one currency, which
 * needs premium. A tap opens ExpenseSettlementActivity, and a long tap deletes or marks the
 * settlement in the database. The host activity must implement SDRefresh so a deletion can ask it
 * to reload, while the static settlementReload flag makes the list rebuild the next time this page
 * becomes visible.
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
import java.util.HashMap;
import java.util.Locale;

public class SettlementDetails extends Fragment {

	private Context context;
	private ListView settlementList;
	private TextView emptyView;
	private TextView showTv;
	/**
	 * Display modes handed to SettlementListAdapter: all for spinner position 0, def for any
	 * conversion position along with that position's label.
	 */
	private static int all = 1;
	private static int def = 2;
	public boolean settlementLoaded = false;
	/**
	 * Header bins and real settlements in one list, so an index here equals a ListView row
	 * position.
	 */
	private ArrayList<SettlementBin> orderedList;
	/**
	 * Indices in orderedList of the header bins.
	 */
	private ArrayList<Integer> headers;
	/**
	 * Persons keyed by name; if two share a name, the one later in TripHome.persons wins.
	 */
	private HashMap<String, PersonContainer> personsMap;
	private ArrayList<String> spinnerItems;
	private Spinner showAs;
	private SettlementListAdapter settlementAdapter;
	/**
	 * Static, so other screens can set it to request a rebuild; prepareSettlementList clears it
	 * after building.
	 */
	public static boolean settlementReload = false;
	private SDRefresh sdr;
	
	public AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			
			// Date header rows have no payer and delete nothing.
			if(orderedList.get(position).getFromPerson() == null)
				return false;
			AlertDialog deleteDialog;
			deleteDialog = new AlertDialog.Builder(getActivity()).create();
			deleteDialog.setTitle("Delete Settlement");
			deleteDialog.setMessage("Are you sure you want to delete the settlement?");
			
			deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",new DialogInterface.OnClickListener() {  
				
		         public void onClick(DialogInterface dialog, int which) { 
		        	 
		        		// position was captured when the long tap happened, so the dialog acts on
		        		// that row.
		        		SettlementBin objSettlement = orderedList.get(position);
		        		Database db = new Database(context);
		        		db.open();
		        		
		        		// Status 0 rows are deleted from Settlements by sid; any other status
		        		// keeps the row and sets its status to 2.
		        		if(objSettlement.getStatus() == 0){
		        			
		        			db.deleteData("Settlements", "sid=?", new String[]{String.valueOf(objSettlement.getSID())});
		        		}else{
		        			
		        			// When the current trip has status 3, its NTrips row is set back to
		        			// status 1 before the settlement update.
		        			if(TripHome.trip.getStatus() == 3){
		        				int tripID = TripHome.trip.getTripID();
		        				db.insertValues("NTrips", new String[]{"status"}, new String[]{"1"},
		        						getResources().getString(R.string.update), 
		        						"tripid="+tripID);
		        			}
		        			db.insertValues("Settlements", new String[]{"status"}, new String[]{"2"}, "Update", 
		        								 "sid="+objSettlement.getSID());
		        		}
		        		
		        		db.close();
		        		// After the database change, the row leaves the adapter, the host reloads
		        		// via SDRefresh, and MainActivity.callSync is raised.
		        		settlementAdapter.remove(position);
		        		dialog.dismiss();  
		        		sdr.refreshData();
		        		MainActivity.callSync = true;
		        }  
		         });  
		    deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"No",new DialogInterface.OnClickListener() {
		        	  public void onClick(DialogInterface dialog, int which) {  
			              dialog.dismiss(); 
			          }
			            });  
			    deleteDialog.show();  
			return true;
		}
		
	};
	
	public View.OnTouchListener spinnerTouchListener = new View.OnTouchListener(){
		
		// Returning true consumes every touch: for non-premium users the dropdown never opens and
		// the premium dialog appears on finger-up, while premium users get performClick.
		public boolean onTouch(View v, MotionEvent event){
			if(!TripHome.isPremium){
				if(event.getAction() == MotionEvent.ACTION_UP)
					showPremiumDialog();
			}else{
				
				v.performClick();
			}
			return true;
		}
	};
	
	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Date header rows have no payer and open nothing.
			if(orderedList.get(position).getFromPerson() != null){
				Intent intent = new Intent(getActivity(), ExpenseSettlementActivity.class);
				SettlementBin settlementTBE = orderedList.get(position);
				intent.putExtra("currentTrip", TripHome.trip);
				intent.putExtra("settTBE", settlementTBE);
				intent.putExtra("CurrencyRates", TripHome.currencyRates);
				startActivity(intent);
				getActivity().finish();
			}
		}
		
	};
	
	public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long arg3) {
			
			// Position 0 shows all currencies for everyone; positions from 1 up require premium.
			switch(position){
				case 0:
						if(orderedList != null && orderedList.size() != 0){
							settlementAdapter = new SettlementListAdapter(context, orderedList,
									headers, all, null, personsMap);
							settlementList.setAdapter(settlementAdapter);
						}
					break;
				default:
					if(!TripHome.isPremium){
						// A non-premium user is put back on all currencies before the upgrade
						// offer appears.
						showAs.setSelection(0);
						showPremiumDialog();
					}else{
					
						if(orderedList != null && orderedList.size() != 0){
							settlementAdapter = new SettlementListAdapter(context, orderedList,
									headers, def, spinnerItems.get(position), personsMap);
							settlementList.setAdapter(settlementAdapter);
						}
					}
					break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context = getActivity();
		personsMap = new HashMap<String, PersonContainer>();
		if(TripHome.persons != null && TripHome.persons.size() != 0){

			for(PersonContainer objPerson : TripHome.persons){

				personsMap.put(objPerson.getName(), objPerson);
			}
		}
		View view = inflater.inflate(R.layout.splitdetails, null);
		settlementList = (ListView) view.findViewById(R.id.split_list);
		emptyView = (TextView) view.findViewById(R.id.emptyView);
		showTv = (TextView) view.findViewById(R.id.showTv);
		emptyView.setText("No Settlements Added");
		spinnerItems = null;
		// Spinner order is all currencies, then the trip currency, then the other used currencies.
		// For example, trip currency EUR with used {USD, EUR, GBP} gives: all, Converted to EUR,
		// Converted to USD, Converted to GBP.
		if(TripHome.currencies_used != null){
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
			spinnerItems.add("Converted to "+TripHome.tripCurrency);			
			for(int i = 0; i< TripHome.currencies_used.length; i++){
				if(!TripHome.currencies_used[i].equals(TripHome.tripCurrency)){
					spinnerItems.add("Converted to "+TripHome.currencies_used[i]);
				}
			}
		}else{
			spinnerItems = new ArrayList<String>();
			spinnerItems.add(getString(R.string.allcurrencies));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
		showAs = (Spinner) view.findViewById(R.id.spinner);
		showAs.setAdapter(adapter);
		showAs.setOnItemSelectedListener(spinnerListener);
		showAs.setOnTouchListener(spinnerTouchListener);
		// When there are no settlements no adapter is set, and the empty view attached next shows
		// "No Settlements Added".
		prepareSettlementList();
		settlementList.setEmptyView(emptyView);
		settlementList.setOnItemClickListener(listener);
		settlementList.setOnItemLongClickListener(longListener);
		return view;
	}
	
	private void prepareSettlementList(){
		
		if(TripHome.settlements != null && TripHome.settlements.size() != 0){
			
			// Sorts the shared TripHome.settlements in place, so its order changes for every other
			// user of that list too.
			Collections.sort(TripHome.settlements, new CustomComparator());
			
			// Settlements grouped by date, with a header entry before each new date
			orderedList = new ArrayList<SettlementBin>();
			String oldDate = null;
			String newDate = null;
			headers = new ArrayList<Integer>();
			for(int i = 0; i < TripHome.settlements.size(); i ++){
				SettlementBin objBin = TripHome.settlements.get(i);
				newDate = objBin.getDate();
				// The first settlement always opens a header, and each change of date string opens
				// another. Example: dates A, A, B give [A-header, s1, s2, B-header, s3] and
				// headers [0, 3].
				if(oldDate == null){
					SettlementBin dateBin = new SettlementBin();
					dateBin.setDate(objBin.getDate());
					orderedList.add(dateBin);
					// SettlementBin doesn't override equals, so indexOf finds this exact object at
					// the index it was just appended to.
					headers.add(orderedList.indexOf(dateBin));
				}else{
					if(newDate.compareTo(oldDate) != 0){
						SettlementBin dateBin = new SettlementBin();
						dateBin.setDate(objBin.getDate());
						orderedList.add(dateBin);
						headers.add(orderedList.indexOf(dateBin));
					}
				}
				oldDate = newDate;
				orderedList.add(objBin);
			}
			
			// settlementReload is cleared only when a list is built; with no settlements it stays
			// set.
			settlementLoaded = true;
			settlementReload = false;
			settlementAdapter = new SettlementListAdapter(context, orderedList, headers, all, null, personsMap);
			settlementList.setAdapter(settlementAdapter);
		}
	}
	
	@Override
	 public void onSaveInstanceState(Bundle outState) {
	  // Stores the mixed header/settlement list, the header indices and the spinner position in
	  // the saved state.
	  outState.putParcelableArrayList("settlementList", orderedList);
	  outState.putIntegerArrayList("headers", headers);
	  outState.putInt("spinnerPos", showAs.getSelectedItemPosition());
	  super.onSaveInstanceState(outState);
	 }
	
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		
		// The host is cast to SDRefresh, so attaching to an activity that doesn't implement it
		// throws ClassCastException.
		if (context instanceof Activity){
	          Activity activity=(Activity) context;
	          sdr = (SDRefresh) activity;
	       }
	}
	
	@Override
	 public void setUserVisibleHint(boolean isVisibleToUser) {
	  
	  super.setUserVisibleHint(isVisibleToUser);
	  // isAdded guards getActivity and getString, which need the fragment attached to an activity.
	  if (isVisibleToUser && isAdded()) {
	    
		  if(TripHome.settlements != null && TripHome.settlements.size() != 0){
		     
		     SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.preferencefile), Context.MODE_PRIVATE);
		     boolean settlementDisplayInst = settings.getBoolean("SettlementDisplayInst", false);
		     // The instruction screen opens only the first time settlements are shown; the stored
		     // flag keeps it from opening again.
		     if(!settlementDisplayInst){
		         SharedPreferences.Editor edit = settings.edit();
		         Intent instIntent = new Intent(getActivity(), InstructionViewActivity.class);
		         instIntent.putExtra("instruction", "Tap on Settlement to View/Edit Settlement. Long tap to delete.");
		         startActivity(instIntent);
		         edit.putBoolean("SettlementDisplayInst", true);
		         edit.commit();
		      }
		  }
	     
	    if(settlementReload){
	    	// The rebuild waits until onCreateView has created the ListView.
	    	if(settlementList != null){
	    		prepareSettlementList();
	    	}
	    }
	  }
	 }
	
	protected void showPremiumDialog(){
		
		AlertDialog premiumDialog = new AlertDialog.Builder(context).create();
		premiumDialog.setTitle("Premium Version");
		premiumDialog.setMessage("This feature is only available in premium version. Upgrade to premium version?");
		premiumDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				Intent intent = new Intent(context, PurchaseActivity.class);
				// Passes the int resource id of TripHome as the caller marker for
				// PurchaseActivity.
				intent.putExtra(getString(R.string.calling_key), R.string.TripHome);
				startActivity(intent);
			}
		});
		
		premiumDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.nothanks), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
			}
		});
		
		premiumDialog.show();
	}
	
	/**
	 * Orders bins by date parsed as dd/MM/yyyy, ascending; a date that fails to parse compares as
	 * equal to the other date.
	 */
	class CustomComparator implements Comparator<SettlementBin>{

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		@Override
		public int compare(SettlementBin o1, SettlementBin o2) {
			
			int result = 0;
			try {
				result = (sdf.parse(o1.getDate())).compareTo(sdf.parse(o2.getDate()));
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * The host activity implements this so the fragment can ask it to reload after a deletion.
	 */
	public interface SDRefresh{

		void refreshData();
	}
}
