// Part of the billing stand-in: one purchase of a product, with the payload it was bought with.
package com.quasania.util;

public class Purchase {
	String developerPayload;

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
