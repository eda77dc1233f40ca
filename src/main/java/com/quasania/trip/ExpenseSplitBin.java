/*
 * Holds, in public fields, the data for one split entry of an expense.
 */
package com.quasania.trip;

public class ExpenseSplitBin {
	public String name;
	public String amount;
	public String type;
	public int expid;
	public String oid;
}
