/*
 * Shows one trip's data on five tabbed pages and works out who owes whom. A worker thread runs
 * getData, which reads persons, expenses, settlements and per-person paid, spent, received and
 * settled rows from Database into public static fields. In premium mode every amount is also
 * converted into each used currency. generateSplit then turns each currency's balances into a list
 * of payments from debtor to creditor. After the first load, the pager and tabs are attached on
 * the UI thread; later reloads from onStart or refreshData set the fragments' static reload flags
 * instead. Exchange rates for one pair at a time come from GetCurrencyRates and are passed on to
 * CurrencyDetails.
 */
package com.quasania.trip;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TripHome extends AppCompatActivity implements
        ExpenseDetails.EDRefresh,SettlementDetails.SDRefresh,CurrencyDetails.CDRefresh,
        GetCurrencyRates.OnRateRecieved{

	/**
	 * Read from the launching intent in onCreate and passed on unchanged to
	 * ExpenseSettlementActivity.
	 */
	public static TripContainer trip;
	public static final String Preference_file="AppPref_TS";
	public static ArrayList<ExpenseBean> expenses;
	public static ArrayList<PersonContainer> persons;
	/**
	 * Stays null until getData fills it; getConvertedRates and the split loop skip their
	 * per-currency work while it is null.
	 */
	public static String[] currencies_used;
	static final String LOG_TAG = "SlidingTabsBasicFragment";
	public static ArrayList<IndividualBin> indDetailsList;
	public static ArrayList<SettlementBin> settlements;
	public static ArrayList<SplitContainer> splits;
	public static ArrayList<CurrencyContainer> currencyRates;
	private Database db;
	private SharedPreferences settings;
	/**
	 * Both are set only in onCreate, with mc keeping 5 significant digits under HALF_DOWN, so the
	 * static conversion methods need an instance to have been created first.
	 */
	private static RoundingMode roundingMode;
	private static MathContext mc;
	/**
	 * Request code that onRequestPermissionsResult matches.
	 */
	private static final int REQUES_STORAGE=1;
	/**
	 * Cleared by getData after a load that found persons; nothing in this class sets it true.
	 */
	public static boolean reFetchData=false;
    public static boolean isPremium=false;
	/**
	 * Copied from MainActivity in onCreate and ORed with the stored app type to decide isPremium.
	 */
	public static boolean demoPeriod=false;
	private String App_Type;
	private GetCurrencyRates async;
	private View sbLayout;

	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
	/**
	 * Parallel to tabIcons and to the positions in SamplePagerAdapter.getItem; its length is the
	 * page count.
	 */
	private String[] pageTitles = new String[] { "Expenses", "Individuals", "Splits", "Settlements","Currencies" };
	private int[] tabIcons={R.drawable.expense,R.drawable.individual,R.drawable.split,R.drawable.settlement,R.drawable.currency};
	/**
	 * Created once in onCreate and handed out by SamplePagerAdapter for positions 0 to 4.
	 */
	public Fragment expDetails,indDetails,splitDetails,settlementDetails,currencyDetails;
	private ProgressBar syncProgressBar;
	/**
	 * Holds two kinds of key: a bare currency code maps to its stored rate, and "FROM_TO" maps to
	 * a rate cached by getConversionRate.
	 */
	public static Map<String, BigDecimal> currencyRatesMap;
	public int tripid;
	public static String tripCurrency;
	/**
	 * The CurrencyDetails that asked for a rate; passRate and onTaskCancelled report back to it.
	 */
	private CurrencyDetails objCD;
	private Map<String,ArrayList<IndividualBin>> indMap;
	/**
	 * Set when the user accepts the premium dialog; onStart reloads whenever it is set and
	 * isPremium holds.
	 */
	public boolean premiumCalled=false;

	/**
	 * Reads the trip, premium state and views, then loads data off the UI thread; the pager is
	 * attached only once that load ends, so its pages are built after the static lists are filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.triphome);

		//USER INPUT TRIP PASSED FROM PREVIOUS ACTIVITY
		trip=(TripContainer) getIntent().getParcelableExtra("TripTBD");
		demoPeriod= MainActivity.demoPeriod;

		sbLayout=findViewById(R.id.tripHomeLayout);

		//ACTION BAR
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolBar);
		toolbar.setTitle("");
		TextView titleTV=(TextView) findViewById(R.id.toolbar_title);
		titleTV.setText(trip.getTripName());
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//INITIALIZATION
		tripid=trip.getTripID();
		// Static, so getConversionRate and getConvertedRates can compare against it without an
		// instance.
		tripCurrency=trip.getCurrency();
		// Empty lists replace the previous trip's static data before the load thread starts.
		expenses=new ArrayList<ExpenseBean>();
		persons=new ArrayList<PersonContainer>();
		currencies_used=null;
		indDetailsList=new ArrayList<IndividualBin>();
		settlements=new ArrayList<SettlementBin>();
		splits=new ArrayList<SplitContainer>();
		currencyRates=new ArrayList<CurrencyContainer>();
		db=new Database(this);

		roundingMode=RoundingMode.HALF_DOWN;
		mc=new MathContext(5,roundingMode);

		//GET APP TYPE AND INDICATE PURCHASE PLAN
		settings=getSharedPreferences(Preference_file, 0);
		// Falls back to the no_pref string when no app type was stored, which leaves isPremium
		// false unless demoPeriod is set.
		App_Type=settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref));

		if(App_Type.equals(getString(R.string.premium_version))||demoPeriod){
			isPremium=true;
		}
		else{
			isPremium=false;
		}

		//SYNC
		syncProgressBar=(ProgressBar) findViewById(R.id.syncPB);
		//PAGER SLIDING TABS
		mViewPager=(ViewPager) findViewById(R.id.pager);
		mSlidingTabLayout=(SlidingTabLayout) findViewById(R.id.sliding_tabs);

		expDetails=new ExpenseDetails();
		indDetails=new IndividualDetails();
		splitDetails=new SplitDetails();
		settlementDetails=new SettlementDetails();
		currencyDetails=new CurrencyDetails();

		syncProgressBar.setVisibility(View.VISIBLE);
		syncProgressBar.setIndeterminate(true);

		// With tripid 0 no load runs, so the progress bar stays visible and the pager gets no
		// adapter.
		if(tripid!=0){
			Thread t= new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// getData works on the database, so it runs on this worker thread rather
						// than the UI thread.
						getData();
					} catch (Exception e) {
						e.printStackTrace();
						Util.writeErrorLog(e);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								syncProgressBar.setVisibility(View.GONE);
								Toast.makeText(TripHome.this, "Error:Cannot retrieve Trip Data", Toast.LENGTH_LONG).show();
							}
						});
					}
					// Runs after a failed load as well, so the pages still appear, built from
					// whatever the static fields hold.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mViewPager.setAdapter(new SamplePagerAdapter(getSupportFragmentManager()));

							mSlidingTabLayout.setCustomTabView(R.layout.tablayout, R.id.tabTextView,R.id.tabImageView);
							mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.appcolor));
							mSlidingTabLayout.setDistributeEvenly(true);
							mSlidingTabLayout.setViewPager(mViewPager);

							syncProgressBar.setVisibility(View.GONE);
						}
					});
				}
			});
			t.start();
		}

	}

	/**
	 * Re-checks the stored app type each time the activity starts, so a change to it takes effect
	 * when the user returns; a reload happens only after the premium dialog set premiumCalled.
	 */
	@Override
	public void onStart() {
		super.onStart();
		App_Type=settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref));

		if(App_Type.equals(getString(R.string.premium_version))||demoPeriod){
			isPremium=true;
		}
		else{
			isPremium=false;
		}
		if(isPremium&&premiumCalled){
			Thread t= new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getData();
					} catch (Exception e) {
						e.printStackTrace();
						Util.writeErrorLog(e);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TripHome.this, "Error:Cannot retrieve Trip Data", Toast.LENGTH_LONG).show();
							}
						});
					}
					// These static flags are set after the attempt whether or not getData failed;
					// CurrencyDetails gets no flag here.
					ExpenseDetails.expenseReload=true;
					IndividualDetails.indReload=true;
					SplitDetails.splitReload=true;
					SettlementDetails.settlementReload=true;
				}
			});
			t.start();
		}
	}

	//GET DATA
	public synchronized void getData() throws Exception{

		//Get persons, currencies used, and all the expenses
			db.open();

			// Status "2" rows are left out here and in the expense and settlement queries. A null
			// result skips the whole load and leaves reFetchData and the previous data as they
			// were.
			persons=db.getPersons("tripid=? and status!=?", new String[]{String.valueOf(tripid),"2"});

			if(persons!=null)
			{
				//GET CONVERSION RATES
				if(isPremium==true){
					currencyRates=db.getConversionRates("tripid=?", new String[]{String.valueOf(trip.getTripID())});
					// Keys are the from-currency as stored. getConversionRate later adds "FROM_TO"
					// keys. Each load starts a new map, so no other trip's rates or cached pairs
					// stay in it.
					currencyRatesMap=new HashMap<>();
					if(currencyRates!=null&&currencyRates.size()!=0){
						for(int i=0;i<currencyRates.size();i++){
							currencyRatesMap.put(currencyRates.get(i).getfromCurr(), currencyRates.get(i).getRate());
						}
					}
				}

				// Each code in this array gets a plain split and, in premium mode, a converted
				// split below.
				currencies_used=db.getCurrenciesUsed(trip.getTripID());

				expenses=db.getExpense("tripid=? and status!=?", new String[]{String.valueOf(trip.getTripID()),"2"});

				// Each row carries a name, a type, a currency and an amount; the loop below files
				// Paid, Split, Received and Settled rows into the matching person's bundles and
				// ignores any other type.
				indDetailsList=db.getIndDetails(trip.getTripID());

				settlements=db.getSettlements("tripid=? and status!=?", new String[]{String.valueOf(trip.getTripID()),"2"});

				for (int i=0; i < indDetailsList.size(); i++) {

					String name = indDetailsList.get(i).getName();
					String type = indDetailsList.get(i).getType();
					String currency=indDetailsList.get(i).getCurrency();

					//Update amount paid and amount spent for each person
					for (int j = 0; j < persons.size(); j++) {
						// Only the first person with a matching name gets the row; a row whose
						// name matches no one is dropped.
						PersonContainer objPerson = persons.get(j);
						if (objPerson.getName().equals(name)) {
							if (type.equals("Paid")) {
								// putString replaces any value stored for this currency, including
								// a Settled sum added by an earlier row.
								objPerson.getAmountPaid().putString(currency, indDetailsList.get(i).getAmount().toString());
							} else if (type.equals("Split")) {
								objPerson.getAmountSpent().putString(currency, indDetailsList.get(i).getAmount().toString());
							}else if (type.equals("Received")) {
								objPerson.getAmountReceived().putString(currency, indDetailsList.get(i).getAmount().toString());
							}
							else if (type.equals("Settled")) {
								// "Settled" adds onto the "Paid" amount already stored for this
								// currency, or onto 0 for a person with no "Paid" row in it.
								// setScale(2) without a rounding mode throws ArithmeticException
								// if the sum has more than two non-zero decimals.
								BigDecimal amtPaid=new BigDecimal(objPerson.getAmountPaid().getString(currency,"0"));
								BigDecimal tempAmt=indDetailsList.get(i).getAmount();
								amtPaid=amtPaid.add(tempAmt).setScale(2);
								objPerson.getAmountPaid().putString(currency, amtPaid.toString());
							}
							break;
						}
					}
				}

				if(isPremium==true){
					//CONVERSION RATE CALCULATION
					getConvertedRates(tripCurrency);
					if(currencies_used!=null&&currencyRatesMap!=null&&currencyRatesMap.size()!=0){
						for(int i=0;i<currencies_used.length;i++){
							if(!currencies_used[i].equals(tripCurrency))
								getConvertedRates(currencies_used[i]);
						}

					}
				}

				// A fresh list, so splits from an earlier load don't pile up.
				splits=new ArrayList<SplitContainer>();

				if(currencies_used!=null){
					for(int i=0;i<currencies_used.length;i++){
						generateSplit(currencies_used[i], splits);
						if(isPremium==true){
							// The "Converted to" key reads the totals getConvertedRates stored on
							// each person, so that call has to come first.
							generateSplit("Converted to "+currencies_used[i], splits);
						}
					}
				}

				reFetchData=false;
			}
			db.close();
	}

	/**
	 * Builds payments that bring every person's balance under one bundle key to zero and appends
	 * them to splits; the key may be a plain code or a "Converted to" key.
	 */
	private void generateSplit(String currency,ArrayList<SplitContainer>splits){

		// Keyed by name, so two persons sharing a name share one entry and the later one wins.
		Map<String, BigDecimal> balanceMap=new HashMap<>();
		BigDecimal zeroAmount=BigDecimal.ZERO;
		int scale;
		for(PersonContainer objPerson:persons){
			BigDecimal amtPaid=BigDecimal.ZERO;
			BigDecimal amtSpent=BigDecimal.ZERO;
			BigDecimal amtReceived=BigDecimal.ZERO;
			if(objPerson.getAmountPaid().containsKey(currency)){
				amtPaid=new BigDecimal(objPerson.getAmountPaid().getString(currency));
			}
			if(objPerson.getAmountSpent().containsKey(currency)){
				amtSpent=new BigDecimal(objPerson.getAmountSpent().getString(currency));
			}
			if(objPerson.getAmountReceived().containsKey(currency)){
				amtReceived=new BigDecimal(objPerson.getAmountReceived().getString(currency));
			}

			// Scale is 4 when the first non-zero of paid, spent and received is below 1, else 2; a
			// person who paid 0.5 keeps four decimals.
			if(amtPaid.compareTo(BigDecimal.ZERO)!=0){
				if(amtPaid.compareTo(BigDecimal.ONE)==-1)
					scale=4;
				else
					scale=2;
			}
			else if(amtSpent.compareTo(BigDecimal.ZERO)!=0){
				if(amtSpent.compareTo(BigDecimal.ONE)==-1)
					scale=4;
				else
					scale=2;
			}
			else if(amtReceived.compareTo(BigDecimal.ZERO)!=0){
				if(amtReceived.compareTo(BigDecimal.ONE)==-1)
					scale=4;
				else
					scale=2;
			}
			else
				scale=2;

			// Received money counts against what was paid: paid 50, received 10 and spent 25 give
			// a balance of 15.
			if(amtReceived.compareTo(BigDecimal.ZERO)!=0){
				amtPaid=amtPaid.subtract(amtReceived).setScale(scale,RoundingMode.DOWN);
			}
			// RoundingMode.DOWN truncates toward zero, so the positive and negative totals can end
			// a few hundredths apart; the debt adjustment below closes that gap.
			BigDecimal balAmt=amtPaid.subtract(amtSpent).setScale(scale,RoundingMode.DOWN);

			balanceMap.put(objPerson.getName(),balAmt);
		}

		if(balanceMap.size()!=0){

			BigDecimal positiveBal=BigDecimal.ZERO;
			BigDecimal negativeBal=BigDecimal.ZERO;

			for(int i=0;i<persons.size();i++){
				BigDecimal balAmt=balanceMap.get(persons.get(i).getName());

				if(balAmt.abs().compareTo(BigDecimal.ONE)==-1)
					scale=4;
				else
					scale=2;

				// A zero balance falls into the else branch and adds nothing.
				if(balAmt.compareTo(BigDecimal.ZERO)==1){
					positiveBal=positiveBal.add(balAmt).setScale(scale,RoundingMode.DOWN);
				}
				else {
					negativeBal=negativeBal.add(balAmt.abs()).setScale(scale,RoundingMode.DOWN);
				}
			}

			//DEBT ADJUSTMENT
			if(positiveBal.compareTo(BigDecimal.ONE)==-1)
				scale=4;
			else
				scale=2;

			// Positive when creditors are owed more than debtors owe, negative in the reverse
			// case.
			BigDecimal difference=positiveBal.subtract(negativeBal).setScale(scale,RoundingMode.DOWN);

			if(difference.compareTo(BigDecimal.ZERO)!=0){
				BigDecimal zeropointone;
				// difference was just set to scale 2 or 4, so scale() picks a step of one
				// hundredth or one ten-thousandth.
				if(difference.scale()==2){
					zeropointone=new BigDecimal("0.01");
					scale=2;}
				else {
					zeropointone=new BigDecimal("0.0001");
					scale=4;
				}

				// Debts exceed credits, so one step is added to each balance in list order,
				// cycling, until the gap is used up. Example: balances -10.01, 5 and 5 give a
				// difference of -0.01, so the first person ends at -10.00.
				if(difference.compareTo(BigDecimal.ZERO)==-1){
					difference=difference.abs();
					while(difference.compareTo(BigDecimal.ZERO)!=0){
						for(int i=0;i<persons.size()&&difference.compareTo(BigDecimal.ZERO)!=0;i++){
							BigDecimal balAmt=balanceMap.get(persons.get(i).getName());
							balAmt=balAmt.add(zeropointone).setScale(scale,RoundingMode.DOWN);
							difference=difference.subtract(zeropointone).setScale(scale,RoundingMode.DOWN);

							//PUT UPDATED BALANCE BACK IN
							balanceMap.put(persons.get(i).getName(), balAmt);
						}
					}
				}
				else
				{
					// Credits exceed debts, so one step is taken off each balance in turn.
					// Example: balances 10.01, -5 and -5 give a difference of 0.01, so the first
					// person drops to 10.00.
					while(difference.compareTo(BigDecimal.ZERO)!=0){
						for(int i=0;i<persons.size()&&difference.compareTo(BigDecimal.ZERO)!=0;i++){
							BigDecimal balAmt=balanceMap.get(persons.get(i).getName());
							balAmt=balAmt.subtract(zeropointone).setScale(scale,RoundingMode.DOWN);
							difference=difference.subtract(zeropointone).setScale(scale,RoundingMode.DOWN);

							//PUT UPDATED BALANCE BACK IN
							balanceMap.put(persons.get(i).getName(), balAmt);
						}
					}
				}
			}

			// Starting both at zero means only negative balances can become smallest and only
			// positive ones largest.
			BigDecimal largest=BigDecimal.ZERO;
			BigDecimal smallest=BigDecimal.ZERO;
			String largestName=null;
			String smallestName=null;

			SplitContainer split=null;

			boolean goAhead=true;

			// goAhead ends false only when all balances are zero.
			for(int i=0;i<persons.size();i++){
				BigDecimal balAmt=balanceMap.get(persons.get(i).getName());
				if(balAmt.compareTo(BigDecimal.ZERO)!=0){
					goAhead=true;
					break;
				}
				else
					goAhead=false;
			}

			// Each pass sets at least one balance to zero. The loop ends when every balance is
			// zero, or when what truncation left has no balance of the other sign to pair with.
			while(goAhead){

				// Finds the most negative and most positive balance; on a tie the earlier person
				// is kept. Example: A +30, B -20, C -10 first give B pays A 20, leaving A at 10,
				// then C pays A 10.
				for(int i=0;i<persons.size();i++){
					BigDecimal balAmt=balanceMap.get(persons.get(i).getName());
					if(smallest.compareTo(balAmt)==1){
						smallest=balAmt;
						smallestName=persons.get(i).getName();
					}
					if(largest.compareTo(balAmt)==-1){
						largest=balAmt;
						largestName=persons.get(i).getName();
					}
				}
				// No debtor or no creditor is left, so what remains cannot be paired.
				if(smallestName==null||largestName==null)
					break;
				//updateBalance
				if(smallest.abs().compareTo(largest.abs())==0){
					//balance of both are reset and a split container added
					balanceMap.put(largestName, BigDecimal.ZERO);
					balanceMap.put(smallestName, BigDecimal.ZERO);

					split=new SplitContainer();
					split.setCurrency(currency);
					split.setWhoOwes(smallestName);
					split.setToWhom(largestName);
					split.setAmount(smallest.abs());
				}
				else if(smallest.abs().compareTo(largest.abs())==-1){
					//replace largest with updated value, reset smallest and add split container
					BigDecimal balAmt=balanceMap.get(largestName);
					// The creditor keeps the remainder, truncated to the scale last chosen above.
					balAmt=balAmt.subtract(smallest.abs()).setScale(scale,RoundingMode.DOWN);
					balanceMap.put(largestName, balAmt);
					balanceMap.put(smallestName, BigDecimal.ZERO);
					split=new SplitContainer();
					split.setCurrency(currency);
					split.setWhoOwes(smallestName);
					split.setToWhom(largestName);
					split.setAmount(smallest.abs());
				}
				else if(smallest.abs().compareTo(largest.abs())==1){
					//reset largest and add smallest balance to balance.
					BigDecimal balAmt=balanceMap.get(smallestName);
					// The debtor's balance moves toward zero by the creditor's full amount and
					// stays negative for a later pass.
					balAmt=balAmt.add(largest.abs()).setScale(scale,RoundingMode.DOWN);
					balanceMap.put(largestName, BigDecimal.ZERO);
					balanceMap.put(smallestName, balAmt);
					split=new SplitContainer();
					split.setCurrency(currency);
					split.setWhoOwes(smallestName);
					split.setToWhom(largestName);
					split.setAmount(largest.abs());
				}
				if(split!=null)
					splits.add(split);

				//reset largest smallest and their corresponding names
				smallest=BigDecimal.ZERO;
				largest=BigDecimal.ZERO;
				smallestName=null;
				largestName=null;

				for(int i=0;i<persons.size();i++){
					BigDecimal balAmt=balanceMap.get(persons.get(i).getName());
					if(balAmt.compareTo(BigDecimal.ZERO)!=0){
						goAhead=true;
						break;
					}
					else
						goAhead=false;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.triphomemenu, menu);

		return true;
	}
	/**
	 * addexp opens ExpenseSettlementActivity; emailed needs premium mode and then storage
	 * permission before EmailActivity starts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result=false;

		switch (id) {
		case R.id.addexp:

			Intent addExpense = new Intent(TripHome.this, ExpenseSettlementActivity.class);
			addExpense.putExtra("currentTrip", trip);
			addExpense.putExtra("CurrencyRates", currencyRates);
			startActivity(addExpense);
			// This activity is finished, so leaving the expense screen does not return to it.
			finish();
			return true;

		case R.id.emailed:

			if(isPremium){
				// Without the permission nothing opens now; onRequestPermissionsResult starts
				// EmailActivity once it is granted.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.

						Snackbar.make(sbLayout, "Write to external storage permission is required to store photos and trip reports", Snackbar.LENGTH_INDEFINITE)
								.setAction(R.string.ok, new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										ActivityCompat.requestPermissions(TripHome.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												REQUES_STORAGE);
									}
								}).show();

					} else {

						// No explanation needed, we can request the permission.

						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUES_STORAGE);

						// REQUES_STORAGE is an
						// app-defined int constant. The callback method gets the
						// result of the request.
					}
				}
				else {
					Intent email = new Intent(TripHome.this, EmailActivity.class);
					startActivity(email);
				}
			}
			else{
				showPremiumDialog();
			}

			break;
		}
		// emailed and any unmatched item also reach the superclass handler, whose result is
		// returned.
		result=super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Only a grant of the first permission opens EmailActivity; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUES_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Intent email = new Intent(TripHome.this, EmailActivity.class);
					startActivity(email);

				}
				break;
			}
		}
	}

	/**
	 * For one target currency, writes a "Converted to " plus target entry into each expense's
	 * total bundle, each settlement's amount bundle and each person's paid, spent and received
	 * bundles. Rates come from currencyRatesMap under "FROM_TO" or from getConversionRate, which
	 * caches them there, so the map has to be set first, as getData does in premium mode.
	 */
	public static void getConvertedRates(String toCurrency)
	{
		BigDecimal one=BigDecimal.ONE;
		int scale;
		//UPDATE EXPENSE CALCULATION
		if(expenses!=null&&expenses.size()!=0){
			for(int i = 0; i < expenses.size(); i++){

				ExpenseBean bean=expenses.get(i);
				// Amounts already in the target currency are copied unconverted.
				if(expenses.get(i).getCurrency().equals(toCurrency))
				{
					BigDecimal totalAmt=new BigDecimal(expenses.get(i).getTotalSpent().getString(toCurrency));
					expenses.get(i).getTotalSpent().putString("Converted to "+toCurrency, totalAmt.toString());
				}
				else{
					String fromCurrency=expenses.get(i).getCurrency();
					String dictionaryKey=fromCurrency+"_"+toCurrency;
					BigDecimal rate;
					if(currencyRatesMap.containsKey(dictionaryKey)){
						rate=currencyRatesMap.get(dictionaryKey);
					}
					else{
						rate=getConversionRate(fromCurrency, toCurrency);
					}

					BigDecimal totalAmt=new BigDecimal(expenses.get(i).getTotalSpent().getString(expenses.get(i).getCurrency()));
					// Two roundings apply: mc keeps 5 significant digits, then setScale keeps 2 or
					// 4 decimals. Example: 12.345 at rate 1.1 is 13.5795, mc gives 13.579 because
					// HALF_DOWN drops an exact half, and setScale(2) gives 13.58.
					totalAmt=totalAmt.multiply(rate,mc);
					// Amounts below 1 keep four decimals, so 0.0042 stays 0.0042 rather than
					// becoming 0.00.
					if(totalAmt.compareTo(BigDecimal.ZERO)!=0){
						if(totalAmt.compareTo(BigDecimal.ONE)==-1)
							scale=4;
						else
							scale=2;
					}
					else{
						scale=2;
					}

					totalAmt=totalAmt.setScale(scale,roundingMode);
					expenses.get(i).getTotalSpent().putString("Converted to "+toCurrency, totalAmt.toString());
				}
			}
		}

		//UPDATE SETTLEMENT
		if(settlements!=null&&settlements.size()!=0){
			for(int i=0;i<settlements.size();i++){
				// Same conversion as for expenses, applied to each settlement's amount bundle.
				if(settlements.get(i).getCurrency().equals(toCurrency))
				{
					BigDecimal totalAmt=new BigDecimal(settlements.get(i).getAmount().getString(toCurrency));
					settlements.get(i).getAmount().putString("Converted to "+toCurrency, totalAmt.toString());
				}
				else{
					String fromCurrency=settlements.get(i).getCurrency();
					String dictionaryKey=fromCurrency+"_"+toCurrency;
					BigDecimal rate;
					if(currencyRatesMap.containsKey(dictionaryKey)){
						rate=currencyRatesMap.get(dictionaryKey);
					}
					else{
						rate=getConversionRate(fromCurrency, toCurrency);
					}

					BigDecimal totalAmt=new BigDecimal(settlements.get(i).getAmount().getString(settlements.get(i).getCurrency()));
					totalAmt=totalAmt.multiply(rate,mc);
					if(totalAmt.compareTo(BigDecimal.ZERO)!=0){
						if(totalAmt.compareTo(BigDecimal.ONE)==-1)
							scale=4;
						else
							scale=2;
					}
					else{
						scale=2;
					}

					totalAmt=totalAmt.setScale(scale,roundingMode);
					settlements.get(i).getAmount().putString("Converted to "+toCurrency, totalAmt.toString());
				}
			}
		}

		//UPDATE INDIVIDUALS CALCULATION
		if(persons!=null&&persons.size()!=0){
			BigDecimal totalAmtPaid=BigDecimal.ZERO,totalAmtSpent=BigDecimal.ZERO,totalAmtReceived=BigDecimal.ZERO;

			for(int i=0;i<persons.size();i++){
				BigDecimal amtPaid = BigDecimal.ZERO;
				BigDecimal amtSpent = BigDecimal.ZERO;
				BigDecimal amtReceived = BigDecimal.ZERO;
				// Totals restart for each person and add up that person's amounts over every used
				// currency after conversion.
				totalAmtPaid=BigDecimal.ZERO;
				totalAmtSpent=BigDecimal.ZERO;
				totalAmtReceived=BigDecimal.ZERO;
				PersonContainer objPerson=persons.get(i);

				if(currencies_used!=null){
					for(int j=0;j<currencies_used.length;j++){

						String fromCurrency=currencies_used[j];
						String bundleKey="Converted to "+toCurrency;

						amtPaid=BigDecimal.ZERO;
						amtSpent=BigDecimal.ZERO;
						amtReceived=BigDecimal.ZERO;

						if(objPerson.getAmountPaid().containsKey(fromCurrency)){
							amtPaid=new BigDecimal(objPerson.getAmountPaid().getString(fromCurrency));
						}
						if(objPerson.getAmountSpent().containsKey(fromCurrency)){
							amtSpent=new BigDecimal(objPerson.getAmountSpent().getString(fromCurrency));
						}
						if(objPerson.getAmountReceived().containsKey(fromCurrency)){
							amtReceived=new BigDecimal(objPerson.getAmountReceived().getString(fromCurrency));
						}

						// The target's own amounts are added unconverted.
						if(fromCurrency.equals(toCurrency)){
							totalAmtPaid=totalAmtPaid.add(amtPaid);
							totalAmtSpent=totalAmtSpent.add(amtSpent);
							totalAmtReceived=totalAmtReceived.add(amtReceived);
						}
						else{

							String dictionaryKey=fromCurrency+"_"+toCurrency;
							BigDecimal rate;
							if(currencyRatesMap.containsKey(dictionaryKey)){
								rate=currencyRatesMap.get(dictionaryKey);
							}
							else
							{
								rate=getConversionRate(fromCurrency, toCurrency);
							}

							amtPaid=amtPaid.multiply(rate,mc);

							if(amtPaid.compareTo(BigDecimal.ZERO)!=0){
								if(amtPaid.compareTo(BigDecimal.ONE)==-1)
									scale=4;
								else
									scale=2;
							}
							else{
								scale=2;
							}

							amtPaid=amtPaid.setScale(scale,roundingMode);

							amtSpent=amtSpent.multiply(rate,mc);

							if(amtSpent.compareTo(BigDecimal.ZERO)!=0){
								if(amtSpent.compareTo(BigDecimal.ONE)==-1)
									scale=4;
								else
									scale=2;
							}
							else{
								scale=2;
							}

							amtSpent=amtSpent.setScale(scale,roundingMode);

							// Received is converted only when the person has a received entry in
							// this currency; without one it adds nothing.
							if(objPerson.getAmountReceived().containsKey(fromCurrency)){
								amtReceived=amtReceived.multiply(rate,mc);

								if(amtReceived.compareTo(BigDecimal.ZERO)!=0){
									if(amtReceived.compareTo(BigDecimal.ONE)==-1)
										scale=4;
									else
										scale=2;
								}
								else{
									scale=2;
								}

								amtReceived=amtReceived.setScale(scale,roundingMode);

								totalAmtReceived=totalAmtReceived.add(amtReceived);
							}
							totalAmtPaid=totalAmtPaid.add(amtPaid);
							totalAmtSpent=totalAmtSpent.add(amtSpent);
						}
						// Written after each currency with the running total, so the value left
						// after the last currency is the full total. Example: paid 10 in the
						// target and 20 in another currency at rate 0.5 ends as 20.00.
						objPerson.getAmountPaid().putString(bundleKey, totalAmtPaid.toString());
						objPerson.getAmountSpent().putString(bundleKey, totalAmtSpent.toString());
						objPerson.getAmountReceived().putString(bundleKey, totalAmtReceived.toString());

					}
				}
			}
		}
	}

	/**
	 * Yes sets premiumCalled before opening PurchaseActivity, which makes onStart reload on return
	 * once the app type reads premium; No only dismisses.
	 */
	public void showPremiumDialog(){
		AlertDialog premiumDialog=new AlertDialog.Builder(this).create();
		premiumDialog.setTitle("Premium Version");
		premiumDialog.setMessage("This feature is only available in premium version. Upgrade to premium version?");
		final Context home=this;

		premiumDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

				premiumCalled=true;

				Intent intent=new Intent(home, PurchaseActivity.class);
				// The extra carries the resource id R.string.TripHome, an int, not the string
				// text.
				intent.putExtra(getString(R.string.calling_key), R.string.TripHome);
				startActivity(intent);
			}
		});

		premiumDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.nothanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		premiumDialog.show();
	}

	/**
	 * A stored rate is keyed by one currency alone and converts that currency into the trip
	 * currency. Converting to the trip currency uses the stored rate. Converting from the trip
	 * currency uses its inverse. Any other pair uses the ratio of the two stored rates. A missing
	 * rate counts as 1. The result is cached under "FROM_TO". Example with EUR=1.1 and GBP=1.25:
	 * EUR to GBP = 1.1/1.25 = 0.8800, and trip currency to EUR = 1/1.1 = 0.9091.
	 */
	public static BigDecimal getConversionRate(String fromCurrency,String toCurrency){
		String dictionaryKey;
		BigDecimal rate;

		if(toCurrency.equals(tripCurrency)){
			dictionaryKey=fromCurrency;
			// The stored rate already converts into the trip currency, so it is used as is.
			rate=currencyRatesMap.containsKey(dictionaryKey)?currencyRatesMap.get(dictionaryKey):BigDecimal.ONE;
		}
		else if(fromCurrency.equals(tripCurrency)){
			dictionaryKey=toCurrency+"_"+fromCurrency;

			BigDecimal tempRate;

			if(currencyRatesMap!=null&&currencyRatesMap.containsKey(toCurrency)){
				tempRate=currencyRatesMap.get(toCurrency);
			}
			else{
				tempRate=BigDecimal.ONE;
			}
			// The inverse is rounded to 4 decimals, so a stored 1.25 gives 0.8000. A stored rate
			// of zero makes divide throw ArithmeticException.
			rate=BigDecimal.ONE.divide(tempRate,mc).setScale(4,RoundingMode.HALF_DOWN);
		}
		else{
			dictionaryKey=fromCurrency+"_"+toCurrency;
			BigDecimal one=BigDecimal.ONE;
			BigDecimal rate1,rate2;

			if(currencyRatesMap!=null&&currencyRatesMap.containsKey(fromCurrency)){
				rate1=currencyRatesMap.get(fromCurrency);
			}
			else {
				rate1=BigDecimal.ONE;
			}
			if(currencyRatesMap!=null&&currencyRatesMap.containsKey(toCurrency)){
				rate2=currencyRatesMap.get(toCurrency);
			}
			else {
				rate2=BigDecimal.ONE;
			}
			// Both stored rates convert into the trip currency, so their ratio converts one into
			// the other.
			rate=rate1.divide(rate2,mc).setScale(4,RoundingMode.HALF_DOWN);
			BigDecimal one2=BigDecimal.ONE;
		}
		// Rebuilt so the cache key is always "FROM_TO", the key getConvertedRates looks up.
		dictionaryKey=fromCurrency+"_"+toCurrency;
		// A zero rate of any scale, such as 0.0000, is replaced by plain zero with scale 0.
		if(rate.compareTo(BigDecimal.ZERO)==0){
			rate=BigDecimal.ZERO;
		}
		// Cached, so later lookups of this pair skip the arithmetic until getData builds a new
		// map.
		currencyRatesMap.put(dictionaryKey, rate);
		return rate;
	}

	/**
	 * Same worker-thread reload as onStart, started without any premium check; the reload flags
	 * are set even when getData fails.
	 */
	@Override
	public void refreshData() {

		Thread t= new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getData();
				} catch (Exception e) {
					e.printStackTrace();
					Util.writeErrorLog(e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(TripHome.this, "Error:Cannot retrieve Trip Data", Toast.LENGTH_LONG).show();
						}
					});
				}
				ExpenseDetails.expenseReload=true;
				IndividualDetails.indReload=true;
				SplitDetails.splitReload=true;
				SettlementDetails.settlementReload=true;
			}
		});
		t.start();
	}

	@Override
	public void getCurrentRate(String fromCurrency, String toCurrency,
							   CurrencyDetails obj) {
		// Kept for passRate and onTaskCancelled, which both write to it.
		this.objCD=obj;
		ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if(cm.getActiveNetworkInfo()==null||!cm.getActiveNetworkInfo().isConnected()){
			Toast.makeText(this, "No Internet", Toast.LENGTH_LONG).show();
			// currencyPos -1 is the value written on every failure path here, in passRate and in
			// onTaskCancelled.
			objCD.currencyPos=-1;
		}
		else{
			async=new GetCurrencyRates(this);
			String [] str=new String[2]; 
			str[0]=fromCurrency;
			str[1]=toCurrency;

			async.execute(str);

			// The Handler posts to the thread that calls this method; after 30000 ms a task still
			// RUNNING is cancelled with interruption.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(async.getStatus()== AsyncTask.Status.RUNNING)
						async.cancel(true);
				}
			}, 30000);
		}
	}

	/**
	 * Treats null or the exact string "1" as a failed fetch, while "1.0" would pass. Other rates
	 * are parsed to 4 significant digits, so "0.912345" becomes 0.9123, and only a non-zero rate
	 * reaches updateRates.
	 */
	@Override
	public void passRate(String fromCurr, String toCurr, String rate) {
		Log.e("Rates", String.valueOf(rate));
		if(rate==null||"1".equals(rate)){
			Toast.makeText(this, "Error retrieveing rates", Toast.LENGTH_LONG).show();
			objCD.currencyPos=-1;
		}
		else{
			BigDecimal conversion_rate= new BigDecimal(rate, new MathContext(4, RoundingMode.HALF_EVEN));
			if(conversion_rate.compareTo(BigDecimal.ZERO)!=0)
				objCD.updateRates(conversion_rate);
		}
	}

	@Override
	public void onTaskCancelled(String toCurr, String fromCurr) {
		Toast.makeText(this, "Network Timeout", Toast.LENGTH_LONG).show();
		objCD.currencyPos=-1;
	}

	/**
	 * Hands out the five fragment instances made in onCreate rather than new ones per call; a
	 * position outside 0 to 4 returns null.
	 */
	public class SamplePagerAdapter extends FragmentStatePagerAdapter{

		public SamplePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			return pageTitles[position];
		}

		/**
		 * Icon for a tab position, taken from tabIcons in the same order as pageTitles.
		 */
		public int getDrawable(int postion)
		{
			return tabIcons[postion];
		}

		@Override
		public Fragment getItem(int position) {
			switch(position){
				case 0:
					return expDetails;
				case 1:
					return indDetails;
				case 2:
					return splitDetails;
				case 3:
					return settlementDetails;
				case 4:
					return currencyDetails;
			}
			return null;
		}
		@Override
		public int getCount() {
			return pageTitles.length;
		};
	}

}
