/*
 * Carries one person's data for a trip: name, email, two check flags, three Bundles of amounts,
 * status codes, an oid string, trip id, op type and image bytes. Implementing Parcelable lets
 * instances travel in Intents and Bundles. writeToParcel and readFromParcel must handle the same
 * fields in the same order. The no-argument constructor gives a fresh person empty amount Bundles,
 * while the Parcel constructor rebuilds every field from a Parcel.
 */
package com.quasania.trip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PersonContainer implements Parcelable{

	private String personName;
	private String personEmail;
	/**
	 * A null flag is written as 0, so after a Parcel round trip it comes back as false, never
	 * null.
	 */
	private Boolean spentChecked;
	private Boolean paidChecked;
	private Bundle amountSpent;
	private Bundle amountPaid;
	private Bundle amountReceived;
	private int localStatus;
	private int status;
	private String oid;
	private int tripid;
	private int opType;
	private byte[] image;
	
	/**
	 * Creates the three Bundles so the amount getters return non-null for a new person; the other
	 * fields keep Java defaults of null or 0.
	 */
	public PersonContainer(){
		amountSpent = new Bundle();
		amountPaid = new Bundle();
		amountReceived = new Bundle();
	}
	
	/**
	 * Used by CREATOR when the system rebuilds an instance from a Parcel.
	 */
	public PersonContainer(Parcel in){
		readFromParcel(in);
	}
	
	public void setName(String name){
		personName = name;
	}
	
	public String getName(){
		return personName;
	}
	
	public void setEmail(String email){
		personEmail = email;
	}
	
	public String getEmail(){
		return personEmail;
	}
	
	public void setSpentChecked(Boolean value){
		spentChecked = value;
	}
	
	public Boolean getSpentChecked(){
		return spentChecked;
	}
	
	public void setPaidChecked(Boolean value){
		paidChecked = value;
	}
	
	public Boolean getPaidChecked(){
		return paidChecked;
	}
	
	public void setAmountSpent(Bundle amount){
		amountSpent = amount;
	}
	
	public Bundle getAmountSpent(){
		return amountSpent;
	}
	
	public void setAmountPaid(Bundle amount){
		amountPaid = amount;
	}
	
	public Bundle getAmountPaid(){
		return amountPaid;
	}

	public void setAmountReceived(Bundle amount){
		amountReceived = amount;
	}
	
	public Bundle getAmountReceived(){
		return amountReceived;
	}
	
	public void setlocalStatus(int stat){
		localStatus = stat;
	}
	
	public int getlocalStatus(){
		return localStatus;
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
	
	public void setImage(byte[] data){
		image = data;
	}
	
	public byte[] getImage(){
		return image;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format: readFromParcel reads the same types in the same order,
		// and any mismatch shifts every later field.
		dest.writeString(personName);
		dest.writeString(personEmail);
		// The Boolean is stored as int 1 or 0, with null treated as false.
		dest.writeInt((spentChecked != null && spentChecked) ? 1:0);
		dest.writeInt((paidChecked != null && paidChecked) ? 1:0);
		// writeBundle also writes a null bundle, which readBundle reads back as null.
		dest.writeBundle(amountSpent);
		dest.writeBundle(amountPaid);
		dest.writeBundle(amountReceived);
		// The byte array goes in after the Bundles and before the ints, matching the
		// createByteArray read that follows the three readBundle calls.
		dest.writeByteArray(image);
		dest.writeInt(localStatus);
		dest.writeInt(status);
		dest.writeString(oid);
		dest.writeInt(tripid);
		dest.writeInt(opType);
	}
	
private void readFromParcel(Parcel in){
		
		personName = in.readString();
		personEmail = in.readString();
		// Any nonzero int reads as true, so only the 1/0 written above round-trips exactly.
		spentChecked = ((in.readInt() != 0) ? true : false);
		paidChecked = ((in.readInt() != 0) ? true: false);
		amountSpent = in.readBundle();
		amountPaid = in.readBundle();
		amountReceived = in.readBundle();
		// If reading the array throws, image is left null and reading continues with the int
		// fields.
		try{
			image = in.createByteArray();
		}catch(Exception e){
			image = null;
		}
		localStatus = in.readInt();
		status = in.readInt();
		oid = in.readString();
		tripid = in.readInt();
		opType = in.readInt();
	}
	
	/**
	 * Android looks up this static field by name to rebuild PersonContainer objects and typed
	 * arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<PersonContainer> CREATOR = new Parcelable.Creator<PersonContainer>() {

        @Override
        public PersonContainer createFromParcel(Parcel source) {
            return new PersonContainer(source);
        }

        @Override
        public PersonContainer[] newArray(int size) {
            return new PersonContainer[size];
        }
    };

}
