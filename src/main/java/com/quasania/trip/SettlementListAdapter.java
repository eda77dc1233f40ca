/*
 * Feeds a ListView with settlement rows grouped under date headers: settlementDetails holds every
 * row, and sectionHeader lists the positions that are headers rather than payments. getView uses
 * getItemViewType to pick one of two layouts for each position. A header gets the bin's date. A
 * payment row gets both people's names, the amount and, for each person, either a decoded photo or
 * an uppercase initial. The type code given at construction decides whether amounts keep each
 * bin's own currency or all use the single currency passed in, and remove keeps header positions
 * in step with the list.
 */
package com.quasania.trip;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SettlementListAdapter extends BaseAdapter {
    /**
     * Display-mode codes compared with the constructor's type: 1 shows each bin in its own
     * currency, 2 shows every bin in the adapter's currency.
     */
    private static int all = 1;
    private static int def = 2;
    private ArrayList<SettlementBin> settlementDetails;
    private ArrayList<Integer> sectionHeader;
    private Context context;
    /**
     * Key into currencySymbolsMap for mode 2; it is set only in that mode, from the last three
     * characters of currency.
     */
    private String mapKey;
    private int type;
    private String currency;
    private Map<String, String> currencySymbolsMap;
    private Map<String, PersonContainer> personsMap;
    
    public SettlementListAdapter(Context context, ArrayList<SettlementBin> settlement_details, ArrayList<Integer> sectionHeader, int type, String currency, Map<String, PersonContainer> persons) {
        this.settlementDetails = settlement_details;
        this.sectionHeader = sectionHeader;
        this.context = context;
        this.personsMap = persons;
        this.type = type;
        this.currency = currency;
        this.currencySymbolsMap = Util.getSymbols();
        // For mode 2 the symbol key is the last three characters, so a currency string ending in
        // "EUR" gives "EUR"; currency must be non-null and at least three characters long or
        // substring throws.
        if(type == def)
            this.mapKey = this.currency.substring(this.currency.length()-3);
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    @Override
    public int getCount() {
        return settlementDetails.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when its index is in sectionHeader; contains compares the
        // boxed Integers by value.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    @Override
    public Object getItem(int position) {
        return settlementDetails.get(position);
    }
    
    /**
     * Removes a row by index and shifts later header positions down by one, e.g. headers [0, 3]
     * become [0, 2] after removing row 2, so getItemViewType still matches the shorter list.
     */
    public void remove(int position) {
        settlementDetails.remove(position);
        // Headers after the removed row move up by one
        for(int i=0;i<sectionHeader.size();i++) {
        	int indexToBeChanged = sectionHeader.get(i);
        	if(indexToBeChanged > position)
        		sectionHeader.set(i, (indexToBeChanged-1));
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, matching the TYPE_ITEM and TYPE_SEPARATOR values returned by
        // getItemViewType.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        int type = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view and holder are inflated on every call whatever convertView holds, so the
        // holder tag is set but never read back.
        if (type == TYPE_ITEM) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.split_list_row, null);
            holder.initial1 = (TextView)convertView.findViewById(R.id.initial1);
            holder.initial2 = (TextView)convertView.findViewById(R.id.initial2);
            holder.nameLabel1 = (TextView)convertView.findViewById(R.id.fromCurrency);
            holder.nameLabel2 = (TextView)convertView.findViewById(R.id.textField1);
            holder.tv1 = (TextView)convertView.findViewById(R.id.forgotPasswordTV);
            holder.amtTV = (TextView)convertView.findViewById(R.id.rateTV);
            holder.personIV1 = (ImageView)convertView.findViewById(R.id.personImage1);
            holder.personIV2 = (ImageView)convertView.findViewById(R.id.personImage2);
            holder.personView1 = (RelativeLayout)convertView.findViewById(R.id.personView1);
            holder.personView2 = (RelativeLayout)convertView.findViewById(R.id.personView2);
            convertView.setTag(holder);
        }
        else {
        	convertView = inflater.inflate(R.layout.expensedetailsheader, parent, false);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        }
        
        if (type == TYPE_ITEM) {
        	SettlementBin objBin = settlementDetails.get(position);
            holder.nameLabel1.setText(objBin.getFromPerson());
            holder.nameLabel2.setText(objBin.getToPerson());
            // Mode 1 looks the symbol up by the bin's own currency, and mode 2 uses mapKey and the
            // adapter's currency for every row; any other type leaves the amount text as inflated.
            if(this.type == all)
            	holder.amtTV.setText(currencySymbolsMap.get(objBin.getCurrency())+" "+objBin.getAmount().getString(objBin.getCurrency()));
            else if(this.type == def)
            	holder.amtTV.setText(currencySymbolsMap.get(mapKey)+" "+objBin.getAmount().getString(currency));
            holder.tv1.setText("Paid");
            // Each from and to name must be a key of personsMap, because the lookup result is used
            // without a null check. A person with no image shows the first letter of the name
            // uppercased; otherwise the initial's container is hidden and the image bytes are
            // decoded into the ImageView.
            PersonContainer objPerson = personsMap.get(objBin.getFromPerson().toString());
            if(objPerson.getImage() == null) {
            	holder.personIV1.setVisibility(ImageView.INVISIBLE);
            	holder.initial1.setText(objPerson.getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
            }
            else {
            	holder.personView1.setVisibility(ImageView.INVISIBLE);
            	holder.personIV1.setImageBitmap(BitmapFactory.decodeByteArray(objPerson.getImage(), 0, objPerson.getImage().length));
            }
            // The same avatar rule applies to the receiving person, reusing objPerson.
            objPerson = personsMap.get(objBin.getToPerson().toString());
            if(objPerson.getImage() == null) {
            	holder.personIV2.setVisibility(ImageView.INVISIBLE);
            	holder.initial2.setText(objPerson.getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
            }
            else {
            	holder.personView2.setVisibility(ImageView.INVISIBLE);
            	holder.personIV2.setImageBitmap(BitmapFactory.decodeByteArray(objPerson.getImage(), 0, objPerson.getImage().length));
            }
        }
        else {
        	// Header rows show the bin's date as the section title.
        	SettlementBin objBin = settlementDetails.get(position);
            holder.date.setText(objBin.getDate());		
        }
        return convertView;
    }
	
	/**
	 * Holds the views of one row: header rows fill only date, and payment rows fill the rest.
	 */
	class ViewHolder {
		TextView date,nameLabel1,nameLabel2,amtTV,tv1,initial1,initial2;
		ImageView personIV1,personIV2;
		RelativeLayout personView1,personView2;
	}
}
