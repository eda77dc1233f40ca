// Part of the billing stand-in: the purchases that billing knows of, none here.
package com.quasania.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
