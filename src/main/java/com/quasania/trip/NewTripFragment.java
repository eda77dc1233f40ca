/*
 * Builds and saves a trip, either creating a new one or editing an existing one chosen by an
 * "EditTripIndex" argument. The trip list and optional person list arrive as fragment arguments.
 * Person thumbnails are drawn from personsOnTrip, and edits are handed to the host activity
 * through NtfToMA. Saving writes the trip row, then its person rows, through Database. Each open
 * is paired with a close on every path shown. A contacts cursor is loaded in the background, once
 * READ_CONTACTS is granted, into contactsList, which is passed to the host when a person is added
 * or edited.
 */
package com.quasania.trip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class NewTripFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Table and column names for the trip row. AddTrip and updateTrip pass them to
	 * Database.insertValues.
	 */
	private static final String TableName = "NTrips", TripNames = "tripname",
			Currency = "currency",SyncTrip = "synctrip";
	
	private EditText newTrip;
	private AutoCompleteTextView CurrencyList;
	private Button addTrip;
	private ImageView addPersonIV;
	private HorizontalScrollView personScrollView;
	private LinearLayout addPersonLayout;
	private SharedPreferences settings;
	private ToggleButton syncTripSwitch;
	private View sbLayout;
	private Context context;
	private Database db;
	/**
	 * Set only in onDetach, to the number of persons on the trip at that moment.
	 */
	private int personCount = 0;
	
	/**
	 * Stays null until the contacts loader finishes, and is reset to null when the permission is
	 * denied. It is handed as-is to the host in either case.
	 */
	private ArrayList<ContactsBin> contactsList;
	private Uri contentURI = Contacts.CONTENT_URI;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 1024;
	// Defines the selection clause
	@SuppressLint("InlinedApi")
	static final String SELECTION =
            Contacts.DISPLAY_NAME + "<>''" + " AND " + Contacts.IN_VISIBLE_GROUP + "=1";

    private boolean refresh = false;
	/**
	 * Contacts sort key on Honeycomb and later, display name before that. The same column is
	 * appended to PROJECTION.
	 */
	@SuppressLint("InlinedApi")
	static final String SORT_ORDER =
	        Build.VERSION.SDK_INT
	            >= Build.VERSION_CODES.HONEYCOMB ?Contacts.SORT_KEY_PRIMARY :
	                Contacts.DISPLAY_NAME;
	
	// The desired columns to be bound
	@SuppressLint("InlinedApi")
	static final String[] PROJECTION = {
	    Contacts._ID,
	    Contacts.LOOKUP_KEY,
	    Build.VERSION.SDK_INT
	    >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY :
	        Contacts.DISPLAY_NAME,
	        SORT_ORDER
	    };
	
	private ArrayList<TripContainer> trips;
	private Map<String,String> currencyToAbv;
	private Map<String,String> abvToCurrency;
	/**
	 * Currency text captured when the currency field gains focus, so it can be restored if the
	 * user leaves the field empty.
	 */
	private String beforeEdit = null;
	/**
	 * mode holds NewTrip (0) or EditTrip (1). tripTBEIndex stays -1 until edit mode sets the
	 * position of the trip being edited within trips.
	 */
	private int tripTBEIndex = -1,mode = 0,NewTrip = 0,EditTrip = 1;
	private TripContainer tripTBE;
	/**
	 * personsOnTrip is the list shown as thumbnails. personsTBD holds persons removed in edit
	 * mode; updateTrip deletes them or marks them removed.
	 */
	private ArrayList<PersonContainer> personsOnTrip,personsTBD;
	private NtfToMA ntfma;
	/**
	 * Only ever set to true, both here and in onStart, from the app-type preference or the demo
	 * period.
	 */
	private boolean isPremium = false;

	/**
	 * Callbacks the host activity must provide; onAttach casts the host to this type. An index of
	 * -1 means a new trip or person. Otherwise it is the position of the edited item.
	 */
	public interface NtfToMA {

		public void tripAdded(TripContainer objTripC, int index);
		public void callAddPersonView(ArrayList<ContactsBin> contactsList,int index);
		public void callPremiumDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Toolbar widgets belong to the host activity, not to this fragment's layout, so they are
		// looked up through getActivity().
		TextView titleTV = (TextView) getActivity().findViewById(
				R.id.toolbar_title);
		titleTV.setText("New Trip");
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolBar);
		toolbar.setNavigationIcon(R.drawable.back);
		
		// returns the container Fragment view
		View view = inflater.inflate(R.layout.new_trip, container, false);

		/* initialize all the controls */
		newTrip = (EditText) view.findViewById(R.id.tripnameET);
		CurrencyList = (AutoCompleteTextView) view.findViewById(R.id.currencyact);
		addTrip = (Button) view.findViewById(R.id.add_trip);
		addPersonIV = (ImageView) view.findViewById(R.id.imageView1);
		personScrollView = (HorizontalScrollView) view
				.findViewById(R.id.personsScrollView);
		addPersonLayout = (LinearLayout) view.findViewById(R.id.addPersonLL);
		syncTripSwitch = (ToggleButton) view.findViewById(R.id.synctripswitch);
		// The view is made again when AddPersonFragment is popped; removals queued before stay.
		if (personsTBD == null)
			personsTBD = new ArrayList<PersonContainer>();
		sbLayout = (View) getActivity().findViewById(R.id.mainLayout);
		context = getActivity();
		db = new Database(context);
		
		// The dropdown offers the full currency names in Util.currencies. Those names are later
		// mapped to abbreviations through currencyToAbv.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, Util.currencies);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		CurrencyList.setAdapter(adapter);

		addTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(mode == NewTrip)
					AddTrip();
				else
					updateTrip();
			}

		});
		currencyToAbv = Util.getABV();
		abvToCurrency = Util.getABVInverse();
		settings = getActivity().getSharedPreferences(getString(R.string.preferencefile), 0);
		// Prefills the currency with the saved preference, or with "Indian Rupee" when none is
		// stored.
		if(settings.contains("preferredCurrency"))
			CurrencyList.setText(settings.getString("preferredCurrency", "Indian Rupee"));
		else
			CurrencyList.setText("Indian Rupee");
		
		CurrencyList.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Focusing clears the field so the whole dropdown list can be typed against.
				// Losing focus with nothing typed puts back the earlier value, for example "Euro".
				AutoCompleteTextView atv = (AutoCompleteTextView) v;
				if (hasFocus)
				{
					beforeEdit = atv.getText().toString();
					atv.setText("");
				}
				else
				{
					String text = atv.getText().toString();
					if((text == null || text.length() == 0) && beforeEdit != null && beforeEdit.length() !=0)
						atv.setText(beforeEdit);
					
				}
			}
		});
		
		CurrencyList.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done or Next hides the keyboard and applies the same restore-if-empty rule as
				// losing focus. Returning true consumes every editor action, not only these two.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) 
				{
					View view = getActivity().getCurrentFocus();
				    if (view != null) {  
				        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				    }
				    String text = v.getText().toString();
				    if((text == null || text.length() == 0) && beforeEdit != null && beforeEdit.length() !=0)
						v.setText(beforeEdit);

				}
				return true;
			}
		});
		
		SharedPreferences settings = getActivity().getSharedPreferences(	getString(R.string.preferencefile), 0);
		String appType = settings.getString(
				getString(R.string.app_type_key),
				getString(R.string.standard_version));
		if (appType.equals(getString(R.string.premium_version))
				|| MainActivity.demoPeriod)
			isPremium = true;
		
		// Forced off before the change listener is attached further down, so this reset does not
		// open the premium dialog.
		if (!isPremium)
			syncTripSwitch.setChecked(false);
		
		// Arguments are required here; getArguments() is dereferenced without a check.
		trips = getArguments().getParcelableArrayList(getString(R.string.trip_container_key));
		if(getArguments().containsKey(getString(R.string.personsontrips)))
		{
			personsOnTrip = getArguments().getParcelableArrayList(getString(R.string.personsontrips));
			if(personsOnTrip != null && personsOnTrip.size()!=0)
			{
				refreshScrollView();
			}
			
		}
		
		// Edit mode: the name field is locked and the currency is disabled. The stored
		// abbreviation is mapped back to its full name for display. The sync switch mirrors
		// getSyncTrip()==1, unless the user is not premium.
		if(getArguments().containsKey("EditTripIndex"))
		{
			mode = EditTrip;
			tripTBEIndex = getArguments().getInt("EditTripIndex");
			tripTBE = trips.get(tripTBEIndex);
			newTrip.setText(tripTBE.getTripName());
			newTrip.setFocusable(false);
			// show the trip name as the toolbar title
			titleTV.setText(tripTBE.getTripName());
			
			String defCurrency = tripTBE.getCurrency();
			CurrencyList.setText(abvToCurrency.get(defCurrency));
			CurrencyList.setEnabled(false);
			syncTripSwitch.setChecked(tripTBE.getSyncTrip()==1);
			if (!isPremium)
				syncTripSwitch.setChecked(false);
			addTrip.setText("Save");
		}
		
		// Non-premium users cannot turn sync on: the switch snaps back and the host shows the
		// premium dialog. The setChecked(false) call re-enters this listener with isChecked false,
		// which does nothing.
		syncTripSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isPremium) 
				{
					if (isChecked) 
					{
						syncTripSwitch.setChecked(false);
						ntfma.callPremiumDialog();
					}

				}
			}
		});

		addPersonIV.setOnClickListener(addPersonClicked);
		// Check if we have the contacts permission
		int permisson = ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS);

		// The contacts loader starts only with READ_CONTACTS granted. Otherwise permission is
		// requested here, after a Snackbar explanation if the user denied it before. The loader is
		// then started from onRequestPermissionsResult.
		if (permisson != PackageManager.PERMISSION_GRANTED) {
			// If the user has denied the permission previously,
			// explain why it is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					getActivity(), Manifest.permission.READ_CONTACTS)) {
				Snackbar
						.make(sbLayout,
								"Access to Contacts is required to add your friend's information to the trip",
								Snackbar.LENGTH_INDEFINITE)
						.setAction(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Request permission
								requestPermissions(
												new String[] { Manifest.permission.READ_CONTACTS },
												PERMISSIONS_REQUEST_READ_CONTACTS);
							}
						}).show();
			} else {

				requestPermissions(
						new String[] { Manifest.permission.READ_CONTACTS },
						PERMISSIONS_REQUEST_READ_CONTACTS);
			}
		} else // we already have permission, just go ahead
		{
			// Initializes the loader
			getLoaderManager().initLoader(1, null, NewTripFragment.this);
		}

		setHasOptionsMenu(true);
	    SharedPreferences.Editor editor;
		// Each instruction screen is shown once per mode. A boolean flag in the shared preferences
		// is set right after the screen is launched.
		if(mode == NewTrip && !settings.getBoolean("NewTripInst", false))
		{
			Intent instIntent = new Intent(context,InstructionViewActivity.class);
			instIntent.putExtra("instruction", "Enter Trip Name,choose a default trip currency and Add Persons to the trip.");
			startActivity(instIntent);
			editor = settings.edit();
			editor.putBoolean("NewTripInst", true);
			editor.commit();
		}
		
		if(mode == EditTrip && !settings.getBoolean("EditTripInst", false))
		{
			Intent instIntent = new Intent(context,InstructionViewActivity.class);
			instIntent.putExtra("instruction", "Click share button to share the trip with your friends.");
			startActivity(instIntent);
			editor = settings.edit();
			editor.putBoolean("EditTripInst", true);
			editor.commit();
		}
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-reads the premium state each time the fragment starts. This can switch isPremium on,
		// but never back off.
		SharedPreferences settings = getActivity().getSharedPreferences(	getString(R.string.preferencefile), 0);
		String appType = settings.getString(
				getString(R.string.app_type_key),
				getString(R.string.standard_version));
		if (appType.equals(getString(R.string.premium_version))
				|| MainActivity.demoPeriod)
			isPremium = true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement NtfToMA, or this cast throws ClassCastException.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			ntfma = (NtfToMA) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (personsOnTrip != null && personsOnTrip.size() != 0)
			personCount = personsOnTrip.size();
		else
			personCount = 0;
	}
	
	/**
	 * Saves a new trip. Checks run in this order: the currency must map to an abbreviation, the
	 * name must be non-empty, and the name must not match an existing trip ignoring case. Only
	 * then are the trip row and its person rows inserted. If any person insert fails, the trip is
	 * deleted and the host is not notified.
	 */
	public void AddTrip() {

		int syncTrip;
		String TripName = newTrip.getText().toString();
		syncTrip = syncTripSwitch.isChecked() ? 1 : 0;
		String currencyACT = CurrencyList.getText().toString(),currency;
		
		if(!currencyToAbv.containsKey(currencyACT))
			Toast.makeText(context, "Invalid Currency", Toast.LENGTH_LONG).show();
		else
		{
			currency = currencyToAbv.get(currencyACT);
		
			if(Util.isEmpty(TripName))
				showToast(getString(R.string.emptyName));
			else
			{
				// The preferred-currency dialog does not block; the trip is saved below whatever
				// the user answers. Only "Yes" stores the full currency name, for example "Euro",
				// which later prefills new trips.
				if(!settings.contains("preferredCurrency"))
				{
					AlertDialog pcDialog = new AlertDialog.Builder(getActivity()).create();
					pcDialog.setTitle("Preferred Currency");
					pcDialog.setMessage("Would you like to set "+currencyACT+" as your preferred currency?");
					pcDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("preferredCurrency", currencyACT);
							editor.commit();
						}
					});
					pcDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

					
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					pcDialog.show();
				}
				Boolean tripExists = checkExistingTrips(TripName);
				if(!tripExists)
				{
					db.open();
					// The ID is read before the trip insert. That same value is used for every
					// person row and for the TripContainer given to the host.
					int tripID = db.getTripID();
					Boolean check = db.insertValues(TableName, new String[]{TripNames,Currency,SyncTrip}, new String[]{TripName,currency,String.valueOf(syncTrip)}, getResources().getString(R.string.insert),null);
					if(check)
					{
						for(int  i =0;i< personsOnTrip.size();i++)
						{
							PersonContainer objPerson = personsOnTrip.get(i);
							Boolean personCheck = db.insertPersons(tripID,
									objPerson.getName(), objPerson.getEmail(),
									objPerson.getImage(),
									0,
									null,"Insert",null);
							if(!personCheck)
							{
								// Removes the trip inserted above, so a failed person insert does
								// not leave a trip without all its persons. The early return skips
								// clearing the name field.
								db.deleteTrip(tripID, true);
								db.close();
								showToast(getString(R.string.triperror));
								return;
							}
						}
						showToast(getString(R.string.trip_added));
						db.close();
						TripContainer newTrip =  new TripContainer();
						newTrip.setTripName(TripName);
						newTrip.setCurrency(currency);
						newTrip.setSyncTrip(syncTrip);
						newTrip.setTripID(tripID);
						// -1 tells the host this is a new trip, not a replacement at an index.
						ntfma.tripAdded(newTrip,-1);
					}
					else {
						db.close();
						showToast(getString(R.string.triperror));
					}
					
				}
				else
					showToast(getString(R.string.tripexists));
					
				this.newTrip.setText("");
			}
		}
	}
	
	/**
	 * Saves changes to an existing trip. It writes the sync flag and a status value, then applies
	 * person additions, updates and queued removals. Person failures only show a toast and do not
	 * stop the rest. The host is notified with the trip's index only if the trip row update
	 * succeeds.
	 */
	public void updateTrip()
	{
		int syncTrip;
		syncTrip = syncTripSwitch.isChecked() ? 1 : 0;
		tripTBE.setSyncTrip(syncTrip);
		db.open();
		int tripID = tripTBE.getTripID();
		// A trip status of 3 is written as "1" and any other status as "0". For example, status 3
		// stores "1" and status 0 stores "0". The same mapping is applied to each person below.
		int status = (tripTBE.getStatus() == 3 ? 1 : 0);
		Boolean check = db.insertValues(TableName, new String[]{SyncTrip,"status"}, new String[]{String.valueOf(syncTrip),String.valueOf(status)},
				getResources().getString(R.string.update),"tripid=" + tripID);
		
		if (check) {
			PersonContainer objPerson,personTBD;
			if (personsOnTrip != null && personsOnTrip.size() != 0) 
			{
				for (int i = 0; i < personsOnTrip.size(); i++) 
				{
					objPerson = personsOnTrip.get(i);
					status = (objPerson.getStatus() == 3 ? 1 : 0);
					// localStatus 0 persons are inserted as new rows with status 0. localStatus 1
					// persons are updated, matched by trip ID and their SQL-escaped name. Any
					// other localStatus is left untouched.
					if(objPerson.getlocalStatus() == 0 )
					{
						Boolean personCheck = db.insertPersons(tripID,
								objPerson.getName(), objPerson.getEmail(),
								objPerson.getImage(),
								0,
								null,"Insert",null);
						if (!personCheck) 
						{
							Toast.makeText(context,
									"Cannot add:" + objPerson.getName(),
									Toast.LENGTH_LONG).show();
						}
					}
					else if(objPerson.getlocalStatus() == 1)
					{
						Boolean personCheck = db.insertPersons(tripID,
								objPerson.getName(), objPerson.getEmail(),
								objPerson.getImage(),
								status,
								objPerson.getOID(),
								"Update","tripid="+tripID+" and name="+DatabaseUtils.sqlEscapeString(objPerson.getName()));
						if (!personCheck) 
						{
							Toast.makeText(context,
									"Cannot update:" + objPerson.getName(),
									Toast.LENGTH_LONG).show();
						}
					}

				}

			}
			
			if(personsTBD != null && personsTBD.size() != 0)
			{
				for(int i = 0;i< personsTBD.size();i++)
				{
					personTBD = personsTBD.get(i);
					// A removed person without an OID has its row deleted outright. One with an
					// OID keeps its row, with status set to "2".
					if(personTBD.getOID() == null)
					{
						db.deleteData("Persons", "tripid=? and name=?", new String[]{String.valueOf(tripID),personTBD.getName()});
					}
					else
					{
						db.insertValues("Persons", new String[]{"status"}, new String[]{"2"}, "Update", "tripid="+tripID+" and name="+DatabaseUtils.sqlEscapeString(personTBD.getName()));
					}
				}
			}
			
			showToast("Trip modified");
			db.close();
			ntfma.tripAdded(tripTBE, tripTBEIndex);
		}
		else
			db.close();

		this.newTrip.setText("");
	
		
	}
	
	/**
	 * Rebuilds the thumbnail strip from personsOnTrip in list order, then re-appends the
	 * add-person icon so it always sits last. editPersonClicked depends on child i matching person
	 * i.
	 */
	public void refreshScrollView()
	{
		addPersonLayout.removeAllViews();
		PersonContainer objPerson;
		View personView;
		TextView nameTV;
		ImageView personImage;
		RelativeLayout emptyIV;
		TextView initialName; 
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < personsOnTrip.size(); i++) {
			objPerson = personsOnTrip.get(i); 
			personView = inflater.inflate(R.layout.personthumbnail,null);
			nameTV = (TextView) personView.findViewById(R.id.nameLabel);
			emptyIV = (RelativeLayout) personView.findViewById(R.id.personView);
			initialName = (TextView) personView.findViewById(R.id.initial);
			personImage = (ImageView) personView.findViewById(R.id.personImage);
			
			nameTV.setText((objPerson.getName()));
			
			// A person without an image gets an uppercase initial instead: "anna" shows "A", "b"
			// shows "B", and an empty name shows "?". The click handlers and the list index tag go
			// on whichever view stays visible.
			if(objPerson.getImage() == null)
			{
				personImage.setVisibility(View.INVISIBLE);
				if(objPerson.getName().length() > 1)
					initialName.setText(objPerson.getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
				else if(objPerson.getName().length() == 1)
					initialName.setText(objPerson.getName().toUpperCase(Locale.ENGLISH));
				else
					initialName.setText("?");
				emptyIV.setOnClickListener(editPersonClicked);
				emptyIV.setOnLongClickListener(deletePersonAction);
				emptyIV.setTag(i);
			}
			else
			{
				emptyIV.setVisibility(View.INVISIBLE);
				// Decodes the stored image bytes into a bitmap for the thumbnail.
				personImage.setImageBitmap(BitmapFactory.decodeByteArray(objPerson.getImage(), 0, objPerson.getImage().length));
				personImage.setOnClickListener(editPersonClicked);
				personImage.setOnLongClickListener(deletePersonAction);
				personImage.setTag(i);
				
			}
			


			addPersonLayout.addView(personView);
		}
		addPersonLayout.addView(addPersonIV);
	}
	
	/**
	 * Hides the activity's add-trip and sync items while this screen is open. The share item is
	 * shown only when editing.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		MenuItem addnewTrip = menu.findItem(R.id.addnewtrip);
		addnewTrip.setVisible(false);
		MenuItem synctrip = menu.findItem(R.id.synctrips);
		synctrip.setVisible(false);
		
		if(mode == EditTrip)
		{
			MenuItem shareTrip = menu.findItem(R.id.shareTrip);
			shareTrip.setVisible(true);
		} 
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		 	// Sharing requires, in order: premium access, ownership (getOwner()==1) and a
		 	// non-empty server ID (getOID()). Each failed check shows a dialog or toast and ends
		 	// with the item consumed.
		 	case R.id.shareTrip:
		 			if(!isPremium)
		 			{
		 				ntfma.callPremiumDialog();
		 				break;
		 			}
		 			if(tripTBE != null)
		 			{
		 				boolean isOwner = (tripTBE.getOwner() == 1 ? true : false);
		 				if(!isOwner)
		 				{
		 					Toast.makeText(context, "Only owner can share the trip", Toast.LENGTH_SHORT).show();
		 					break;
		 				}
		 				String tripid = tripTBE.getOID();
		 				if(tripid == null || tripid.length() == 0)
		 					showToast("Cannot share:Trip is not synced with the server");
		 				else
		 				{
		 					AlertDialog shareTripDialog = new AlertDialog.Builder(context).create();
		 					shareTripDialog.setMessage("Trip ID:"+tripid);
		 					shareTripDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Share Trip", new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// The invitation text carries the trip name and its server ID.
									// The system chooser lets the user pick any app that accepts
									// plain text.
									String message =  "Your friend has invited you to join the trip '"+tripTBE.getTripName()+"' on Splitomatic. Click tripshare.example/sharetrip?tripid="+tripTBE.getOID() + " to join the trip.";
									Intent intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
									try 
							    	{
										startActivityForResult(Intent.createChooser(intent, "Share Trip"), 1);

									} catch (ActivityNotFoundException ex) 
									{
										  Toast.makeText(context, "There are no applications installed that support this action.", Toast.LENGTH_SHORT).show();
									}
								}
							});
		 					
		 					shareTripDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
		 					
		 					shareTripDialog.show();
		 				}
		 			}
		 			break;
		 	// Items this fragment does not handle return false so other handlers can process them.
		 	default: return false;
		}
		
		
		return true;
	}
	
	View.OnClickListener addPersonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// add a new person

			personScrollView.invalidate();
			// -1 asks the host to open the person screen for a new person, with the loaded
			// contacts or null.
			ntfma.callAddPersonView(contactsList,-1);

		}

	};

	View.OnLongClickListener deletePersonAction = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			
			// In new-trip mode nothing is in the database yet, so confirming only drops the person
			// from the list. The tag holds the thumbnail's list index set in refreshScrollView.
			if(mode == NewTrip)
			{
				final int tag = Integer.parseInt(v.getTag().toString());
				final PersonContainer personTBD = personsOnTrip.get(tag);
				
				AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).create();
				confirmDialog.setTitle("Remove Person");
				confirmDialog.setMessage("Are you sure you want to remove "+personTBD.getName()+" from the trip?");
				confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						personsOnTrip.remove(tag);
						refreshScrollView();
						
					}
				});
				confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				confirmDialog.show();
			}
			
			// In edit mode, Database.canDeletePerson decides whether removal is allowed. A
			// confirmed removal is only queued in personsTBD; the database changes when updateTrip
			// runs. The database is closed here, before the user answers the dialog.
			if(mode == EditTrip)
			{
				final int tag = Integer.parseInt(v.getTag().toString());
				final PersonContainer personTBD = personsOnTrip.get(tag);
				int tripid = tripTBE.getTripID();
				db.open();
				boolean deletePerson = db.canDeletePerson(tripid, personTBD.getName());
				if(deletePerson)
				{
					AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).create();
					confirmDialog.setTitle("Remove Person");
					confirmDialog.setMessage("Are you sure you want to remove "+personTBD.getName()+" from the trip?");
					confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							personsTBD.add(personTBD);
							personsOnTrip.remove(tag);
							refreshScrollView();
							
						}
					});
					confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					confirmDialog.show();
				}
				else
				{
					AlertDialog warningDialog = new AlertDialog.Builder(getActivity()).create();
					warningDialog.setTitle("Remove Person");
					warningDialog.setMessage("Cannot remove "+personTBD.getName()+" from the trip");
					warningDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					warningDialog.show();
				}
				db.close();
			}
			return true;
		}
	};

	View.OnClickListener editPersonClicked = new View.OnClickListener() {

		public void onClick(View v) 
		{

			personScrollView.invalidate();
			// Goes two levels up from the tapped view to the inflated thumbnail root. Its position
			// among addPersonLayout's children is the person's index in personsOnTrip.
			View parent = (View) v.getParent();
			View parent1 = (View) parent.getParent();
			for(int i = 0;i <addPersonLayout.getChildCount();i++)
			{
				View apl = addPersonLayout.getChildAt(i);
				
				if(parent1 == apl)
				{
					ntfma.callAddPersonView(contactsList, i);
					break;
				}
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Creates and returns a new query cursor over the contacts

		return new CursorLoader(getActivity(), // Context object
				contentURI, // Table URI for the content provider

				PROJECTION, // The columns to return, as an array of Strings

				SELECTION, // The WHERE clause of the query

				null,
				SORT_ORDER); // How to order the displayed list

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {

			final int nameindex;
			final int idIndex;
			final int keyIndex;
			// Get the column indexes
			nameindex = cursor.getColumnIndex("display_name");
			idIndex = cursor.getColumnIndex("_id");
			keyIndex = cursor.getColumnIndex("lookup");
			ContactsBin objCB;
			// A new list is built on every load, so a re-query replaces the contacts instead of
			// appending to them. An empty cursor leaves an empty list rather than null.
			contactsList = new ArrayList<ContactsBin>();

			if (cursor.moveToFirst()) {

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					objCB = new ContactsBin();
					objCB.setID(cursor.getString(idIndex));
					objCB.setLookUpKey(cursor.getString(keyIndex));
					objCB.setName(cursor.getString(nameindex));
					contactsList.add(objCB);
					cursor.moveToNext();
				}

			}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {

		switch (requestCode) {
		case PERMISSIONS_REQUEST_READ_CONTACTS: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// permission was granted, load the contacts
				getLoaderManager().initLoader(1, null, NewTripFragment.this);

			} else {

				// Without permission the host receives null instead of a contacts list.
				contactsList = null;
			}
			return;
		}

		}
	}
	
	/**
	 * Compares names ignoring case, so "Goa" matches an existing "goa". A null trip list counts as
	 * no match.
	 */
	private Boolean checkExistingTrips(String name)
	{
		if(trips != null)
		{
			for(int i = 0;i< trips.size();i++)
			{
				if(name.equalsIgnoreCase(trips.get(i).getTripName()))
					return true;
			}
			
			return false;
		}
		return false;
	}
	
	private void showToast(String message)
	{
		Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
	}

}
