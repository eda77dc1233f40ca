/*
 * Holds one expense record, with its date, place, currency, amounts, ids, status and operation
 * type, and can be sent between Android components as a Parcelable. Amounts are kept in Bundles,
 * and there are separate ones for total spent, spent and paid. writeToParcel and readFromParcel
 * must handle the fields in the same order, because a Parcel is read back strictly in sequence.
 * CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.quasania.trip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpenseBean implements Parcelable {
    int id;
    String date;
    String place;
    String currency;
    Bundle amountSpent;
    Bundle amountPaid;
    Bundle totalAmountSpent;
    private String oid;
    public ArrayList<ExpenseSplitBin> splits;
    private int status;
    private int tripid;
    private int opType;
    public ExpenseBean(){}

    /**
     * Used by CREATOR; it fills every parcelled field in the order writeToParcel wrote them.
     */
    public ExpenseBean(Parcel in)
    {
        readFromParcel(in);
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public int getId()
    {
        return this.id;
    }
    public void setDate(String date)
    {
        this.date = date;
    }

    public String getDate()
    {
        return this.date;
    }
    public void setPlace(String place)
    {
        this.place = place;
    }
    public String getPlace()
    {
        return this.place;
    }
    public void setCurrency(String currency)
    {
        this.currency = currency;
    }
    public String getCurrency()
    {
        return this.currency;
    }
    public Bundle getTotalSpent()
    {
        return totalAmountSpent;
    }
    public void setTotalSpent(Bundle amount)
    {
        totalAmountSpent = amount;
    }
    public void setAmountSpent(Bundle amount)
    {
        this.amountSpent = amount;
    }
    public Bundle getAmountSpent()
    {
        return this.amountSpent;
    }
    public void setAmountPaid(Bundle amount)
    {
        this.amountPaid = amount;
    }
    public Bundle getAmountPaid()
    {
        return this.amountPaid;
    }
    public void setOID(String oid)
    {
        this.oid = oid;
    }
    public String getOID()
    {
        return this.oid;
    }
    public void setStatus(int status)
    {
        this.status = status;
    }
    public int getStatus()
    {
        return this.status;
    }
    public void setTripID(int id)
    {
        this.tripid = id;
    }
    public int getTripID()
    {
        return this.tripid;
    }
    public void setOpType(int type){this.opType = type;}
    public int getOpType(){return this.opType;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, date, place, currency, total, spent, paid, oid, status, tripid,
        // opType, and readFromParcel must read in exactly this order or later fields get the wrong
        // values.
        dest.writeInt(id);
        dest.writeString(date);
        dest.writeString(place);
        dest.writeString(currency);
        dest.writeBundle(totalAmountSpent);
        dest.writeBundle(amountSpent);
        dest.writeBundle(amountPaid);
        dest.writeString(oid);
        dest.writeInt(status);
        dest.writeInt(tripid);
        dest.writeInt(opType);

    }
    private void readFromParcel(Parcel in)
    {
            id = in.readInt();
            date = in.readString();
            place = in.readString();
            currency = in.readString();
            // Bundles are read back in the same order they were written: total first, then spent,
            // then paid.
            totalAmountSpent = in.readBundle();
            amountSpent = in.readBundle();
            amountPaid = in.readBundle();
            oid = in.readString();
            status = in.readInt();
            tripid = in.readInt();
            opType = in.readInt();

    }
    /**
     * Android finds this factory through the static field name CREATOR, so the name must not
     * change.
     */
    public static final Parcelable.Creator<ExpenseBean> CREATOR = new Parcelable.Creator<ExpenseBean>()
    {
        public ExpenseBean createFromParcel(Parcel in)
        {
            return new ExpenseBean(in);
        }
        @Override
        public ExpenseBean[] newArray(int size) {
            return new ExpenseBean[size];
        }
    };


}
