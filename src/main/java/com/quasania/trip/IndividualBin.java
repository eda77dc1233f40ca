package com.quasania.trip;

import java.math.BigDecimal;

/**
 * One sum of a person's amounts of one type (Paid, Split, Settled or Received) in one currency,
 * as Database.getIndDetails builds it.
 */
public class IndividualBin {
	private String name;
	private String currency;
	private String type;
	private BigDecimal amount;
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getCurrency() {
		return currency;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public BigDecimal getAmount() {
		return amount;
	}
}
