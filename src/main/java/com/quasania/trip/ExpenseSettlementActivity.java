/*
 * Records a trip expense, or a settlement between two trip members, and can also edit one passed
 * in the intent. Trip members are loaded from Database once and shown twice, in a payer strip and
 * a splitter strip, and each thumbnail is tagged with its index in persons. Ticks live both in
 * each view's selected flag and in the selected and manuallyModified index lists. setIndAmountFor
 * spreads the entered total over ticked members whose share was not typed, and getSplits reads the
 * shares back on save and rejects totals that don't match. After a save in a currency with no
 * known rate, a rate is fetched or typed by hand before TripHome is started and this screen
 * finishes.
 */
package com.quasania.trip;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class ExpenseSettlementActivity extends AppCompatActivity implements
        GetCurrencyRates.OnRateRecieved {

    /**
     * payer (0) and splitter (1) are the type codes passed to the strip methods below. mode holds
     * expenseMode (0) or settlementMode (1). fromTag and toTag hold the persons indices picked in
     * settlement mode, where -1 means nobody is picked, and addSettlement refuses to save while
     * either is -1.
     */
    private int payer=0,splitter=1,mode=0,expenseMode=0,settlementMode=1,fromTag=-1,toTag=-1;
    /**
     * entryMode starts as newEntry and becomes editEntry in onCreate when the intent carries an
     * expense or settlement to edit; addPersonsToLL, addExpense and addSettlement branch on it.
     */
    public int entryMode=0,newEntry=0,editEntry=1;
	/**
	 * The handle is opened right before each group of reads or writes and closed right after, and
	 * is never held open between user actions.
	 */
	private Database db;

	private Context context;

	private LinearLayout payerLayout,splitterLayout;
	private EditText totalAmountET, descriptionET;
	/**
	 * The order of this list fixes the tag of every thumbnail in both strips and the order of the
	 * payer and splitter arrays that addExpense writes per person, so it must not be reordered
	 * after the strips are built.
	 */
	private ArrayList<PersonContainer> persons;
	/**
	 * DOWN truncates every share and running sum to the working scale; setIndAmountFor hands out
	 * the truncated remainder one unit at a time.
	 */
	private RoundingMode roundingMode;
	private HorizontalScrollView shortCutLayout;
	private AutoCompleteTextView currencyList;
	/**
	 * Source currencies for which the caller already holds a rate; it stays null when the intent
	 * has no "CurrencyRates" extra, and a save in any currency not listed here triggers a rate
	 * lookup.
	 */
	private ArrayList<String> currencies;
	/**
	 * selected lists hold the tags of ticked persons per strip; manuallyModified lists hold the
	 * tags whose share was typed by hand. setIndAmountFor divides the rest among selected minus
	 * manual, so a tag should only appear in a manual list while it is also selected.
	 */
	private ArrayList<Integer> manuallyModifiedPayers, selectedPayers,
			manuallyModifiedSplitters, selectedSplitters;
	/**
	 * Maps between the display names offered in the currency dropdown and the abbreviations
	 * written to the database; an entry typed into the box that is not a key of currencyToAbv is
	 * rejected on save.
	 */
	private Map<String, String> currencyToAbv, abvToCurrency;
	private String tripCurrency;
	private CheckBox selectAllCB;
    private  Button addButton;
    private  TextView titleTV, splitTV, paidTV;


	public TripContainer trip;
	private int tripid;

    /**
     * Kept as a field so the delayed Runnable in getConversionRates can check whether this task is
     * still running.
     */
    private GetCurrencyRates async;

    /**
     * Static so the static DatePickerFragment can write the picked date into it without a
     * reference to the activity.
     */
    private static EditText dateText;
    private RadioGroup radioGroup;

    // Tables
    private static final String expenseSplitTable = "ExpenseSplit";
    private static final String expenseTable = "Expenses";
    private static final String settlememtTable = "Settlements";
    /**
     * Table that receives a trip's conversion-rate rows, whether fetched in passRate or typed in
     * the manual rate dialog.
     */
    private static final String currencyTable = "CurrencyRates";

    // Keys expense Table
    private static final String ExpenseID = "expenseid";
    private static final String TripID = "tripid";
    private static final String ExpDate = "date";
    private static final String ExpDesc = "description";
    private static final String ExpCurrency = "currency";
    private static final String ExpAmount = "amount";

    // Keys SettlementTable
    private static final String From = "fromperson";
    private static final String To = "toperson";

    // Key CurrencyTable
    private static final String keyRate = "rate";
    private static final String keyFrom = "fromcurrency";
    private static final String keyTo = "tocurrency";

    private static final String SplitType = "type";
    private static final String newPersonName = "name";

    // Preference File Name
    public static final String Preference_file = "AppPref_TS";
	
	/**
	 * isPremium decides whether the currency dropdown reacts to touch; it is true for the premium
	 * app type and throughout the demo period copied from MainActivity.
	 */
	private boolean isPremium = false,demoPeriod=false;

    /**
     * These are non-null only when the intent carries "expTBE" or "settTBE", and edit mode reads
     * them for ids, stored amounts and status.
     */
    public  ExpenseBean expTBE = null;
    public   SettlementBin settlementTBE = null;
	
	

	/**
	 * Text the currency box held when it gained focus, put back if the user leaves it empty.
	 */
	private String beforeEdit = null;




    /**
     * Builds the screen in a fixed order: trip and rates from the intent, widgets and listeners,
     * persons from the database, edit-mode field values, then the two strips, then settlement
     * ticks. The four index lists must exist before addPersonsToLL runs because it appends to
     * them, and the edit-settlement ticks must come after the strips exist because
     * prepareForSettlement walks their children.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expensesettlement);
		context = this;
		// The intent must carry "currentTrip"; the next line reads its id and currency without a
		// null check.
		trip = getIntent().getParcelableExtra("currentTrip");
		tripid=trip.getTripID();
        tripCurrency = trip.getCurrency();
		demoPeriod=MainActivity.demoPeriod;

        ArrayList<CurrencyContainer> rates = getIntent().getParcelableArrayListExtra("CurrencyRates");

		// Get the currencies for which rate is available
        if(rates==null)
            currencies = null;
        else {
            // Only the source currency of each rate is kept, because after a save the lookup asks
            // whether the entry currency already has a rate into the trip currency.
            currencies = new ArrayList<String>();
            for(CurrencyContainer objRates: rates) {
                currencies.add(objRates.getfromCurr());
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleTV=(TextView) findViewById(R.id.toolbar_title);
        titleTV.setText("Add Expense");

        toolbar.setNavigationIcon(R.drawable.back);

        // Leaves the same way as the back button: TripHome is started with the trip under
        // "TripTBD" and this activity finishes.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TripHome.class);
                intent.putExtra("TripTBD", trip);
                startActivity(intent);
                finish();
            }
        });

        // Gives the default date zero-padded as day/month/year; Locale.US keeps the digits ASCII
        // whatever the device language.
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        totalAmountET = (EditText) findViewById(R.id.amountText);
        dateText = (EditText) findViewById(R.id.dateText);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        descriptionET = (EditText) findViewById(R.id.description);
        shortCutLayout = (HorizontalScrollView) findViewById(R.id.shortcutLL);
        splitTV = (TextView) findViewById(R.id.splitTV);
        paidTV = (TextView) findViewById(R.id.payerTV);
        selectAllCB = (CheckBox) findViewById(R.id.selectallcb);
        addButton = (Button) findViewById(R.id.addexpense);

        // The six shortcut buttons share one listener, which tells them apart by view id.
        ImageButton foodButton = (ImageButton) findViewById(R.id.food);
        foodButton.setOnClickListener(shortCutListener);
        ImageButton travelButton = (ImageButton) findViewById(R.id.travel);
        travelButton.setOnClickListener(shortCutListener);
        ImageButton accomButton = (ImageButton) findViewById(R.id.accomodation);
        accomButton.setOnClickListener(shortCutListener);
        ImageButton entertButton = (ImageButton) findViewById(R.id.entertainment);
        entertButton.setOnClickListener(shortCutListener);
        ImageButton lesiureButton = (ImageButton) findViewById(R.id.Leisure);
        lesiureButton.setOnClickListener(shortCutListener);
        ImageButton miscButton = (ImageButton) findViewById(R.id.miscallaneous);
        miscButton.setOnClickListener(shortCutListener);

        // The app type comes from the "AppPref_TS" preferences, and onStart repeats this check so
        // a purchase made in between takes effect on return.
        SharedPreferences settings = getSharedPreferences(Preference_file, 0);
        String App_Type = settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref));
        if(App_Type.equals(getString(R.string.premium_version)) || demoPeriod)
            isPremium=true;
        else
            isPremium=false;

        // Switch between expense and settlement mode
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            // Mode switch for a new entry only, since the radio group is hidden when editing.
            // Choosing expense resets both strips with addTicks, so the first person pays and
            // everyone splits and all typed shares are dropped. Choosing settlement ticks person 0
            // as payer and person 1 as receiver and sets fromTag and toTag to match. With one
            // person, prepareForSettlement finds no child at index 1 and ticks no receiver.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio0) {
                    mode = expenseMode;
                    descriptionET.setVisibility(View.VISIBLE);
                    shortCutLayout.setVisibility(View.VISIBLE);
                    selectAllCB.setVisibility(View.VISIBLE);
                    splitTV.setText(getString(R.string.split));
                    paidTV.setText(getString(R.string.payer));
                    addTicks(payer);
                    addTicks(splitter);
                    titleTV.setText("Add Expense");

                }
                else {
                    mode = settlementMode;
                    totalAmountET.requestFocus();
                    descriptionET.setVisibility(View.GONE);
                    shortCutLayout.setVisibility(View.GONE);
                    selectAllCB.setVisibility(View.GONE);
                    splitTV.setText(getString(R.string.PaidTo));
                    paidTV.setText(getString(R.string.PaidBy));
                    prepareForSettlement(payer,0);
                    prepareForSettlement(splitter,1);
                    fromTag=0;
                    // A trip of one person has nobody to pay.
                    toTag=persons.size()>1?1:-1;
                    titleTV.setText("Add Settlement");
                }
            }
        });

        // Checking ticks every splitter and re-spreads the total over them; unchecking clears
        // every tick and sets every share to "0", so a save would then fail the split check until
        // someone is ticked again.
        selectAllCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    addTicks(splitter);
                else
                    removeTicks(splitter);
            }
        });

        // Set today's date as the default Date
        dateText.setText(sdf.format(Calendar.getInstance().getTime()));
        // A tap opens the picker fragment, which writes its choice straight into dateText.
        dateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

        // The total is re-split when the user presses next or done and again when the field loses
        // focus, because the editor listener consumes the action and focus may not move.
        totalAmountET.setOnEditorActionListener(totalETListener);
        totalAmountET.setOnFocusChangeListener(totalETFocusListener);

        // Initialize the addButton and the database.
        roundingMode = RoundingMode.DOWN;

        addButton.setOnClickListener(buttonListener);
        // The connection is opened only for the persons query and closed at once.
        db = new Database(this);
        db.open();

        // Loads the trip's members whose status is not "2". With a trip id of 0 persons stays
        // null, and the add button is disabled further down.
        if (tripid != 0)
            persons = db.getPersons("tripid=? and status!=?",
                    new String[] { String.valueOf(tripid), "2" });
        db.close();

        // Get the layout for adding the payers.
        currencyList = (AutoCompleteTextView) findViewById(R.id.currencyact);
        payerLayout = (LinearLayout) findViewById(R.id.payerLL);
        splitterLayout = (LinearLayout) findViewById(R.id.splitLL);

        // The dropdown offers display names from Util.currencies; the chosen text is turned back
        // into an abbreviation through currencyToAbv when saving.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item,
                Util.currencies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencyList.setAdapter(adapter);

        currencyToAbv = Util.getABV();
        abvToCurrency = Util.getABVInverse();

        // On focus the box is emptied so the user can type a fresh filter, with the old text saved
        // in beforeEdit; on losing focus an empty box gets that text back, so the field never ends
        // blank just from being tapped.
        currencyList.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AutoCompleteTextView atv = (AutoCompleteTextView) view;
                if (hasFocus) {
                    beforeEdit = atv.getText().toString();
                    atv.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    String text = atv.getText().toString();
                    if ((text == null || text.length() == 0)
                            && (beforeEdit != null && beforeEdit.length() != 0))
                        atv.setText(beforeEdit);
                }
            }

        });

        currencyList.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // Next and done hide the keyboard and restore the earlier currency if the box was
                // left empty. The listener returns true for every action, so the default editor
                // behaviour never runs for this box.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    String text = v.getText().toString();
                    if ((text == null || text.length() == 0)
                            && (beforeEdit != null && beforeEdit.length() != 0))
                        v.setText(beforeEdit);
                }
                return true;
            }
        });

        // Touch is routed through the premium gate before the box can take focus.
        currencyList.setOnTouchListener(spinnerTouchListener);

        // A new entry starts in the trip's own currency, shown by its display name.
        currencyList.setText(abvToCurrency.get(tripCurrency));

        // Edit expense: the radio group is hidden so the mode can't change, and the total is read
        // from the stored amounts keyed by the expense's currency code. Per-person shares are
        // filled later by addPersonsToLL from the paid and spent amounts.
        if(getIntent().hasExtra("expTBE")) {
            mode = expenseMode;
            radioGroup.setVisibility(View.GONE);
            expTBE = getIntent().getParcelableExtra("expTBE");
            entryMode=editEntry;
            descriptionET.setText(expTBE.getPlace());
            dateText.setText(expTBE.getDate());
            currencyList.setText(abvToCurrency.get(expTBE.getCurrency()));
            totalAmountET.setText(expTBE.getTotalSpent().getString(expTBE.getCurrency()));
            addButton.setText("Save");
            titleTV.setText("Edit Expense");
        }

        // Edit settlement sets the settlement widgets directly because the radio listener that
        // normally does this never fires here. The person ticks are applied at the end of
        // onCreate, once the strips exist.
        if(getIntent().hasExtra("settTBE")) {
            mode =  settlementMode;
            entryMode=editEntry;
            radioGroup.setVisibility(View.GONE);
            settlementTBE = getIntent().getParcelableExtra("settTBE");
            descriptionET.setVisibility(View.GONE);
            shortCutLayout.setVisibility(View.GONE);
            selectAllCB.setVisibility(View.GONE);
            splitTV.setText(getString(R.string.PaidTo));
            paidTV.setText(getString(R.string.PaidBy));
            dateText.setText(settlementTBE.getDate());
            currencyList.setText(abvToCurrency.get(settlementTBE.getCurrency()));
            totalAmountET.setText(settlementTBE.getAmount().getString(settlementTBE.getCurrency()));
            addButton.setText("Save");
            titleTV.setText("Edit Settlement");
            totalAmountET.requestFocus();
        }

        // Fresh lists before the strips are filled; addPersonsToLL appends the tags it ticks to
        // the selected lists.
        manuallyModifiedPayers = new ArrayList<Integer>();
        manuallyModifiedSplitters = new ArrayList<Integer>();
        selectedPayers = new ArrayList<Integer>();
        selectedSplitters = new ArrayList<Integer>();

        // Add the persons to the layout
        if(persons==null ||persons.size()==0){
            Toast.makeText(context, "Please add persons to the trip",
                    Toast.LENGTH_LONG).show();
            addButton.setEnabled(false);

        }
        else{
        // Both strips come from the same method and differ only in the type code, which picks
        // their listeners and default ticks.
        addPersonsToLL(payerLayout,payer);
            addPersonsToLL(splitterLayout,splitter);

        }

        // Maps the stored payer and receiver names back to persons indices. A name with no match
        // leaves its tag at -1, so prepareForSettlement ticks nobody in that strip and
        // addSettlement asks for a selection.
        if (entryMode == editEntry && mode == settlementMode) {
            String fromPerson =  settlementTBE.getFromPerson();
            String toPerson =  settlementTBE.getToPerson();
            for(int i=0;i<persons.size();i++) {
                if (persons.get(i).getName().equals(fromPerson))
                    fromTag = i;
                if (persons.get(i).getName().equals(toPerson))
                    toTag = i;
            }
            prepareForSettlement(payer, fromTag);
            prepareForSettlement(splitter, toTag);
        }

	}

    /**
     * Re-reads the premium flag each time the screen becomes visible, for example after returning
     * from PurchaseActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences settings = getSharedPreferences(Preference_file, 0);
        String App_Type = settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref));
        if(App_Type.equals(getString(R.string.premium_version)) || demoPeriod)
            isPremium=true;
        else
            isPremium=false;
    }

    // Go to TripHome on back button
    @Override
    public void onBackPressed() {
        // Returns to TripHome with the trip instead of relying on the back stack, then finishes
        // this screen.
        Intent intent = new Intent(this, TripHome.class);
        intent.putExtra("TripTBD", trip);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Add the persons to the LL as a list.
     */
	public void addPersonsToLL(LinearLayout ll,int type) {

		// Rebuilds a strip with one thumbnail per person, tagged with its persons index on both
		// the tap target and the amount field. A new entry ticks only index 0 in the payer strip
		// and everyone in the splitter strip. Editing an expense ticks whoever has a stored amount
		// other than "0" and fills it in. A settlement edit ticks nobody here, because the end of
		// onCreate sets its ticks.
		ll.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle amtBundle =null;

        // amtBundle maps person names to stored amounts, either paid or spent depending on the
        // strip, and is filled only for expense edits.
        if (entryMode == editEntry && mode == expenseMode) {
            if(type==payer)
                amtBundle=expTBE.getAmountPaid();
            if(type==splitter)
                amtBundle=expTBE.getAmountSpent();
        }

        for (int i = 0; i < persons.size(); i++) {

			PersonContainer objPerson = persons.get(i);
			View personView;
            personView = inflater.inflate(R.layout.personthumbnail, null);
            TextView nameTV = (TextView) personView.findViewById(R.id.nameLabel);
            RelativeLayout nonImageView = (RelativeLayout) personView.findViewById(R.id.personView);
            RelativeLayout emptyView = (RelativeLayout) personView.findViewById(R.id.emptyView);
            TextView initialName = (TextView) personView.findViewById(R.id.initial);
            ImageView personImage = (ImageView) personView.findViewById(R.id.personImage);
            EditText amountET = (EditText) personView.findViewById(R.id.indamount);
            ImageView tickmark = (ImageView) personView.findViewById(R.id.tickmark);

            // The emptyView tag is read by the click listeners, and the amountET tag by the share
            // listeners and by setIndAmountFor's manual check; both must equal the child's
            // position in the layout.
            emptyView.setTag(i);
            nameTV.setText(objPerson.getName());
            amountET.setVisibility(View.VISIBLE);
            // The share field stays disabled until its person is ticked.
            amountET.setEnabled(false);
            amountET.setTag(i);

            if (type == payer){
                emptyView.setOnClickListener(payerClicked);
                amountET.setOnEditorActionListener(payerIndETListener);
            }
            else {
                emptyView.setOnClickListener(splitterClicked);
                amountET.setOnEditorActionListener(splitterIndETListener);
            }
            // Both strips share this focus listener, which blanks a lone "0" for typing.
            amountET.setOnFocusChangeListener(indETFocusListener);

            // New entry ticks the first person as sole payer and every person as splitter, and
            // records each tick in the matching selected list.
            if (entryMode == newEntry ){
                if (type == payer && i == 0){
                    tickmark.setVisibility(View.VISIBLE);
                    tickmark.bringToFront();
                    emptyView.setSelected(true);
                    amountET.setEnabled(true);
                    selectedPayers.add(i);
                }
                else if (type == splitter) {
                    tickmark.setVisibility(View.VISIBLE);
                    tickmark.bringToFront();
                    emptyView.setSelected(true);
                    amountET.setEnabled(true);
                    selectedSplitters.add(i);
                }
            }

            else if (entryMode == editEntry && mode == expenseMode){
                // The amount is a string, and the match against "0" is textual; a missing name
                // gives null, and either case leaves the person unticked with no share filled.
                String amt=amtBundle.getString(objPerson.getName());
                    if(amt!=null && ! amt.equals("0")) {
                        tickmark.setVisibility(View.VISIBLE);
                        tickmark.bringToFront();
                        emptyView.setSelected(true);
                        amountET.setEnabled(true);
                        if (type == payer)
                            selectedPayers.add(i);
                        if (type == splitter)
                            selectedSplitters.add(i);
                        amountET.setText(amt);
                    }
                }

            // Without a picture the thumbnail shows the name's first letter upper-cased, which
            // needs a non-empty name.
            if (objPerson.getImage() == null) {
                personImage.setVisibility(View.INVISIBLE);
                initialName
                        .setText(objPerson.getName()
                                .substring(0, 1).toUpperCase(Locale.ENGLISH));
            } else {
                nonImageView.setVisibility(View.INVISIBLE);
                personImage.setImageBitmap(BitmapFactory.decodeByteArray(
                        objPerson.getImage(), 0, objPerson.getImage().length));
            }
            ll.addView(personView);
		}

        // The select-all box reflects whether every person is in the splitter selection.
        if (selectedSplitters.size()==persons.size())
            selectAllCB.setSelected(true);
        else
            selectAllCB.setSelected(false);
	}

    /**
     * Select first as payer and all as splitters.
     */

	public void addTicks(int type){

		// Restores the default ticks for one strip: only the first person for payers, everyone for
		// splitters. The lists are replaced rather than cleared, so every earlier typed share is
		// forgotten. If the total is non-zero the shares are re-spread: 10 over three splitters
		// gives 3.34, 3.33, 3.33.
		LinearLayout ll;
		if (type == payer) {
			ll = payerLayout;
			selectedPayers = new ArrayList<Integer>();
			manuallyModifiedPayers = new ArrayList<Integer>();
		} else {
			ll = splitterLayout;
			selectedSplitters = new ArrayList<Integer>();
			manuallyModifiedSplitters = new ArrayList<Integer>();
		}

		for (int i = 0; i < ll.getChildCount(); i++) {

			View parent = ll.getChildAt(i);
			RelativeLayout personView = (RelativeLayout) parent
					.findViewById(R.id.emptyView);
			ImageView tickMark = (ImageView) parent
					.findViewById(R.id.tickmark);
            EditText indET=(EditText) parent.findViewById(R.id.indamount);

            // Every field starts disabled and unselected, and the branch below re-enables the ones
            // that get ticked.
            indET.setEnabled(false);
            personView.setSelected(false);
			if (type == payer && i == 0) {
				tickMark.setVisibility(View.VISIBLE);
                indET.setEnabled(true);
				tickMark.bringToFront();
                personView.setSelected(true);
				selectedPayers.add(i);
			} else if(type==splitter) {
					tickMark.setVisibility(View.VISIBLE);
                    indET.setEnabled(true);
					tickMark.bringToFront();
                    personView.setSelected(true);
					selectedSplitters.add(i);
				}
			else
				tickMark.setVisibility(View.GONE);
			}

            // An empty or zero total leaves the shares as they were; any other text is parsed as a
            // BigDecimal.
            String amountString = totalAmountET.getText().toString();
            if(amountString!=null && amountString.length()!=0) {
                BigDecimal amount = new BigDecimal(amountString);
                if(amount.compareTo(BigDecimal.ZERO) != 0)
                    setIndAmountFor(amount, type);
            }
		}

    /**
     * Remove all ticks from the splitter/paidby
     */
    public void removeTicks(int type){
        // Clears every tick, drops the typed shares and sets every amount to "0".
        LinearLayout ll;
        // Emptying both lists means a later setIndAmountFor computes a count of 0 and writes
        // nothing until someone is ticked again.
        if (type == payer) {
            ll = payerLayout;
            selectedPayers = new ArrayList<Integer>();
            manuallyModifiedPayers = new ArrayList<Integer>();
        } else {
            ll = splitterLayout;
            selectedSplitters = new ArrayList<Integer>();
            manuallyModifiedSplitters = new ArrayList<Integer>();
        }

        for (int i = 0; i < ll.getChildCount(); i++) {
            View parent = ll.getChildAt(i);
            RelativeLayout personView = (RelativeLayout) parent.findViewById(R.id.emptyView);
            ImageView tickMark = (ImageView) parent.findViewById(R.id.tickmark);
            EditText indET=(EditText) parent.findViewById(R.id.indamount);

            indET.setEnabled(false);
            personView.setSelected(false);
            tickMark.setVisibility(View.GONE);
            indET.setEnabled(false);
            indET.setText("0");
            personView.setSelected(false);

        }
    }

    /**
     * Tick only the selected person in the paidby or paidto list.
     */
    public void prepareForSettlement(int type,int selected){
        // Settlement ticks: exactly the person at index selected gets a tick in the chosen strip,
        // and an index of -1 or past the end ticks nobody. Every share field is disabled and set
        // to "0" because a settlement uses only the total. fromTag and toTag are left to the
        // caller.
        LinearLayout ll;
        if(type==payer)
            ll=payerLayout;
        else
            ll=splitterLayout;

        for (int i = 0; i < ll.getChildCount(); i++) {
            View parent = ll.getChildAt(i);
            RelativeLayout personView = (RelativeLayout) parent.findViewById(R.id.emptyView);
            ImageView tickMark = (ImageView) parent.findViewById(R.id.tickmark);
            EditText indET=(EditText) parent.findViewById(R.id.indamount);

            indET.setEnabled(false);
            indET.setText("0");
            personView.setSelected(false);

            // Both halves reduce to i equal to selected, whatever the strip type.
            if ((type == payer && i == selected) || (type == splitter && i == selected)) {
                tickMark.setVisibility(View.VISIBLE);
                tickMark.bringToFront();
                personView.setSelected(true);
            }
            else
                tickMark.setVisibility(View.GONE);

        }
    }

    /**
     * Set the individual amount for each member. Take care of the manual fixed
     * amounts.
     */

	public void setIndAmountFor(BigDecimal amount, int type) {

		// Spreads the total over one strip in three steps: hand-typed shares are subtracted, the
		// rest is divided by the count of ticked but untyped people with DOWN rounding, and the
		// truncated remainder is handed out one smallest unit at a time from the first such
		// person. Example: total 10 with three payers, the second typed 4, leaves 6 over two for
		// 3.00 each. Typed shares are not rewritten.
		LinearLayout ll;
		if (type == payer)
			ll = payerLayout;
		else
			ll = splitterLayout;

		int scale;
		// Totals above 1 are split to cents and totals of 1 or less to four decimals, so a total
		// of exactly 1 uses four.
		if (amount.compareTo(BigDecimal.ONE) == 1)
			scale = 2;
		else
			scale = 4;

		BigDecimal difference,indAmount,modifiedAmt,tempAmount,padding;

		ArrayList<Integer> manuallyModified;
		if (type == payer)
			manuallyModified = manuallyModifiedPayers;
		else
			manuallyModified = manuallyModifiedSplitters;

		for (int i = 0; i < ll.getChildCount(); i++) {
			// A typed share whose field is empty is not subtracted.
			if (manuallyModified.contains(i)) {
				View personView = ll.getChildAt(i);
				EditText indET = (EditText) personView.findViewById(R.id.indamount);
				String amtString=indET.getText().toString();
                if(amtString!=null && amtString.length()>0){
				modifiedAmt = new BigDecimal(amtString);
                    amount = amount.subtract(modifiedAmt).setScale(scale,
                        roundingMode);
				}
			}
		}

		int count;
		if (type == payer) {
			// People ticked minus people with a typed share; this assumes every manual tag is also
			// selected, which the click listeners maintain by dropping a tag from both lists
			// together.
			count = selectedPayers.size() - manuallyModifiedPayers.size();
		} else {
			count = selectedSplitters.size() - manuallyModifiedSplitters.size();
		}


		// A count of 0, when nobody is ticked or every ticked share was typed, skips the division
		// and leaves every field untouched.
		if (count != 0) {

			// Example at scale 2: 10 / 3 gives 3.33, and 10 - 3.33 * 3 leaves a difference of 0.01
			// to hand out.
			indAmount = amount.divide(new BigDecimal(count), scale,roundingMode);
			difference = amount.subtract(indAmount.multiply(
					(new BigDecimal(count)).setScale(scale, roundingMode)))
					.setScale(scale, roundingMode);


			// The padding unit is one step at the working scale, so the difference is spent in
			// whole steps.
			if (scale == 2)
				padding = new BigDecimal("0.01");
			else
				padding = new BigDecimal("0.0001");

			for (int i = 0; i < ll.getChildCount(); i++) {
                View personView = ll.getChildAt(i);
                RelativeLayout emptyView = (RelativeLayout) personView.findViewById(R.id.emptyView);

                EditText indET = (EditText) personView
						.findViewById(R.id.indamount);

                // The tag is an Integer and contains compares by value, so typed shares keep what
                // the user entered.
                if (!manuallyModified.contains(indET.getTag())) {
                    if (emptyView.isSelected()) {
                        tempAmount = indAmount;
                        // Each ticked person gets one padding step until the difference reaches
                        // zero: 0.02 left over adds 0.01 to the first two. Unticked people without
                        // a typed share are shown "0".
                        if (difference.compareTo(BigDecimal.ZERO) != 0) {
                            tempAmount = tempAmount.add(padding).setScale(scale,roundingMode);
                            difference = difference.subtract(padding).setScale(
                                    scale, roundingMode);
                        }
                        indET.setText(tempAmount.toString());
                    } else {
                        indET.setText("0");
                    }
                }
			}
		}
	}

	//Add an expense

	public void addExpense() {

		// Validates in order: known currency, non-empty total, paid shares summing to the total,
		// split shares summing to the total. Each failure shows a toast and stays on screen. Then
		// it writes the expense row, the per-person rows and the trip flag, and ends by fetching a
		// missing rate or returning to TripHome.
		String description = descriptionET.getText().toString();
		String currencyACT = currencyList.getText().toString();

		if(!currencyToAbv.containsKey(currencyACT))	{
			Toast.makeText(context, "Invalid Currency", Toast.LENGTH_LONG).show();
		} else {

			// The database stores the abbreviation, not the display name typed in the box.
			String currency = currencyToAbv.get(currencyACT);

			// Read the date entered
			String date = dateText.getText().toString();
			String amtString = totalAmountET.getText().toString();
			if (amtString == null || amtString.length() == 0){
				showToast("Please enter expense Amount");
			} else {

				BigDecimal amount = new BigDecimal(amtString);

				// getSplits returns one share string per person in persons order, or null when the
				// shares don't add up to the total.
				String[] payers = getSplits(payer, amount);
				if (payers == null) {
					showToast("Paid Amount is not equal to total amount");
				} else {
					String[] splitters = getSplits(splitter, amount);
					if (splitters == null) {
						showToast("Split Amount is not equal to total amount");
					} else {

						// The connection stays open through all of the writes below and is closed
						// on both the success and failure paths.
						db.open();
						int eid=0;
						String columns[] = null;
						String values[] = null;
						String opType = null;
                        String where = null;

						// A new expense gets its id from the database before the insert, and the
						// same id ties the split rows to it.
						if (entryMode == newEntry) {
							eid = db.getExpenseID();
							columns = new String[] { "expenseid", "tripid",
									"date", "description", "currency", "amount" };

							values = new String[] { String.valueOf(eid),
									String.valueOf(tripid), date, description,
									currency, amount.toString() };
							opType = "Insert";
						}

						// An edit updates the row by expense id; a stored status of 3 is written
						// back as "1" and any other status as "0".
						if (entryMode == editEntry) {
							 eid=expTBE.getId();
							columns = new String[] { "date", "description",
									"currency", "amount", "status" };

							 values = new String[5];
							values[0] = date;
							values[1] = description;
							values[2] = currency;
							values[3] = amount.toString();
							values[4] = expTBE.getStatus() == 3 ? "1" : "0";
							opType = "Update";
							 where = "expenseid=" + eid;
						}

						// The trip flag and split rows are written only after the expense row
						// succeeds; a failed write closes the connection and shows nothing.
						if (db.insertValues("Expenses", columns, values,
								opType, where)) {
                            trip.getSyncTrip();
                            // A trip whose status is 3 gets its NTrips row set to status "1".
                            if (trip.getStatus() == 3) {
                                int tripID=trip.getTripID();
                                db.insertValues("NTrips", new String[]{"status"},
                                        new String[]{"1"},
                                        getResources().getString(R.string.update), "tripid=" + tripID);
                            }
                            // A new expense stores two rows for every person, "Paid" and "Split",
                            // zeros included, so that an edit can later update each row by name
                            // and type.
                            if (entryMode == newEntry) {
								String[] columns1 = new String[] {
										"expenseid",
										"name",
										"type",
										"amount",
								};
								for (int i = 0; i < persons.size(); i++) {
									values = new String[] { String.valueOf(eid),
											persons.get(i).getName(), "Paid",
											payers[i] };
									db.insertValues("ExpenseSplit", columns1,
											values, "Insert", null);
									values = new String[] { String.valueOf(eid),
											persons.get(i).getName(), "Split",
											splitters[i] };
									db.insertValues("ExpenseSplit", columns1,
											values, "Insert", null);
								}
							}

                            // An edit updates the existing rows in place by name, type and expense
                            // id instead of inserting new ones.
                            if (entryMode == editEntry) {
                                for (int i = 0; i < persons.size(); i++) {
                                    // Quotes in names are doubled for the SQL literal
                                    String personName = persons.get(i).getName().replace("'", "''");
                                    db.insertValues("ExpenseSplit", new String[]{"amount"},
                                            new String[]{payers[i]}, "Update",
                                            "name='" + personName + "' and type='Paid' and expenseid=" + eid);

                                    db.insertValues("ExpenseSplit", new String[]{"amount"},
                                            new String[]{splitters[i]}, "Update",
                                            "name='" + personName
                                                    + "' and type='Split' and expenseid=" + eid);

                                }
                            }

							// These static flags make TripHome reload its data and MainActivity
							// run a sync next time they check them.
							TripHome.reFetchData=true;
							MainActivity.callSync=true;
							db.close();
							if (opType.equals("Insert"))
                                showToast(getString(R.string.expense_added));
							else
								showToast("Expense Modified");

							// Get conversion rates if currency not same as
							// trip currency
							if (!currency.equals(tripCurrency)) {
								if (currencies == null || currencies.size() == 0) {

									getConversionRates(tripCurrency, currency);
								} else {
									if (!currencies.contains(currency)) {

										getConversionRates(tripCurrency, currency);
									} else {
										Intent intent = new Intent(this,TripHome.class);
										intent.putExtra("TripTBD", trip);
										startActivity(intent);
										finish();
									}
								}

                            } else {
                                Intent intent = new Intent(this, TripHome.class);
                                intent.putExtra("TripTBD", trip);
                                startActivity(intent);
                                finish();
                            }
                        } else
                            db.close();
                    }
                }
            }
        }
    }

	public void addSettlement() {

		// Validates in order: known currency, a payer picked, a receiver picked, a non-empty
		// amount, with a toast for the first failure. The amount is stored as the text typed,
		// without parsing. The write, trip flag and currency handling then follow the same path as
		// addExpense.
		String currencyACT = currencyList.getText().toString();
		if(!currencyToAbv.containsKey(currencyACT)){
			Toast.makeText(context, "Invalid Currency", Toast.LENGTH_LONG).show();

		} else {

			String currency = currencyToAbv.get(currencyACT);

			String date = dateText.getText().toString();
			String amtString = totalAmountET.getText().toString();
			if (fromTag == -1)
				showToast("Please select a person who settled");

			else {
				// fromTag is a persons index kept in step with the payer strip by payerClicked and
				// prepareForSettlement.
				String fromname = persons.get(fromTag).getName();
				if (toTag == -1)
					showToast("Please select a person who received the settlement");
				else {
					String toname = persons.get(toTag).getName();
					if (amtString == null || amtString.length() == 0)
						showToast("Please enter Settlement amount");
					else {

						String columns1[];
						String values[];
						String opType;
                        String where = null;

						// A new settlement is inserted with the trip id; an edit updates the row
						// with the settlement's sid and maps a stored status of 3 to "1", and any
						// other to "0".
						if (entryMode == newEntry) {
							columns1 = new String[] { "tripid", "date",
									"currency", "fromperson", "toperson",
									"amount" };
							values = new String[] { String.valueOf(tripid),
									date, currency, fromname, toname, amtString };
							opType = "Insert";
						} else {
							columns1 = new String[] { "date", "currency",
									"fromperson", "toperson", "amount",
									"status" };
							values = new String[6];
							values[0] = date;
							values[1] = currency;
							values[2] = fromname;
							values[3] = toname;
							values[4] = amtString;
							values[5] = settlementTBE.getStatus() == 3 ? "1"
									: "0";
							opType = "Update";
							where = "sid=" + settlementTBE.getSID();
						}

						db.open();
						// Unlike addExpense, a failed write shows an error toast.
						if (db.insertValues("Settlements", columns1, values,
								opType, where)) {
                            // The same trip flag as in addExpense: a trip with status 3 gets its
                            // NTrips row set to "1".
                            if (trip.getStatus() == 3) {
                                int tripID=trip.getTripID();
                                db.insertValues("NTrips", new String[]{"status"},
                                        new String[]{"1"},
                                        getResources().getString(R.string.update), "tripid=" + tripID);
                            }

                            if (opType.equals("Insert"))
                                showToast("Settlement Added");
                            if (opType.equals("Update"))
                                showToast("Settlement Modified");
                            db.close();
                            TripHome.reFetchData = true;
                            MainActivity.callSync = true;
                            // The same rule as addExpense, with the branches in the other order:
                            // leave at once when the rate is known or the currency is the trip's,
                            // otherwise fetch a rate.
                            if (!currency.equals(tripCurrency)) {
                                if (currencies != null && currencies.size() != 0) {
                                    if (currencies.contains(currency)) {
                                        Intent intent = new Intent(this,
                                                TripHome.class);
                                        intent.putExtra("TripTBD", trip);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        getConversionRates(tripCurrency, currency);
                                    }
                                } else
                                    getConversionRates(tripCurrency, currency);
                            } else {
                                Intent intent = new Intent(this,
                                        TripHome.class);
                                intent.putExtra("TripTBD", trip);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            db.close();
                            showToast("Error:Cannot Add Settlement");
                        }
                    }
                }
            }
        }
    }
	
	// Get the split amounts as a string
	public String[] getSplits(int type, BigDecimal amount) {
		// Reads every share field of one strip in layout order, counting an empty field as 0, and
		// returns the texts only when their sum matches the total. compareTo ignores scale, so a
		// sum of 10.00 matches a total of 10. The running sum is truncated to the working scale at
		// each step, so digits beyond it don't count toward the match.
		LinearLayout ll;
		if (type == payer)
			ll = payerLayout;
		else
			ll = splitterLayout;
		// The array length is the strip's child count, which addPersonsToLL makes equal to
		// persons.size(), so addExpense can index it by person.
		String[] splits, payers = new String[ll.getChildCount()];

		int scale;
		// Uses the same scale rule as setIndAmountFor: cents above 1, four decimals otherwise.
		if (amount.compareTo(BigDecimal.ONE) == 1)
			scale = 2;
		else
			scale = 4;

		BigDecimal indAmount, totalAmount = BigDecimal.ZERO;

		for (int i = 0; i < ll.getChildCount(); i++) {
			EditText indET = (EditText) ll.getChildAt(i).findViewById(
					R.id.indamount);
			String amtString = indET.getText().toString();
			if (amtString == null || amtString.length() <= 0) {
				indAmount = BigDecimal.ZERO;
			} else
				indAmount = new BigDecimal(amtString);
			totalAmount = totalAmount.add(indAmount).setScale(scale,
					roundingMode);
			payers[i] = indAmount.toString();
		}

		if (totalAmount.compareTo(amount) != 0)
			splits = null;
		else
			splits = payers;
		return splits;

	}

	// Show a toast
	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

    public void getConversionRates(final String toCurr, final String fromCurr) {

        // With a connected network the rate is fetched by GetCurrencyRates, which reports back
        // through passRate; otherwise the offline dialog opens at once. Callers pass the trip
        // currency as toCurr and the entry currency as fromCurr, and the task gets them as from
        // then to.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isConnected()) {
            async = new GetCurrencyRates(context);
            async.execute(fromCurr, toCurr);

            // Cancels the fetch if it is still RUNNING 30 000 ms later, so a slow network can't
            // hold the user on this screen forever.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (async.getStatus() == AsyncTask.Status.RUNNING)
                        async.cancel(true);
                }
            }, 30000);
        } else {
            generateDialog(toCurr, fromCurr);
        }
    }

    /**
     * Shown when the conversion rate could not be fetched
     */

    private void generateDialog(final String toCurr, final String fromCurr) {

        // Offline dialog: OK opens manual rate entry and Try again calls getConversionRates again,
        // which can show this dialog again if the device is still offline. The swap in argument
        // order on OK restores from then to, so manual entry gets the entry currency as fromCurr.
        View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
        TextView dialogMessage = (TextView) view.findViewById(R.id.dialogMessage);
        dialogTitle.setText(getString(R.string.no_connection));
        dialogMessage.setText(getString(R.string.no_connection_message));
        dialogMessage.setVisibility(View.VISIBLE);
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        final AlertDialog no_connection_dialog = build.create();

        // Manual set rates button
        no_connection_dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        generateConversionRateDialog(fromCurr, toCurr);
                    }
                });

        // Try again button for conversion rates
        no_connection_dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.try_again),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getConversionRates(toCurr, fromCurr);
                    }
                });

        // generate the dialog to be shown
        no_connection_dialog.setView(view);
        // show the dialog
        no_connection_dialog.show();

    }


    protected void generateConversionRateDialog(final String fromCurr,
                                                final String toCurr) {

        // A local Database instance is opened only when the user confirms.
        final Database db = new Database(context);
        final View view = getLayoutInflater().inflate(
                R.layout.conversion_rates_list, null);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
        dialogTitle.setText(getString(R.string.conversion_rates));

        // One row is built by hand: a label "FROM to TO" and a decimal field prefilled with "1",
        // each taking half the width through weight 1 of a weight sum of 2.
        TextView view1 = (TextView) view.findViewById(R.id.dialogMessage);
        LinearLayout ll = (LinearLayout) view
                .findViewById(R.id.rates_list_container);

        // generate view for table layout
        LinearLayout ll_inner = new LinearLayout(context);
        ll_inner.setOrientation(LinearLayout.HORIZONTAL);
        ll_inner.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        ll_inner.setWeightSum(2);

        TextView name = new TextView(context);
        name.setText(fromCurr + " to " + toCurr);
        name.setPadding(5, 0, 0, 0);

        final EditText amountSpent = new EditText(context);
        amountSpent.setText("1");
        amountSpent.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountSpent.setGravity(Gravity.RIGHT);

        ll_inner.addView(name, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT,
                (float) 1));
        ll_inner.addView(amountSpent, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT,
                (float) 1));

        ll.addView(ll_inner, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder build1 = new AlertDialog.Builder(context);
        final AlertDialog rates_dialog = build1.create();
        rates_dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text that does not parse becomes 0, which the check below turns into 1,
                        // so a usable rate row is always written before the screen moves on to
                        // TripHome.
                        BigDecimal rate;
                        try {
                            rate = new BigDecimal(amountSpent.getText()
                                    .toString());
                        } catch (NumberFormatException e) {
                            rate = BigDecimal.ZERO;
                        }
                        String columns[] = new String[4];
                        String values[] = new String[4];
                        columns[0] = "tripid";
                        columns[1] = "fromcurrency";
                        columns[2] = "tocurrency";
                        columns[3] = "rate";
                        values[0] = String.valueOf(tripid);
                        values[1] = fromCurr;
                        values[2] = toCurr;
                        // A rate of 0, or a cleared field, is stored as 1.
                        if (rate.compareTo(BigDecimal.ZERO) == 0)
                            rate = BigDecimal.ONE;
                        values[3] = rate.toString();

                        db.open();
                        // The row ties the rate to this trip with fromcurrency set to the entry
                        // currency, which is the value the "CurrencyRates" list is built from on
                        // the next visit.
                        db.insertValues(currencyTable, columns, values,
                                getString(R.string.insert), null);
                        db.close();
                        Intent intent = new Intent(ExpenseSettlementActivity.this,
                                TripHome.class);
                        intent.putExtra("TripTBD", trip);
                        startActivity(intent);
                        finish();

                    }

                });
        rates_dialog.setView(view);
        rates_dialog.show();

    }

    @Override
    public void onTaskCancelled(String toCurr, String fromCurr) {
        // The fetch was cancelled, so the user gets the same offline choices for the same currency
        // pair.
        generateDialog(toCurr, fromCurr);
    }

    // Called with the result of the rate fetch
    @Override
    public void passRate(String fromCurr, String toCurr, String rate) {
        // Handles the rate fetched for the pair passed to the task. A null rate, or one that
        // parses to zero, opens the offline dialog for manual entry or retry.
        Log.e("Rates",String.valueOf(rate));

        if (rate == null || rate=="1")
            generateDialog(toCurr, fromCurr);
        else {
            // The rate is rounded to four significant digits, half to even: "83.456" becomes
            // 83.46.
            BigDecimal conversion_rate = new BigDecimal(rate,
                    new MathContext(4, RoundingMode.HALF_EVEN));
            if (conversion_rate.compareTo(BigDecimal.ZERO) == 0)
                generateDialog(toCurr, fromCurr);
            else {
                // The rate row is stored with the trip id before TripHome is started, so the new
                // rate is in the database when TripHome opens.
                db.open();
                db.insertValues(
                        currencyTable,
                        new String[]{"tripid", "fromcurrency", "tocurrency",
                                "rate"},
                        new String[]{String.valueOf(tripid), fromCurr,
                                toCurr, conversion_rate.toString()},
                        getString(R.string.insert), null);
                db.close();
                Intent intent = new Intent(this, TripHome.class);
                intent.putExtra("TripTBD", trip);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Static, as a fragment the framework can recreate with no activity reference; it writes
     * through the static dateText.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today, not on the date already in the field.
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // The month from the picker counts from 0, hence the +1. This text has no zero
            // padding, so a picked day 5 of month index 2 gives 5/3/ followed by the year, while
            // the default date is written 05/03/ and the year.
            dateText.setText(day + "/" + (month + 1) + "/" + year);
        }
    }

    /**
     * Consumes every touch on the currency box. A non-premium user gets the upgrade dialog on
     * finger lift only, so one tap opens it once. A premium user's tap gives the box focus, firing
     * the focus listener that clears it and shows the keyboard, then clicks it.
     */
    public OnTouchListener spinnerTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            {
                if (!isPremium) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        showPremiumDialog();
                } else {
                    v.requestFocus();
                    v.performClick();
                }
                return true;
            }
        }
    };

    //Short cuts on top of keyboard
    OnClickListener shortCutListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each shortcut replaces the whole description with a fixed label.
            switch (v.getId()) {

                case R.id.food:
                    descriptionET.setText("Food");
                    break;
                case R.id.travel:
                    descriptionET.setText("Travel");
                    break;

                case R.id.accomodation:
                    descriptionET.setText("Accomodation");
                    break;

                case R.id.entertainment:
                    descriptionET.setText("Entertainment");
                    break;

                case R.id.Leisure:
                    descriptionET.setText("Leisure");
                    break;

                case R.id.miscallaneous:
                    descriptionET.setText("Miscallaneous");
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * On next or done in expense mode, forgets every typed share and re-splits a non-zero total
     * evenly in both strips. The listener returns true to consume these actions, so focus stays
     * put and the focus listener's re-split does not fire here. In settlement mode it only hides
     * the keyboard.
     */
    TextView.OnEditorActionListener totalETListener=new OnEditorActionListener(){

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE) {

                if (mode == expenseMode) {
                    String amtString = v.getText().toString();
                    // An empty total is left as it is and the action is still consumed.
                    if(amtString==null || amtString.length()==0)
                        return true;
                    BigDecimal amount = new BigDecimal(amtString);
                    if(amount.compareTo(BigDecimal.ZERO) != 0)  {
                        manuallyModifiedPayers = new ArrayList<Integer>();
                        manuallyModifiedSplitters = new ArrayList<Integer>();

                        setIndAmountFor(amount, payer);
                        setIndAmountFor(amount, splitter);
                    }
                    View view=getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else {
                    View view=getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                return true;
            }
         return false;
        }
    };

        /**
         * Runs the same even re-split when the total loses focus in expense mode, discarding typed
         * shares; a zero or empty total changes nothing.
         */
        OnFocusChangeListener totalETFocusListener=new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (mode == expenseMode) {
                        EditText et=(EditText) v;
                        String amtString = et.getText().toString();
                        if (amtString != null && amtString.length() != 0) {
                            BigDecimal amount = new BigDecimal(amtString);
                            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                                manuallyModifiedPayers = new ArrayList<Integer>();
                                manuallyModifiedSplitters = new ArrayList<Integer>();

                                setIndAmountFor(amount, payer);
                                setIndAmountFor(amount, splitter);
                            }
                        }

                    }
                }

            }
    };


    /**
     * Finishing a payer share marks that person as typed by hand and re-spreads the rest of the
     * total over the other ticked payers. Example: total 9 with three payers, first types 5,
     * leaves 4 for the other two at 2.00 each. An empty field becomes "0" first, so that person
     * counts as paying nothing.
     */
    TextView.OnEditorActionListener payerIndETListener =new OnEditorActionListener(){

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                View view=getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String manualAmount=v.getText().toString();
                if(manualAmount==null || manualAmount.length()==0)
                    v.setText("0");
                String amtString = totalAmountET.getText().toString();
                // With no total there is nothing to spread against, so the typed value is kept but
                // not recorded as manual.
                if (amtString == null || amtString.length() == 0) {

                } else {
                    if (!manuallyModifiedPayers.contains((Integer) v.getTag()))
                        manuallyModifiedPayers.add((Integer) v.getTag());
                    BigDecimal amount = new BigDecimal(amtString);

                    setIndAmountFor(amount, payer);
                }

                return true;
            }
            return false;
        }};

        /**
         * A lone "0" is blanked when the field gains focus so typing does not start after it; any
         * other value is kept.
         */
        OnFocusChangeListener indETFocusListener=new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    EditText et = (EditText) v;
                    if (et.getText().toString().equals("0"))
                        et.setText("");
                }
            }
        };

        /**
         * Mirrors the payer share listener for the splitter strip, updating the manual splitter
         * list and re-spreading only the split shares.
         */
        TextView.OnEditorActionListener splitterIndETListener =new OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    View view=getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    String manualAmount=v.getText().toString();
                    if(manualAmount==null || manualAmount.length()==0)
                        v.setText("0");
                    String amtString = totalAmountET.getText().toString();
                    if (amtString == null || amtString.length() == 0) {

                    } else {
                        if (!manuallyModifiedSplitters.contains((Integer) v.getTag()))
                            manuallyModifiedSplitters.add((Integer) v.getTag());
                        BigDecimal amount = new BigDecimal(amtString);

                        setIndAmountFor(amount, splitter);
                    }

                return true;
            }
            return false;
        }};

    /**
     * Yes opens PurchaseActivity with the calling key naming this screen.
     */
    protected void showPremiumDialog(){
        // No thanks only dismisses; the premium flag is re-read in onStart when the user comes
        // back from a purchase.
        AlertDialog.Builder build=new AlertDialog.Builder(context);
        AlertDialog premiumDialog=build.create();
        premiumDialog.setTitle("Premium Version");
        premiumDialog.setMessage("This feature is only available in premium version. Upgrade to premium version?");
        premiumDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(context,
                        PurchaseActivity.class);
                intent.putExtra(getString(R.string.calling_key),
                        "ExpenseSettlementActivity");
                startActivity(intent);
            }
        });
        premiumDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.nothanks), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        premiumDialog.show();
    }

    /**
     * The tapped view is the thumbnail's emptyView, whose parent holds the tick and share field.
     * In expense mode a tap toggles the person as payer and re-spreads a non-zero total. In
     * settlement mode it picks or clears the one payer.
     */
    OnClickListener payerClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {
            View parent = (View) view.getParent();
            ImageView tickMark = (ImageView) parent
                    .findViewById(R.id.tickmark);
            EditText indET = (EditText) parent.findViewById(R.id.indamount);

            if (mode == expenseMode) {

                if (view.isSelected()) {
                    tickMark.setVisibility(View.GONE);
                    // getTag returns Object, so this removes the tag value itself rather than the
                    // element at that position.
                    selectedPayers.remove(view.getTag());
                    indET.setEnabled(false);
                    indET.setText("0");
                    // Dropping the tag from the manual list too keeps every manual tag inside the
                    // selection, which setIndAmountFor's count depends on.
                    manuallyModifiedPayers.remove((Integer) view.getTag());
                    view.setSelected(false);
                } else {
                    tickMark.setVisibility(View.VISIBLE);
                    tickMark.bringToFront();
                    selectedPayers.add((Integer) view.getTag());
                    indET.setEnabled(true);
                    view.setSelected(true);
                }

                String amountString = totalAmountET.getText().toString();
                if (amountString != null && amountString.length() != 0) {
                    BigDecimal amount;
                    amount = new BigDecimal(amountString);
                    if(amount.compareTo(BigDecimal.ZERO) != 0)
                        setIndAmountFor(amount, payer);
                }
            } else {
                // Tapping the current payer clears fromTag. Another person becomes payer only if
                // they are not the receiver, and prepareForSettlement moves the single tick to
                // them.
                if (view.isSelected()) {
                    tickMark.setVisibility(View.GONE);
                    view.setSelected(false);
                    fromTag = -1;
                } else if ((Integer) view.getTag() != toTag) {
                    tickMark.setVisibility(View.VISIBLE);
                    tickMark.bringToFront();
                    fromTag = (Integer) view.getTag();
                    view.setSelected(true);
                    prepareForSettlement(payer, fromTag);
                }
            }
        }
    };

    /**
     * Mirrors payerClicked for the splitter strip: toggles split ticks in expense mode, or picks
     * the single receiver in settlement mode, refusing the current payer.
     */
    OnClickListener splitterClicked = new OnClickListener() {
        @Override
        public void onClick(View view) {

            View parent = (View) view.getParent();
            ImageView tickMark = (ImageView) parent.findViewById(R.id.tickmark);
            EditText indET = (EditText) parent.findViewById(R.id.indamount);

            if (mode == expenseMode) {

                if (view.isSelected()) {
                    tickMark.setVisibility(View.GONE);
                    // Removes by tag value, as in payerClicked, since the tag is an Integer
                    // object.
                    selectedSplitters.remove(view.getTag());
                    indET.setEnabled(false);
                    indET.setText("0");
                    manuallyModifiedSplitters.remove((Integer) view.getTag());
                    view.setSelected(false);
                } else {
                    tickMark.setVisibility(View.VISIBLE);
                    tickMark.bringToFront();
                    selectedSplitters.add((Integer) view.getTag());
                    indET.setEnabled(true);
                    view.setSelected(true);
                }

                String amountString = totalAmountET.getText().toString();

                if (amountString != null && amountString.length() != 0) {
                    BigDecimal amount;
                    amount = new BigDecimal(amountString);
                    if(amount.compareTo(BigDecimal.ZERO) != 0)
                        setIndAmountFor(amount, splitter);
                }
            } else {
                // Tapping the current receiver clears toTag, and addSettlement then refuses to
                // save until a receiver is picked.
                if (view.isSelected()) {
                    tickMark.setVisibility(View.GONE);
                    view.setSelected(false);
                    toTag = -1;
                } else if ((Integer) view.getTag() != fromTag) {
                    tickMark.setVisibility(View.VISIBLE);
                    tickMark.bringToFront();
                    toTag = (Integer) view.getTag();
                    view.setSelected(true);
                    prepareForSettlement(splitter, toTag);
                }
            }
        }
    };

    /**
     * The add or save button calls the method for the current mode; each validates its own fields
     * and shows a toast on failure.
     */
    OnClickListener buttonListener=new OnClickListener(){

        @Override
        public void onClick(View v) {
            if(mode==expenseMode)
                addExpense();
            else
                addSettlement();
        }
    };
}
