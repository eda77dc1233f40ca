/*
 * Holds one trip's name, currency, identifiers and flags, and lets Android pass it between
 * components as a Parcelable. writeToParcel and readFromParcel must keep the same order, three
 * strings then four ints, because the parcel carries no field names. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.quasania.trip;

import android.os.Parcel;
import android.os.Parcelable;

public class TripContainer implements Parcelable {
	private String tripname,currency,oid;
	private int status,tripid,synctrip,owner;
	
	/**
	 * New trips start with status 0 and owner 1; tripid and synctrip default to 0.
	 */
	public TripContainer() {
		status = 0;
		owner = 1;
	}
	
	public TripContainer(Parcel in) {
		readFromParcel(in);
	}
	
	public void setTripName(String tripname) {
		this.tripname = tripname;
	}
	public String getTripName() {
		return this.tripname;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getCurrency() {
		return this.currency;
	}
	public void setOID(String oid) {
		this.oid = oid;
	}
	public String getOID() {
		return this.oid;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return this.status;
	}
	public void setTripID(int tripid) {
		this.tripid = tripid;
	}
	public int getTripID() {
		return this.tripid;
	}
	public void setOwner(int owner) {
		this.owner = owner;
	}
	public int getOwner() {
		return this.owner;
	}
	public void setSyncTrip(int synctrip) {
		this.synctrip = synctrip;
	}
	public int getSyncTrip() {
		return this.synctrip;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tripname);
		dest.writeString(currency);
		dest.writeString(oid);
		dest.writeInt(status);
		dest.writeInt(tripid);
		dest.writeInt(synctrip);
		dest.writeInt(owner);
	}
	
	/**
	 * Android looks up this static field by name to unmarshal TripContainer objects and arrays.
	 */
	public static final Parcelable.Creator<TripContainer> CREATOR = 
            new Parcelable.Creator<TripContainer>(){
				@Override
				public TripContainer createFromParcel(Parcel source) {
					return new TripContainer(source);
				}

				@Override
				public TripContainer[] newArray(int size) {
					return new TripContainer[size];
				}		
		};
	
	/**
	 * Must read in exactly the order writeToParcel writes; swapping two reads would silently mix
	 * up status, tripid, synctrip and owner.
	 */
	private void readFromParcel(Parcel in) {
		tripname = in.readString();
		currency = in.readString();
		oid = in.readString();
		status = in.readInt();
		tripid = in.readInt();
		synctrip = in.readInt();
		owner = in.readInt();
	}
}
