/*
 * Gathers static helpers: currency lookup tables, decimal rounding, simple string checks,
 * conversion between BigDecimal and String arrays, and writing stack traces to a file. The three
 * public currency arrays are parallel, so one index names one currency across name, code and
 * symbol. The get methods pair the arrays up by that index. Each get call builds a new HashMap
 * from the arrays as they stand, so later changes to the public arrays show up in later calls.
 */
package com.quasania.trip;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Util {
	private static final String Currnecy_Table = "Currencies";
	private static final String fromCurrColumn = "From_Currency";
	private static final String toCurrColumn = "To_Currency";
	private static final String rateColumn = "Conversion_rate";
	private static final String expense = "_ExpenseDescription";
	
	/**
	 * Display names. Position i must line up with currencyABV[i] and currencySymbols[i], so insert
	 * or reorder entries in all three arrays together.
	 */
	public static String[] currencies = new String[] {"Indian Rupee",
		"US Dollar","British Pound","Euro","Australian Dollar","South African Rand",
		"United Arab Emirates Dirham","Brazilian Real","Canadian Dollar",
		"Singapore Dollar","Afghani","Algerian Dinar","Argentine Peso","Armenian Dram","Aruban Florin",
        "Azerbaijanian Manat","Bahamian Dollar","Bahraini Dinar","Baht","Balboa","Barbados Dollar",
        "Belarussian Ruble","Belize Dollar","Bermudian Dollar","Bolivar","Boliviano","Brunei Dollar",
        "Bulgarian Lev","Burundi Franc","Cayman Islands Dollar","Chilean Peso","Colombian Peso",
        "Comoro Franc","Congolese Franc","Convertible Mark","Cordoba Oro","Costa Rican Colon","Croatian Kuna",
        "Cuban Peso","Czech Koruna","Dalasi","Danish Krone","Denar","Djibouti Franc","Dobra","Dominican Peso","Dong",
        "East Caribbean Dollar","Egyptian Pound","Ethiopian Birr","Falkland Islands Pound","Fiji Dollar",
        "Forint","Ghana Cedi","Gibraltar Pound","Guarani","Guinea Franc","Guyana Dollar","Hong Kong Dollar","Hryvnia",
        "Iceland Krona","Iranian Rial","Iraqi Dinar","Jamaican Dollar","Jordanian Dinar","Kenyan Shilling","Kina","Kip",
        "Kuwaiti Dinar","Kwacha","Kwanza","Kyat","Lari","Latvian Lats","Lebanese Pound","Lek","Lempira","Leone",
        "Liberian Dollar","Libyan Dinar","Lilangeni","Lithuanian Litas","Malagasy Ariary","Malaysian Ringgit","Mauritius Rupee",
        "Mexican Peso","Moldovan Leu","Moroccan Dirham","Mozambique Metical","Naira","Nakfa","Namibia Dollar","Nepalese Rupee",
        "Netherlands Antillean Guilder","New Israeli Sheqel","New Romanian Leu","New Taiwan Dollar","New Zealand Dollar","North Korean Won",
        "Norwegian Krone","Nuevo Sol","Ouguiya","Pa’anga","Pakistan Rupee","Pataca","Peso Uruguayo","Philippine Peso","Pula","Qatari Rial","Quetzal",
        "Rial Omani","Riel","Rufiyaa","Rupiah","Russian Ruble","Rwanda Franc","Saint Helena Pound","Saudi Riyal","Serbian Dinar",
        "Seychelles Rupee","Solomon Islands Dollar","Som","Somali Shilling","Somoni","South Sudanese Pound","Sri Lanka Rupee",
        "Sudanese Pound","Surinam Dollar","Swedish Krona","Swiss Franc","Syrian Pound","Taka","Tala","Tanzanian Shilling","Tenge",
        "Trinidad and Tobago Dollar","Tugrik","Tunisian Dinar","Turkish Lira","Turkmenistan New Manat","Uganda Shilling","Uzbekistan Sum",
        "Won","Yemeni Rial","Yen","Yuan Renminbi","Zambian Kwacha","Zimbabwe Dollar","Zloty"};
	
	/**
	 * Three-letter codes in the same order as currencies; they are the keys of the symbol map.
	 */
	public static String[] currencyABV = new String[] {"INR","USD","GBP","EUR","AUD",
		"ZAR","AED","BRL","CAD",
		"SGD","AFN","DZD","ARS","AMD","AWG",
		"AZN","BSD","BHD","THB","PAB","BBD",
		"BYR","BZD","BMD","VEF","BOB","BND",
		"BGN","BIF","KYD","CLP","COP",
		"KMF","CDF","BAM","NIO","CRC","HRK",
		"CUP","CZK","GMD","DKK","MKD",
		"DJF","STD","DOP","VND","XCD",
		"EGP","ETB","FKP","FJD","HUF","GHC","GIP","PYG","GNF","GYD","HKD","UAH",
		"ISK","IRR","IQD","JMD","JOD",
		"KES","PGK","LAK","KWD","MWK","AOA",
		"MMK","GEL","LVL","LBP","ALL", 
		"HNL","SLL","LRD","LYD","SZL",
		"LTL","MGA","MYR","MUR","MXN","MDL","MAD",
		"MZN","NGN","ERN","NAD","NPR","ANG","ILS","RON","TWD","NZD","KPW",
		"NOK","PEN","MRO","TOP","PKR",
		"MOP","UYU","PHP","BWP","QAR","GTQ","OMR","KHR","MVR",
		"IDR","RUB","RWF",
		"SHP","SAR","RSD","SCR","SBD",
		"KGS","SOS","TJS","SSP","LKR",
		"SDG","SRD","SEK","CHF","SYP",
		"BDT","WST","TZS","KZT","TTD",
		"MNT","TND","TRY","TMT","UGX","UZS",
		"KRW","YER","JPY","CNY","ZMW","ZWD","PLN"};
	
	/**
	 * Display prefixes, mostly ending in a space so an amount can follow. Where no symbol is given
	 * the code itself stands in, and some entries have no trailing space.
	 */
	public static String[] currencySymbols = new String[] {"₹ ","$ ","£ ","€ ",
		"A$ ","R ",
		"AED ","R$ ","CAD",
		"S$","AFN","DZD",
		"ARS ","AMD","ƒ ",
		"ман ","BSD","BHD",
		"฿ ","B/. ","BBD",
		"p. ","BZ$ ","BMD",
		"Bs ","$b ","BND",
		"лв ","BIF","KYD",
		"CLP","COP","KMF",
		"CDF","KM ","C$ ",
		"₡ ","kn ","₱ ",
		"Kč ","GMD","kr ","ден ",
		"DJF","STD","RD$ ",
		"₫ ","XCD","EGP",
		"ETB","FKP","FJD","Ft ","¢ ","GIP","Gs ","GNF","GYD","HKD","UAH",
		"ISK","﷼ ","IQD","J$ ","JOD",
		"KES","PGK","₭ ","KWD","MWK","AOA",
		"MMK","GEL","Ls ","LBP","ALL", 
		"L ","SLL","LRD","LYD","SZL",
		"Lt ","MGA","RM ","MUR","MXN","MDL","MAD",
		"MT ","₦ ","ERN","NAD","NPR","ANG","₪ ","lei ","NT$ ","NZD","₩ ",
		"NOK","S/. ","MRO","TOP","PKR",
		"MOP","$U ","₱ ","P ","﷼ ","Q ",
		"﷼ ","៛ ","MVR",
		"IDR","руб ","RWF",
		"SHP","﷼ ","Дин. ","SCR","SBD",
		"KGS","SOS","TJS","SSP","LKR",
		"SDG","SRD","SEK","CHF","SYP",
		"BDT","WST","TZS","лв ","TT$ ",
		"₮ ","TND","TRY","TMT","UGX","UZS",
		"₩ ","﷼ ","¥ ","CNY","ZMW","Z$ ","zł "};
	
	/**
	 * Maps display name to code. The loop runs to currencies.length and reads currencyABV at the
	 * same index, so currencyABV must be at least as long. A repeated name keeps the code at its
	 * last position.
	 */
	public static Map<String, String> getABV() {
		Map<String, String> currencyLink = new HashMap<String, String>();
		for(int i = 0; i<currencies.length;i++){
			currencyLink.put(currencies[i], currencyABV[i]);
		}
		return currencyLink;
	}
	
	/**
	 * Same walk in reverse, from code to name; a code that appears twice keeps the later name.
	 */
	public static Map<String, String> getABVInverse() {
		Map<String, String> currencyLinkInverse = new HashMap<String, String>();
		for(int i = 0; i<currencies.length;i++){
			currencyLinkInverse.put(currencyABV[i], currencies[i]);
		}
		return currencyLinkInverse;
	}
	
	/**
	 * Keyed by code and bounded by currencyABV.length, so currencySymbols needs at least that many
	 * entries. Several codes share one symbol, such as "₩ ".
	 */
	public static Map<String, String> getSymbols(){	
		Map<String, String> currencySymbol = new HashMap<String, String>();
		for(int i=0; i<currencyABV.length; i++){		
			currencySymbol.put(currencyABV[i], currencySymbols[i]);
		}
		return currencySymbol;
	}
	
	/**
	 * Rounds through the float's shortest decimal text, not its binary value. So 1.125f becomes
	 * 1.12 under HALF_DOWN, while 1.126f becomes 1.13. NaN returns 0.0f. Infinity prints as
	 * "Infinity", which BigDecimal rejects; the exception is caught and the input is returned
	 * unchanged.
	 */
	public static float round(float d){
		if(!Float.isNaN(d)){
			try {
				BigDecimal bd = new BigDecimal(Float.toString(d));
				bd = bd.setScale(2, BigDecimal.ROUND_HALF_DOWN);
				d = bd.floatValue();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		else{
			d = 0.0f;
		}
		return d;
	}
	
	/**
	 * Four-place twin of round(float), with the same NaN and infinity handling; 0.12345f gives
	 * 0.1234.
	 */
	public static float round4(float d){
		if(!Float.isNaN(d)){
			try {
				BigDecimal bd = new BigDecimal(Float.toString(d));
				bd = bd.setScale(4, BigDecimal.ROUND_HALF_DOWN);
				d = bd.floatValue();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		else{
			d = 0.0f;
		}
		return d;
	}
	
	/**
	 * Unlike the float version there is no guard here. A null, blank or non-numeric string throws
	 * out to the caller. For example, "2.345" gives 2.34.
	 */
	public static float round(String d){
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		float f = bd.floatValue();
		return f;
	}
	
	/**
	 * Four-place string variant; "1.00005" sits exactly halfway and rounds down to 1.0.
	 */
	public static float round4(String d){
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(4, BigDecimal.ROUND_HALF_DOWN);
		float f = bd.floatValue();
		return f;
	}

	/**
	 * This is an instance method, so it needs an instance of a subclass. Null and empty give
	 * false. Signs, decimal points and spaces fail, so "-3" and "1.5" give false.
	 * Character.isDigit also accepts digits from non-Latin scripts.
	 */
	public boolean containsOnlyNumbers(String str) {
		 
        if (str == null || str.length() == 0)
            return false;
        for (int i = 0; i < str.length(); i++) {

            if (!Character.isDigit(str.charAt(i)))
                return false;
        }
        return true;
    }
	
	/**
	 * Whitespace-only counts as empty; a null argument throws NullPointerException because trim is
	 * called on it.
	 */
	public static boolean isEmpty(String s){
		return s.trim().length() == 0;
	}
	
	/**
	 * BigDecimal.toString may use exponent form, such as 1E+3 for unscaled 1 with scale -3.
	 * toBDArray reads that form back, so the round trip keeps both value and scale.
	 */
	public static String[] toStringArray(BigDecimal[] bdArray){
		String[] temp = new String[bdArray.length];
		for(int i=0; i<bdArray.length;i++){
			temp[i] = bdArray[i].toString();
		}
		return temp;
	}
	
	/**
	 * Each element must be a valid BigDecimal string. One bad or null element throws, and no array
	 * is returned.
	 */
	public static BigDecimal[] toBDArray(String[] array){
		BigDecimal[] temp = new BigDecimal[array.length];
		for(int i=0; i<array.length;i++){
			temp[i] = new BigDecimal(array[i]);
		}
		return temp;
	}

	/**
	 * Renders the full stack trace into memory first so it can be written in a single call.
	 */
	public static void writeErrorLog(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw,true);
		t.printStackTrace(pw);
		
		Date date = new Date();
		// The file name is stamped to the second. Two errors in the same second use the same file,
		// and the later write replaces the earlier text.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.US);
		// Creates the folder and its Logs subfolder when absent. The result of mkdirs is not
		// checked, so a failure only shows when the file is opened.
		File root = new File(Environment.getExternalStorageDirectory(),"Splitomatic");
		 if (!root.exists()) {
	            root.mkdirs();
	        }
		 File errorLogDir = new File(root.getAbsoluteFile()+"/Logs");
		 
		 if(!errorLogDir.exists()){
			 errorLogDir.mkdirs();
		 }
		 // Same directory as errorLogDir, built again from root.
		 File errorLog = new File(root.getAbsolutePath()+"/Logs/Error_"+sdf.format(date)+".txt");
		 if(!errorLog.exists()){
			 try {
				errorLog.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
			FileWriter fw;
			try {
				// FileWriter without the append flag truncates any existing file. I/O failures
				// here and in createNewFile are printed to stderr and swallowed, so the caller
				// never learns the log was not written.
				fw = new FileWriter(errorLog.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(sw.getBuffer()+"");
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
	}

}
