/*
 * Plain holder for one debt (who owes, to whom, in which currency and how much); section-header
 * rows in the split list reuse it with only currency set and the amount left null.
 */
package com.quasania.trip;

import java.math.BigDecimal;

public class SplitContainer {
	private String whoOwes;
	private String toWhom;
	private String currency;
	private BigDecimal amount;
	
	public void setWhoOwes(String whoOwes) {
		this.whoOwes = whoOwes;
	}
	public String getWhoOwes() {
		return this.whoOwes;
	}
	public void setToWhom(String toWhom) {
		this.toWhom = toWhom;
	}
	public String getToWhom() {
		return this.toWhom;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getCurrency() {
		return this.currency;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public BigDecimal getAmount() {
		return this.amount;
	}
}
