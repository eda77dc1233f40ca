/*
 * Shows the trip's currency pairs from the shared TripHome.currencyRates list and lets the user
 * change a pair's conversion rate. Tapping a row stores its index in currencyPos and opens a
 * three-choice dialog. The first choice asks the host activity, through CDRefresh.getCurrentRate,
 * for the live rate and passes this fragment along. The second opens a manual-entry dialog. Either
 * path saves through the same steps: write the CurrencyRates row, set the trip's NTrips row to
 * status 1 when the trip has status 3, replace the list row, call refreshData and set
 * MainActivity.callSync. currencyPos must still hold the tapped index when a save runs.
 */
package com.quasania.trip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CurrencyDetails extends Fragment
{
    /**
     * Host activity cast in onAttach, used to fetch a live rate and to refresh after every save;
     * it stays null if the fragment is attached to a context that is not an Activity.
     */
    private CDRefresh cdr;
    private ListView currencyLV;
    /**
     * Stays null when TripHome.currencyRates was null or empty at view creation, in which case the
     * list shows emptyView instead.
     */
    public CurrencyListAdapter currencyAdapter;
    private View emptyView;
    private Context context;
    /**
     * Index into TripHome.currencyRates of the row being edited; set on tap and reset to -1 on
     * cancel or after a save.
     */
    public int currencyPos;
    /**
     * Kept as a field so dialogListener, which is created separately, can dismiss the choice
     * dialog.
     */
    private AlertDialog listDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        View view = inflater.inflate(R.layout.currencydetails,null);
        currencyLV = (ListView) view.findViewById(R.id.currencyList);
        emptyView = view.findViewById(R.id.emptyView);
        // The adapter wraps the same list object as TripHome.currencyRates, so a replace through
        // the adapter also changes the shared list.
        if(TripHome.currencyRates != null && TripHome.currencyRates.size()!=0)
        {
            currencyAdapter = new CurrencyListAdapter(context,TripHome.currencyRates);
            currencyLV.setAdapter(currencyAdapter);
        }
        else
        {
            currencyLV.setEmptyView(emptyView);
        }
        currencyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                View inflated = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
                ListView list = (ListView) inflated.findViewById(R.id.dialogList);
                ArrayAdapter<String> adapter;
                // dialogListener matches these labels by position, 0 to 2, so reordering them
                // means changing both places.
                String[] initValues = {"Retrieve current rate", "Enter rate manually", "Cancel"};
                adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, initValues);
                list.setAdapter(adapter);
                list.setOnItemClickListener(dialogListener);
                // Stored before the dialog opens because dialogListener and the save paths read it
                // later, not the click position.
                currencyPos = position;
                listDialog = new AlertDialog.Builder(context).create();
                listDialog.setView(inflated);
                listDialog.show();

            }
        });
        return view;
    }

    public AdapterView.OnItemClickListener dialogListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The choice dialog is dismissed before the fetch is requested; currencyPos stays set
            // so updateRates can find the row when the rate comes back.
            if(position == 0)
            {
                //Retrieve the current value
                listDialog.dismiss();
                CurrencyContainer objRate = TripHome.currencyRates.get(currencyPos);
                cdr.getCurrentRate(objRate.getfromCurr(),objRate.gettoCurr(),CurrencyDetails.this);

            }
            if(position == 1)
            {
                listDialog.dismiss();
                CurrencyContainer objRate = TripHome.currencyRates.get(currencyPos);
                // The field is prefilled with the stored rate's BigDecimal text, so a rate of 1.25
                // shows as "1.25".
                generateConversionRateDialog(objRate.getfromCurr(),objRate.gettoCurr(),objRate.getRate().toString());
            }
            if(position == 2)
            {
                // Cancel only clears the selection; nothing is written.
                currencyPos = -1;
                listDialog.dismiss();
            }
        }
    };

    public void onAttach(Context context )
    {
        super.onAttach(context);
        // When the context is an Activity, it must implement CDRefresh or this cast throws
        // ClassCastException.
        if(context instanceof Activity)
        {
            Activity activity = (Activity) context;
            cdr = (CDRefresh) activity;
        }
    }

    /**
     * Renders each pair as from, to and rate text. replace swaps the element at an index and
     * redraws the list.
     */
    public class CurrencyListAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<CurrencyContainer> currencyRates;
        public CurrencyListAdapter(Context context,ArrayList<CurrencyContainer> rates)
        {
            this.currencyRates = rates;
            this.context = context;
        }
        @Override
        public int getCount() {
            return currencyRates.size();
        }

        public void replace(int index,CurrencyContainer objRate)
        {
            currencyRates.set(index,objRate);
            notifyDataSetChanged();
        }
        @Override
        public Object getItem(int position) {
            return currencyRates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            // New rows are inflated once and their three TextViews cached in a tag; recycled rows
            // reuse the tag and only get new text.
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.currencylistrow,null);
                holder.fromCurr = (TextView) convertView.findViewById(R.id.fromCurrency);
                holder.toCurr = (TextView) convertView.findViewById(R.id.toCurrency);
                holder.rate = (TextView) convertView.findViewById(R.id.rateTV);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            CurrencyContainer objRates = currencyRates.get(position);
            holder.fromCurr.setText(objRates.getfromCurr());
            holder.toCurr.setText(objRates.gettoCurr());
            holder.rate.setText(objRates.getRate().toString());
            return convertView;
        }
        class ViewHolder
        {
            TextView fromCurr;
            TextView toCurr;
            TextView rate;
        }
    }
    /**
     * Contract the host activity must fulfil: refresh dependent data after a save, and fetch a
     * live rate for a pair on this fragment's behalf.
     */
    public interface CDRefresh
    {
        public void refreshData();
        public void getCurrentRate(String fromCurrency,String toCurrency,CurrencyDetails cd);
    }

    /**
     * Builds a single-row form: a label reading "<from> to <to>" and a decimal-only field, each
     * given weight 1 of a weight sum of 2 and width 0, so they split the row in half.
     */
    protected void generateConversionRateDialog(final String fromCurr,final String toCurr, String currentRate)
    {
        final Database db = new Database(context);
        View rates_list = getActivity().getLayoutInflater().inflate(R.layout.conversion_rates_list, null);
        TextView dialogTitle =(TextView) rates_list.findViewById(R.id.dialogTitle);
        dialogTitle.setText(getString(R.string.conversion_rates));
        final LinearLayout ll = (LinearLayout) rates_list.findViewById(R.id.rates_list_container);
        LinearLayout ll_inner = new LinearLayout(context);
        ll_inner.setOrientation(LinearLayout.HORIZONTAL);
        ll_inner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll_inner.setWeightSum(2);
        TextView name = new TextView(context);
        name.setText(fromCurr + " to " + toCurr);
        name.setPadding(5, 0, 0, 0);
        final AppCompatEditText amountSpent = new AppCompatEditText(context);
        amountSpent.setText(currentRate);
        amountSpent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountSpent.setGravity(Gravity.RIGHT);
        ll_inner.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ll_inner.addView(amountSpent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ll.addView(ll_inner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog has only a neutral OK button; dismissing it any other way saves nothing and
        // leaves currencyPos set.
        AlertDialog rates_dialog = new AlertDialog.Builder(context).create();
        rates_dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                BigDecimal rate;
                // Text that BigDecimal cannot parse, such as "." or "1.2.3", becomes zero here.
                try {
                    rate = new BigDecimal(amountSpent.getText().toString());
                } catch (NumberFormatException e) {
                    rate = BigDecimal.ZERO;
                }
                // A zero rate is stored as 1, so entering "0" or "0.00", or clearing the field,
                // saves 1. compareTo ignores scale, so 0.00 counts as zero, which equals() would
                // not do.
                if(rate.compareTo(BigDecimal.ZERO) == 0)
                    rate = BigDecimal.ONE;
                // The pair is looked up by currencyPos when OK is pressed, not when the dialog was
                // built.
                CurrencyContainer obj = TripHome.currencyRates.get(currencyPos);
                db.open();
                // The status written depends on the pair's current status: 3 is written as 1, and
                // any other value is written as 0.
                int i = ((obj.getStatus() == 3) ? 1 : 0);
                // The update targets one row by trip id and both currency codes; the codes are
                // quoted with sqlEscapeString before going into the condition.
                db.insertValues("CurrencyRates", new String[]{"rate", "status"}, new String[]{rate.toString(), String.valueOf(i)}, "Update", "tripid=" + TripHome.trip.getTripID() + " and fromcurrency=" + DatabaseUtils.sqlEscapeString(fromCurr) + " and tocurrency=" + DatabaseUtils.sqlEscapeString(toCurr));
                if (TripHome.trip.getStatus() == 3) {
                    int tripID = TripHome.trip.getTripID();
                    db.insertValues("NTrips", new String[]{"status"}, new String[]{"1"}, getResources().getString(R.string.update), "tripid=" + tripID);

                }
                db.close();
                dialog.dismiss();
                // The in-memory object is changed only after the database write. Because the
                // adapter shares the list, replace puts the same object back and mainly triggers
                // the redraw.
                obj.setRate(rate);
                currencyAdapter.replace(currencyPos,obj);
                cdr.refreshData();
                currencyPos= -1;
                // Sets the shared flag so MainActivity knows changes are waiting to be synced.
                MainActivity.callSync = true;
            }
        });
        rates_dialog.setView(rates_list);
        rates_dialog.show();


    }

    /**
     * Saves a rate that is passed in, such as one returned for a getCurrentRate request, with the
     * same writes as the manual OK handler. Unlike that handler, it does not turn a zero rate into
     * 1, and it needs currencyPos to still be a valid index.
     */
    public void updateRates(BigDecimal rate)
    {
        CurrencyContainer obj = TripHome.currencyRates.get(currencyPos);
        Database db = new Database(context);
        db.open();
        int i = ((obj.getStatus() == 3) ? 1 : 0);
        db.insertValues("CurrencyRates",new String[]{"rate", "status"}, new String[]{rate.toString(), String.valueOf(i)}, "Update", "tripid=" + TripHome.trip.getTripID() + " and fromcurrency=" + DatabaseUtils.sqlEscapeString(obj.getfromCurr()) + " and tocurrency=" + DatabaseUtils.sqlEscapeString(obj.gettoCurr()));

        if (TripHome.trip.getStatus() == 3) {
            int tripID = TripHome.trip.getTripID();
            db.insertValues("NTrips", new String[]{"status"}, new String[]{"1"}, getResources().getString(R.string.update), "tripid=" + tripID);

        }
        db.close();
        obj.setRate(rate);
        currencyAdapter.replace(currencyPos, obj);
        cdr.refreshData();
        currencyPos = -1;
        MainActivity.callSync = true;
    }
    /**
     * When the tab becomes visible and there is at least one rate, an instruction screen is shown
     * once. The "CurrencyDisplayInst" preference records that it has been shown. The getActivity
     * check covers the hint being set while the fragment is detached.
     */
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        if(visible == true) {
            if(TripHome.currencyRates != null && TripHome.currencyRates.size()!=0)
            {
                if(getActivity() != null)
                {
                    SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.preferencefile), Context.MODE_PRIVATE);
                    boolean settlementDisplayInst = settings.getBoolean("CurrencyDisplayInst", false);
                    if (!settlementDisplayInst) {
                        SharedPreferences.Editor editor = settings.edit();
                        Intent instIntent = new Intent(getActivity(), InstructionViewActivity.class);
                        instIntent.putExtra("instruction", "Tap on rates to retrieve current rates or enter rates manually");
                        startActivity(instIntent);
                        editor.putBoolean("CurrencyDisplayInst", true);
                        editor.commit();
                    }
                }
            }
        }
    }
}
