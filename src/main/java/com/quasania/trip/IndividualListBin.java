/*
 * Holds one row of the individual-details list: either a currency header (only currency set) or a
 * person's paid, spent and received amounts in that currency. It is Parcelable so lists of rows
 * can be saved in a Bundle.
 */
package com.quasania.trip;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class IndividualListBin implements Parcelable{
	
	private String name;
	private String type;
	private String currency;
	/**
	 * Amounts default to zero so the adapter can compare them without null checks.
	 */
	private BigDecimal amountPaid = BigDecimal.ZERO;
	private BigDecimal amountSpent = BigDecimal.ZERO;
	private BigDecimal amountReceived = BigDecimal.ZERO;
	
	public IndividualListBin(){
	}
	
	public IndividualListBin(Parcel in){
		readFromParcel(in);
	}
	
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return name;
	}
	public void setType(String type){
		this.type = type;
	}
	public String getType(){
		return type;
	}
	public void setCurrency(String currency){
		this.currency = currency;
	}
	public String getCurrency(){
		return currency;
	}
	public void setAmountPaid(BigDecimal amt){
		this.amountPaid = amt;
	}
	public BigDecimal getAmountPaid(){
		return amountPaid;
	}
	public void setAmountSpent(BigDecimal amt){
		this.amountSpent = amt;
	}
	public BigDecimal getAmountSpent(){
		return amountSpent;
	}
	public void setAmountReceived(BigDecimal amt)
	{
		this.amountReceived = amt;
	}
	public BigDecimal getAmountReceived()
	{
		return this.amountReceived;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (name, currency, type, paid, received, spent) must match readFromParcel
		// exactly. Amounts travel as strings so BigDecimal values come back with the same digits
		// and scale.
		dest.writeString(name);
		dest.writeString(currency);
		dest.writeString(type);
		dest.writeString(amountPaid.toString());
		dest.writeString(amountReceived.toString());
		dest.writeString(amountSpent.toString());
	}

	public static final Parcelable.Creator<IndividualListBin> CREATOR = new Parcelable.Creator<IndividualListBin>(){

		@Override
		public IndividualListBin createFromParcel(Parcel source) {
			return new IndividualListBin(source);
		}

		@Override
		public IndividualListBin[] newArray(int size) {
			return new IndividualListBin[size];
		}

	};
	
	private void readFromParcel(Parcel in){
		name = in.readString();
		currency = in.readString();
		type = in.readString();
		// new BigDecimal on the string form restores both the value and the scale that toString
		// wrote.
		amountPaid = new BigDecimal(in.readString());
		amountReceived = new BigDecimal(in.readString());
		amountSpent = new BigDecimal(in.readString());
	}

}
