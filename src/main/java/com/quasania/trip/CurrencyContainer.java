/*
 * Holds one currency conversion of a trip, with its ids and status codes, and copies it field by
 * field through a Parcel. The Parcel constructor and CREATOR rebuild it through readFromParcel.
 */
package com.quasania.trip;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * One conversion rate of a trip: one unit of fromCurr is rate units of toCurr. Passed between
 * components as a Parcelable.
 */
public class CurrencyContainer implements Parcelable {
	private String fromCurr,toCurr,oid;
	/**
	 * Must be non-null before writeToParcel, which calls rate.toString().
	 */
	private BigDecimal rate;
	private int status,tripid,opType;
	
	public CurrencyContainer() {
	}
	
	public CurrencyContainer(Parcel in) {
		readFromParcel(in);
	}
	
	public void setfromCurr(String fromCurr) {
		this.fromCurr = fromCurr;
	}
	public String getfromCurr() {
		return fromCurr;
	}
	public void settoCurr(String toCurr) {
		this.toCurr = toCurr;
	}
	public String gettoCurr() {
		return toCurr;
	}
	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}
	public BigDecimal getRate() {
		return rate;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	public void setOID(String oid) {
		this.oid = oid;
	}
	public String getOID() {
		return oid;
	}
	public void setTripID(int tripid) {
		this.tripid = tripid;
	}
	public int getTripID() {
		return tripid;
	}
	public void setOpType(int opType) {
		this.opType = opType;
	}
	public int getOpType() {
		return opType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The rate travels as text, so its exact scale survives; readFromParcel reads the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fromCurr);
		dest.writeString(toCurr);
		dest.writeString(rate.toString());
		dest.writeString(oid);
		dest.writeInt(status);
		dest.writeInt(tripid);
		dest.writeInt(opType);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. A field added to one must be added at the
	 * same position in the other, or every later value is misread.
	 */
	private void readFromParcel(Parcel in) {
		fromCurr = in.readString();
		toCurr = in.readString();
		// new BigDecimal parses the text toString wrote, so a rate of 83.50 comes back as 83.50
		// with scale 2.
		rate = new BigDecimal(in.readString());
		oid = in.readString();
		status = in.readInt();
		tripid = in.readInt();
		opType = in.readInt();
	}
	
	/**
	 * Lets the framework rebuild single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<CurrencyContainer> CREATOR = 
            new Parcelable.Creator<CurrencyContainer>(){
				@Override
				public CurrencyContainer createFromParcel(Parcel source) {
					return new CurrencyContainer(source);
				}

				@Override
				public CurrencyContainer[] newArray(int size) {
					return new CurrencyContainer[size];
				}		
		};
}
