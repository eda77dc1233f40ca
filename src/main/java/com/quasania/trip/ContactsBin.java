package com.quasania.trip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone contact offered as a person's name: its contact id, lookup key and display name.
 */
public class ContactsBin implements Parcelable {
	private String id,lookUpKey,name;
	
	public ContactsBin() {
	}
	
	public ContactsBin(Parcel in) {
		id = in.readString();
		lookUpKey = in.readString();
		name = in.readString();
	}
	
	public void setID(String id) {
		this.id = id;
	}
	public String getID() {
		return id;
	}
	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}
	public String getLookUpKey() {
		return lookUpKey;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	/**
	 * An AutoCompleteTextView shows and filters its items by this text.
	 */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(lookUpKey);
		dest.writeString(name);
	}
	
	public static final Parcelable.Creator<ContactsBin> CREATOR = 
            new Parcelable.Creator<ContactsBin>(){
				@Override
				public ContactsBin createFromParcel(Parcel source) {
					return new ContactsBin(source);
				}

				@Override
				public ContactsBin[] newArray(int size) {
					return new ContactsBin[size];
				}		
		};
}
