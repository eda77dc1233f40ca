/*
 * Adapts a list of SplitContainer rows for a ListView, where positions listed in sectionHeader are
 * currency headers and all others are debts. getView inflates either a header showing the
 * container's currency or a debt row. A debt row shows both names, a currency symbol with the
 * plain amount, and for each person a decoded photo, an uppercase initial, or a question mark when
 * the name is not in personsMap. SplitDetails.showSplits builds such lists, with each header
 * placed before its debts.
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

public class SplitListAdapter extends BaseAdapter {
    private ArrayList<SplitContainer> split_details;
    private ArrayList<Integer> sectionHeader;
    private Context context;
    /**
     * Recomputed for every debt row from that row's currency.
     */
    private String mapKey;
    /**
     * Never assigned in this class; getView uses a local variable of the same name.
     */
    private int type;
    private Map<String, String> currencySymbolsMap;
    private Map<String, PersonContainer> personsMap;
    
    public SplitListAdapter(Context context, ArrayList<SplitContainer> split_details, ArrayList<Integer> sectionHeader, Map<String,PersonContainer> persons) {
        this.split_details = split_details;
        this.sectionHeader = sectionHeader;
        this.context = context;
        this.personsMap = persons;
        // The symbol map is fetched once per adapter and reused for every row.
        this.currencySymbolsMap = Util.getSymbols();  
    }

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    @Override
    public int getCount() {
        return split_details.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header when sectionHeader holds its index.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    @Override
    public Object getItem(int position) {
        return split_details.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        int type = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call and convertView is not reused; debt rows get no
        // holder tag.
        if (type == TYPE_ITEM) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.split_list_row, null);
            holder.initial1 = (TextView)convertView.findViewById(R.id.initial1);
            holder.initial2 = (TextView)convertView.findViewById(R.id.initial2);
            holder.nameLabel1 = (TextView)convertView.findViewById(R.id.fromCurrency);
            holder.nameLabel2 = (TextView)convertView.findViewById(R.id.textField1);
            holder.amtTV = (TextView)convertView.findViewById(R.id.rateTV);
            holder.personIV1 = (ImageView)convertView.findViewById(R.id.personImage1);
            holder.personIV2 = (ImageView)convertView.findViewById(R.id.personImage2);
            holder.personView1 = (RelativeLayout)convertView.findViewById(R.id.personView1);
            holder.personView2 = (RelativeLayout)convertView.findViewById(R.id.personView2);
            
            SplitContainer objBin = split_details.get(position);
            holder.nameLabel1.setText(objBin.getWhoOwes());
            holder.nameLabel2.setText(objBin.getToWhom());   	
            // The symbol key is the currency's last three characters, e.g. "Converted to USD"
            // gives "USD" and "USD" stays "USD". The currency must have at least three characters
            // and the amount must be non-null. Header containers lack an amount, so they must
            // never reach this branch.
            mapKey = objBin.getCurrency().substring((objBin.getCurrency().length())-3);
            holder.amtTV.setText(currencySymbolsMap.get(mapKey)+" "+objBin.getAmount().toString());
            // A missing person shows "?" instead of failing. A person with no image shows the
            // first letter of the name uppercased; otherwise the initial's container is hidden and
            // the photo bytes are decoded.
            PersonContainer objPerson = personsMap.get(objBin.getWhoOwes().toString());
            if(objPerson == null) {
            	holder.personIV1.setVisibility(ImageView.INVISIBLE);
            	holder.initial1.setText("?");
            }
            else if(objPerson.getImage() == null) {
            	holder.personIV1.setVisibility(ImageView.INVISIBLE);
            	holder.initial1.setText(objPerson.getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
            }
            else {
            	holder.personView1.setVisibility(ImageView.INVISIBLE);
            	holder.personIV1.setImageBitmap(BitmapFactory.decodeByteArray(objPerson.getImage(), 0, objPerson.getImage().length));
            }
            // The same three cases apply to the person owed.
            objPerson = personsMap.get(objBin.getToWhom().toString());
            if(objPerson == null) {
            	holder.personIV2.setVisibility(ImageView.INVISIBLE);
            	holder.initial2.setText("?");
            }
            else if(objPerson.getImage() == null) {
            	holder.personIV2.setVisibility(ImageView.INVISIBLE);
            	holder.initial2.setText(objPerson.getName().substring(0, 1).toUpperCase(Locale.ENGLISH));
            }
            else {
            	holder.personView2.setVisibility(ImageView.INVISIBLE);
            	holder.personIV2.setImageBitmap(BitmapFactory.decodeByteArray(objPerson.getImage(), 0, objPerson.getImage().length));
            }
        }
        else {
        	convertView = inflater.inflate(R.layout.expensedetailsheader, parent, false);
            holder = new ViewHolder();
            // The header layout's date field is reused to show the currency.
            holder.currency = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        	SplitContainer objBin = split_details.get(position);
        	holder.currency.setText(objBin.getCurrency());
        }
        return convertView;
    }
	
	class ViewHolder {
		TextView currency,nameLabel1,nameLabel2,amtTV,initial1,initial2;
		ImageView personIV1,personIV2;
		RelativeLayout personView1,personView2;
	}
}
