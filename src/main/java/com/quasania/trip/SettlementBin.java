/*
 * Holds one settlement between two people: ids, date, currency, an amount Bundle, a status code,
 * an oid, a trip id and an op type. Implementing Parcelable lets it travel in Intents and saved
 * state. SettlementDetails also uses instances that carry only a date as header rows in its list.
 */
package com.quasania.trip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SettlementBin implements Parcelable{

	private int sid;
	private String fromPerson;
	private String toPerson;
	private String date;
	private String currency;
	private Bundle amount;
	private int status;
	private String oid;
	private int tripid;
	private int opType;
	
	public SettlementBin(){
		// A new bin gets an empty amount Bundle; the strings stay null, so a header bin built with
		// only setDate has a null fromPerson.
		amount = new Bundle();
	}
	
	public void setFromPerson(String name){
		fromPerson = name;
	}
	
	public String getFromPerson(){
		return fromPerson;
	}
	
	public void setToPerson(String name){
		toPerson = name;
	}
	
	public String getToPerson(){
		return toPerson;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public String getDate(){
		return date;
	}
	
	public void setCurrency(String currency){
		this.currency = currency;
	}
	
	public String getCurrency(){
		return currency;
	}
	
	public void setAmount(Bundle amt){
		amount = amt;
	}
	
	public Bundle getAmount(){
		return amount;
	}
	
	public void setSID(int sid){
		this.sid = sid;
	}
	
	public int getSID(){
		return sid;
	}
	
	public void setStatus(int stat){
		status = stat;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void setOID(String oid){
		this.oid = oid;
	}
	
	public String getOID(){
		return oid;
	}
	
	public void setTripID(int id){
		tripid = id;
	}
	
	public int getTripID(){
		return tripid;
	}
	
	public void setOpType(int type){
		opType = type;
	}
	
	public int getOpType(){
		return opType;
	}
	
	public SettlementBin(Parcel in){
		
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// This order is not the field declaration order; readFromParcel mirrors it exactly, and
		// both must change together.
		dest.writeInt(sid);
		dest.writeString(date);
		dest.writeString(fromPerson);
		dest.writeString(toPerson);
		dest.writeString(currency);
		dest.writeBundle(amount);
		dest.writeString(oid);
		dest.writeInt(status);
		dest.writeInt(tripid);
		dest.writeInt(opType);
	}

	private void readFromParcel(Parcel in){
		
		sid = in.readInt();
		date = in.readString();
		fromPerson = in.readString();
		toPerson = in.readString();
		currency = in.readString();
		// readBundle uses the default class loader, so plain values in the Bundle come back as
		// written.
		amount = in.readBundle();
		oid = in.readString();
		status = in.readInt();
		tripid = in.readInt();
		opType = in.readInt();
	}
	
	/**
	 * Android finds this static field by name to rebuild SettlementBin objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<SettlementBin> CREATOR = new Parcelable.Creator<SettlementBin>() {

        @Override
        public SettlementBin createFromParcel(Parcel source) {
            return new SettlementBin(source);
        }

        @Override
        public SettlementBin[] newArray(int size) {
            return new SettlementBin[size];
        }
    };
}
