/*
 * Lists the trips passed in the fragment arguments, opens a trip in TripHome on tap and deletes it
 * on long-press after confirmation. The host activity must implement OnTripDelete and EtfToMA, and
 * each row's info button reports its position to EtfToMA.infoTrip. addToList lets the activity add
 * a trip later, creating the list and adapter if there were none. The fragment and its adapter
 * share one ArrayList, so an add or remove through the adapter changes the trips that the click
 * listeners index into.
 */
package com.quasania.trip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ExistingTripsFragment extends Fragment {

    private ListView lvForExistingTrips;
    /**
     * The same list object is handed to tripListAdapter; it stays null when the arguments bundle
     * is empty.
     */
    private ArrayList<TripContainer> trips;
    private Database db;
    /**
     * Shows the last sync time on creation, and later any text passed to updateProgressText.
     */
    public TextView progressTV;
    private Context context;
    public TripListAdapter tripListAdapter;
    private OnTripDelete otd;
    private EtfToMA etf;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.existing_trips, container, false);
        View emptyview = view.findViewById(R.id.noExistingTrips);

        progressTV = (TextView) view.findViewById(R.id.progressText);



        lvForExistingTrips = (ListView)view.findViewById(R.id.existingtrips_list);
        lvForExistingTrips.setEmptyView(emptyview);
        // getArguments must not be null here; an empty bundle leaves trips null and no adapter is
        // set.
        if(!getArguments().isEmpty())
        {
            trips = getArguments().getParcelableArrayList(getString(R.string.trip_container_key));
        }
        db = new Database(context);
        if(trips != null) {
            tripListAdapter = new TripListAdapter(getActivity(), trips);
            lvForExistingTrips.setAdapter(tripListAdapter);
        }
        lvForExistingTrips.setOnItemClickListener(listener);
        lvForExistingTrips.setOnItemLongClickListener(longListener);
        // The toolbar title lives in the activity's layout, so it is looked up there rather than
        // in this fragment's view.
        TextView title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        title.setText("Trips");
        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.preferencefile),Context.MODE_PRIVATE);
        // The sync time is stored as a preformatted string, and the label is blank until one has
        // been saved.
        if(settings.contains("lastsynctime"))
        {
            progressTV.setText("Last Synced On:" + settings.getString("lastsynctime",""));
        }
        else
            progressTV.setText("");

        return view;
    }
    public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            Intent intent = new Intent(getActivity(),TripHome.class);
            // The whole TripContainer is passed as the Parcelable extra "TripTBD".
            intent.putExtra("TripTBD", (Parcelable) trips.get(position));

            startActivity(intent);
        }
    };

    public AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            final TripContainer tripTBD = trips.get(position);
            AlertDialog.Builder confirmdelete = new AlertDialog.Builder(getActivity());
            confirmdelete.setTitle("Delete Trip");

            // Only owner value 1 gets the shared-devices warning; any other value gets the
            // device-only text.
            if(tripTBD.getOwner() == 1)
                confirmdelete.setMessage("Deleting this trip will delete it on all shared devices as well. Go Ahead?");
            else
                confirmdelete.setMessage("You are not the owner of the trip.Deleting this trip will delete it from your device only. Go Ahead?");

            confirmdelete.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    db.open();
                    // deleteTrip receives false only when the trip is both synced and owned (both
                    // flags 1); every other combination passes true.
                    if (tripTBD.getSyncTrip() == 1 && tripTBD.getOwner() == 1) {
                        db.deleteTrip(tripTBD.getTripID(), false);
                    }
                    else
                        db.deleteTrip(tripTBD.getTripID(), true);
                    db.close();
                    // Removes by the position captured at long-press time, which matches the row
                    // as long as the list did not change while the dialog was open.
                    tripListAdapter.remove(position);
                }
            });
            confirmdelete.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmdelete.show();
            // Returning true consumes the long press so the normal click listener does not also
            // open the trip.
            return true;
        }
    };

    /**
     * When the context is an Activity, it must implement both OnTripDelete and EtfToMA or a cast
     * throws ClassCastException.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity)
        {
            Activity activity =(Activity)context;
            otd = (OnTripDelete) activity;
            etf = (EtfToMA) activity;
        }
    }
    public interface OnTripDelete
    {
        void reloadFragment();
    }

    /**
     * A trip already in the list, by TripContainer.equals, is not added again and only triggers a
     * redraw. When there is no list yet, a new list and adapter are created and attached to the
     * ListView, which must already exist.
     */
    public void addToList(TripContainer newTrip)
    {
        if(trips != null) {
            if (!trips.contains(newTrip)) {
                tripListAdapter.add(newTrip);
            } else {
                tripListAdapter.notifyDataSetChanged();
            }
        }
        else {
            trips = new ArrayList<>();
            trips.add(newTrip);
            tripListAdapter = new TripListAdapter(getActivity(), trips);
            lvForExistingTrips.setAdapter(tripListAdapter);
        }

    }

    public class TripListAdapter extends BaseAdapter
    {
        private Context c;
        private String tripname;

        private ArrayList<TripContainer> trips;
        public TripListAdapter(Context context,ArrayList<TripContainer> trips)
        {
            c=context;
           this.trips = trips;
        }
        /**
         * Falls back to creating its own list if none was given; in that case the fragment's trips
         * field no longer refers to the same list.
         */
        public void add(TripContainer object)
        {
            if(this.trips != null) {
                this.trips.add(object);
            }
            else
            {
                this.trips = new ArrayList<>();
                this.trips.add(object);
            }
            notifyDataSetChanged();
        }
        public void remove(int position)
        {
            // Removes by index; an index outside the list throws IndexOutOfBoundsException.
            this.trips.remove(position);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return trips.size();
        }

        @Override
        public Object getItem(int position) {
            return trips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null)
            {

                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.triplistrow, null);
                holder.tripname = (TextView) convertView.findViewById(R.id.tripname);
                holder.button = (ImageButton) convertView.findViewById(R.id.infoButton);
                // The shared listener is attached once per inflated row; the row is identified
                // through the button's tag, not through separate listeners.
                holder.button.setOnClickListener(infoClickListener);
                convertView.setTag(holder);

            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled rows must point their info button at the current position
            holder.button.setTag(position);
            TripContainer object = trips.get(position);
            holder.tripname.setText(object.getTripName());
            return convertView;
        }

        class ViewHolder
        {
            TextView tripname;
            ImageButton button;
        }

    }
    public void updateProgressText(String text)
    {
        progressTV.setText(text);
    }
    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer position stored by getView for this row.
            Integer position = (Integer) v.getTag();
            etf.infoTrip(position);
        }
    };
    /**
     * Lets the host activity show details for the trip at a list position.
     */
    public interface EtfToMA
    {
        void infoTrip(int position);
    }


}
