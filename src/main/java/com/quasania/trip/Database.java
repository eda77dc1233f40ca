/*
 * Stores trips, people, expenses, per-person expense splits, settlements and currency rates in one
 * SQLite database, and moves data out of an older layout that kept one set of tables per trip
 * name. A caller first runs open(), which sets the shared db handle that every other method uses,
 * and finishes with close(). Query methods turn cursor rows into container objects, and most of
 * them return null rather than an empty list when nothing matches. copyToNewDB reads each legacy
 * trip through the getLegacy methods and writes it into the new tables through insertValues.
 * getIndDetails and canDeletePerson total split and settlement amounts with grouped SQL.
 */
package com.quasania.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Database {
	/**
	 * Names of the older layout: a Trips table holding each trip name and its default currency,
	 * plus per-trip tables whose names are the trip name followed by a suffix such as _overall or
	 * Currencies.
	 */
	private static final String DBName="TripSplitterDB";
	private static final String TableName = "Trips";
	private static final String Row_ID = "ID";
	private static final String TripNames = "TripNames";
	private static final String Currency = "DefaultCurrency";
	/**
	 * Column names of the legacy per-trip rate table, read by getLegacyConversionRates.
	 */
	private static final String fromCurr="From_Currency"; 
    private static final String toCurr="To_Currency";
	private static final String rate="Conversion_rate";
	private static final String Currency_Table = "Currencies";
	
    /**
     * Legacy column names; keyname and keyemail are read from a trip's _overall table in
     * getLegacyPersons.
     */
    private static final String keycurrency = "Currency";
    private static final String keydesc = "Description";
    private static final String keydate = "Date";
    private static final String keyname = "Name";
    private static final String keyemail = "EMail";
    private static final String main="_overall";
    private static final String newPersonName = "name";
    private static final String newPersonEmail = "email";
    private static final String personImage = "image";
    private static final String newTripName = "tripname";
	private static final String newTripCurrency = "currency";
	
	/**
	 * Table and column names of the new layout built by createNewTables, where the rows of all
	 * trips share each table and are told apart by tripid.
	 */
	private static final String ExpAmount = "amount";
	private static final String expense="_ExpenseDescription";
	private static final String spent = "_SpentDetails";
	private static final String paid = "_PaidDetails";
	/**
	 * Values of the ExpenseSplit type column: "Split" rows hold a person's spent amount for an
	 * expense, "Paid" rows the amount that person paid.
	 */
	private static final String typeSpent="Split";
	private static final String typePaid="Paid";
	private static final String expenseTable = "Expenses";
	private static final String personTable = "Persons";
	private static final String newTripTable = "NTrips";
	private static final String settlementTable = "Settlements";
	private static final String fromPerson = "fromperson";
	private static final String toPerson = "toperson";
	private static final String keyFrom = "fromcurrency";
	private static final String keyTo = "tocurrency";
	private static final String keyRate = "rate";
	private static final String ExpenseID = "expenseid";
	private static final String ExpDate = "date";
	private static final String ExpDesc = "description";
	private static final String ExpCurrency = "currency";
	private static final String Owner = "owner";
	private static final String SyncTrip = "synctrip";
	private static final String Status = "status";
	private static final String OID = "oid";
	private static final String TripID = "tripid";
	private static final String currencyTable = "CurrencyRates";
	private static final String expenseSplitTable = "ExpenseSplit";
	private static final String Type = "type";
	/**
	 * Selectors passed to getAmount and getLegacyAmount to choose the spent rows or the paid rows.
	 */
	private static final int amtspent = 1;
	private static final int amtpaid = 2;
	private static final String SID = "sid";


	/**
	 * Set by open(); every query and write goes through db, so open() must run before any other
	 * method.
	 */
	private DBHelper ourHelper;
	private final Context ourContext;
	private SQLiteDatabase db;
	/**
	 * Shared scratch array of column names; most query methods overwrite it, so its contents
	 * always belong to the last method that set it.
	 */
	private String[] columns=null;
	/**
	 * Passed to setlocalStatus for every person read by getPersons.
	 */
	private int Existing=2;
	


    public Database(Context c){
        ourContext = c;
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade first when the file is new or older than
     * version 7.
     */
    public Database open(){
        ourHelper = new DBHelper(ourContext);
        db=ourHelper.getWritableDatabase();
        return this;
    }

    /**
     * These three wrap SQLiteDatabase transactions and go in order: begin, mark successful once
     * all writes worked, then end in every case; ending without the mark rolls the writes back.
     */
    public void beginTransaction(){
    	db.beginTransaction();
    }
    
    public void transactionSuccessful(){
    	db.setTransactionSuccessful();
    }
    
    public void endTransaction(){
    	db.endTransaction();
    }
    /**
     * Closes the helper and its database; db must not be used again until open() runs.
     */
    public void close(){
        ourHelper.close();
    }


    public class DBHelper extends SQLiteOpenHelper{

        /**
         * Declares schema version 7; both a new file and an upgrade from any older version run
         * createNewTables.
         */
        public DBHelper(Context context) {
            super(context, DBName, null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db){
        	createNewTables(db);
        }

        /**
         * Every CREATE statement uses IF NOT EXISTS, so an upgrade only adds missing tables:
         * existing tables keep their rows and columns, and the legacy per-trip tables stay in
         * place for copyToNewDB.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
        	Log.e("Upgrading", "New Database");
        	createNewTables(db);
        }
    }
   
    
    /**
     * tripid and expenseid are integer primary keys, so SQLite assigns one when an insert leaves
     * them out; copyToNewDB supplies them itself from getTripID and getExpenseID. The settlement
     * sid is always assigned by autoincrement. status defaults to 0 in each table, and NTrips also
     * defaults synctrip and owner to 1.
     */
    public void createNewTables(SQLiteDatabase newDB)
    {
    
    	newDB.execSQL("CREATE TABLE IF NOT EXISTS "+newTripTable+"  ("+OID+
        				" TEXT DEFAULT NULL,"
        				+ TripID+
        				" integer primary key,"
        				+ newTripName+" text not null,"
        				+ newTripCurrency+" text not null,"
        				+ Status + " integer default 0,"
        				+ SyncTrip + " integer default 1,"
        				+ Owner+" integer default 1)"
        				);
    	
        newDB.execSQL("CREATE TABLE IF NOT EXISTS "+personTable+" (" 
        			   + OID + " TEXT DEFAULT NULL," 
        			   + TripID+" integer," 
        			   + newPersonName+" text not null,"
        			   + newPersonEmail+" text," 
        			   + personImage+" blob," 
        			   + Status + " integer default 0,"
        			   + "FOREIGN KEY ("+TripID+") REFERENCES "+TableName+"("+TripID+"))"
        			);
        
        
        newDB.execSQL("CREATE TABLE IF NOT EXISTS "+expenseTable+ " ("
 				   + ExpenseID +" integer primary key,"		
			   	   + OID +	" TEXT DEFAULT NULL,"
			   	   + TripID + " integer,"
				   + ExpDate + " TEXT NOT NULL,"
				   + ExpDesc + " TEXT," 
				   + ExpAmount + " REAL,"
				   + ExpCurrency+" TEXT NOT NULL,"
				   + Status + " integer default 0,"
 				   + "FOREIGN KEY ("+TripID+") REFERENCES "+TableName+"("+TripID+"))"
		          );
 
        // copyToNewDB writes, for an expense shared by three people, three Paid rows and three
        // Split rows, all with the same expenseid.
        newDB.execSQL("CREATE TABLE IF NOT EXISTS "+ expenseSplitTable+ " ("
        		   + OID + " TEXT DEFAULT NULL,"
 				   + ExpenseID + " INTEGER," 
				   + newPersonName + " TEXT NOT NULL,"	
				   + Type + " text not null,"
				   + ExpAmount + " REAL,"
				   + "FOREIGN KEY ("+newPersonName+") REFERENCES "+personTable+"("+newPersonName+"),"
 				   + "FOREIGN KEY ("+ExpenseID+") REFERENCES "+expenseTable+"("+ExpenseID+"))"				
               );
	        		 
        newDB.execSQL("CREATE TABLE IF NOT EXISTS "+settlementTable+" (" 
        			   + OID + " TEXT DEFAULT NULL,"
					   + TripID +" integer,"
					   + SID + " integer primary key autoincrement,"
					   + ExpDate + " text not null,"
					   + fromPerson +" TEXT NOT NULL,"
					   + toPerson + " TEXT NOT NULL,"
					   + ExpCurrency + " text not null,"
					   + ExpAmount + " real,"
					   + Status + " integer default 0,"
					   + "FOREIGN KEY ("+fromPerson+") REFERENCES "+personTable+"("+newPersonName+"),"
					   + "FOREIGN KEY ("+toPerson+") REFERENCES "+personTable+"("+newPersonName+"),"
					   + "FOREIGN KEY ("+TripID+") REFERENCES "+TableName+"("+TripID+"))"
					  );
        
        
        
        newDB.execSQL("CREATE TABLE IF NOT EXISTS "+currencyTable+" (" 
        		      + OID + " TEXT DEFAULT NULL,"
 					  + TripID + " integer,"
 					  + keyFrom+" TEXT NOT NULL,"
 					  + keyTo+" TEXT NOT NULL,"
					  + keyRate+" REAL,"
					  + Status + " integer default 0,"
 					  + "FOREIGN KEY ("+TripID+") REFERENCES "+TableName+"("+TripID+"))"
                     );
        

        
    }
    
    /**
     * Copies every legacy trip in turn: it picks the next free tripid, inserts the trip, then its
     * people, then its expenses with their split rows, then its rates. Nothing is written when
     * getLegacyTrips returns null, and a trip without people is inserted alone. Only
     * getLegacyTrips catches SQLiteException, so a missing per-trip table throws out of this
     * method.
     */
    public void copyToNewDB() throws SQLiteException
    {
    	//trips
    	ArrayList<TripContainer> trips = getLegacyTrips();
    	if(trips != null && trips.size() != 0)
    	{
    		for(int i = 0;i<trips.size();i++)
    		{
		    	String tripname = trips.get(i).getTripName();
		    	String currency = trips.get(i).getCurrency();
		    	
		    	// getTripID reads MAX after the previous trip's insert, so trips copied one after
		    	// another get consecutive IDs, e.g. 1, 2, 3 on an empty NTrips table.
		    	int tripid = getTripID();
		    	
		    	insertValues(newTripTable, new String[]{Database.TripID,newTripName,newTripCurrency}, new String[]{String.valueOf(tripid),tripname,currency}, "Insert", null);
		    	
		    	// The trip's people come from the table named after the trip plus "_overall".
		    	ArrayList<PersonContainer> persons = getLegacyPersons(tripname + main);
		    	//persons
		    	if(persons != null && persons.size() != 0)
		    	{
		    		// columns is set again before each group of writes because getLegacyPersons
		    		// and getLegacyExpense overwrite the shared field while reading.
		    		columns = new String[]{Database.TripID,Database.newPersonName,Database.newPersonEmail,Database.personImage};
		    		String[] values = new String[4];
		    		
		    		// names keeps the legacy person order; position k of the legacy paid and spent
		    		// arrays belongs to names[k], which is how each split row below gets its
		    		// person.
		    		String[] names = new String[persons.size()];
		    		//persons
		    		if(persons != null && persons.size() != 0)
		    		{
			    		for(int j= 0;j<persons.size();j++)
			    		{
			    			values[0] = String.valueOf(tripid);
			    			values[1] = persons.get(j).getName();
			    			values[2] = persons.get(j).getEmail();
			    			// Legacy data has no images, so the image column gets null.
			    			values[3] = null;
			    			names[j] = values[1];
			    			insertValues(personTable, columns, values, "Insert", null);
			    		}
		    		}
		    		
		    		// getLegacyExpense uses each name as a column of the _SpentDetails and
		    		// _PaidDetails tables, so the names must match those column names.
		    		ArrayList<ExpenseBean> expenses = getLegacyExpense(tripname,names);
		    		//expense
		    		columns = new String[]{Database.ExpenseID,Database.TripID,Database.ExpDate,Database.ExpDesc,Database.ExpCurrency,Database.ExpAmount};
		    		// Expense IDs are taken once per trip as MAX(expenseid)+1 and then counted up
		    		// locally, since each insert raises the maximum by one; the legacy ID is not
		    		// kept. Example: with expenses 1 to 4 already stored, this trip's expenses
		    		// become 5, 6, 7.
		    		int eid = getExpenseID();

		    		String[] columns2 = new String[]{Database.ExpenseID,Database.newPersonName,Database.Type,Database.ExpAmount};
		    		if(expenses != null && expenses.size() != 0)
		    		{
			    		for(int j = 0;j<expenses.size();j++)
			    		{
			    			// Only the first six slots match columns; insertValues reads values
			    			// only up to columns.length.
			    			values = new String[7]; //[EID,TID,Date,Place,Currency,Amount]
			    			values[0] = String.valueOf(eid);
			    			values[1] = String.valueOf(tripid);
			    			values[2] = expenses.get(j).getDate();
			    			values[3] = expenses.get(j).getPlace();
			    			values[4] = expenses.get(j).getCurrency();
			    			// The total is read back from the Bundle that getLegacyExpense filled
			    			// under the expense currency, so it equals the sum of the paid
			    			// amounts.
			    			values[5] = expenses.get(j).getTotalSpent().getString(values[4]);
			    			
			    			insertValues(expenseTable, columns, values, "Insert", null);
			    			//get amountPaid and amountSpent
			    			BigDecimal[] amountPaid = Util.toBDArray(expenses.get(j).getAmountPaid().getStringArray(values[4]));
			    			BigDecimal[] amountSpent = Util.toBDArray(expenses.get(j).getAmountSpent().getStringArray(values[4]));
			    			
			    			// Each paid amount becomes one Paid split row for the person at the
			    			// same index, e.g. paid [20, 0] with names [A, B] writes (eid, A,
			    			// Paid, 20) and (eid, B, Paid, 0).
			    			for(int k = 0;k<amountPaid.length;k++)
			    			{
			    				String[] values2 = new String[]{String.valueOf(eid),names[k],Database.typePaid,String.valueOf(amountPaid[k])};
			    				insertValues(expenseSplitTable, columns2, values2, "Insert", null);
			    			}
			    			
			    			for(int k = 0;k<amountSpent.length;k++)
			    			{
			    				String[] values2 = new String[]{String.valueOf(eid),names[k],Database.typeSpent,String.valueOf(amountSpent[k])};
			    				insertValues(expenseSplitTable, columns2, values2, "Insert", null);
			    			}
			    			
			    			eid++;
			    		}
		    		}
		    		
		    		// The legacy rate table is named after the trip plus "Currencies" and maps
		    		// each from-currency to its rate.
		    		Map<String,BigDecimal> currencyRates = getLegacyConversionRates(tripname + Currency_Table);
		    		if(currencyRates != null && currencyRates.size() != 0)
		    		{
			    		if(currencyRates.size() != 0)
			    		{
				    		Set<String> setString = currencyRates.keySet();
				    		columns = new String[]{Database.TripID,Database.keyFrom,Database.keyTo,Database.keyRate};
				    		values = new String[4];
				    		
				    		// Each rate is stored as converting from the legacy key currency into
				    		// the trip's default currency.
				    		for(String s : setString)
				    		{
				    			values[0] = String.valueOf(tripid);
				    			values[1] = s;
				    			values[2] = currency;
				    			values[3] = currencyRates.get(s).toString();
				    			insertValues(currencyTable, columns, values, "Insert", null);
				    			
				    		}
			    		}
		    		}

		    	}
    		}
    	}
    }
    
    /**
     * Returns one more than the largest tripid in NTrips; on an empty table MAX yields NULL, which
     * the cursor reads as 0, so the first ID is 1.
     */
    public int getTripID()
    {
    	Cursor cursor = db.rawQuery("Select Max("+Database.TripID+") as TID from "+Database.newTripTable, null);
    	int tid = 0;
    	
    	if(cursor.moveToFirst())
    	{
    		tid = cursor.getInt(0);
    	}
    	cursor.close();
    	tid++;
    	
    	return tid;
    }
    
    /**
     * Same scheme as getTripID for expenseid in Expenses: largest ID plus one, or 1 when the table
     * is empty.
     */
    public int getExpenseID()
    {
    	Cursor cursor = db.rawQuery("Select Max("+Database.ExpenseID+") as EID from "+Database.expenseTable, null);
    	int eid = 0;
    	
    	if(cursor.moveToFirst())
    	{
    		eid = cursor.getInt(0);
    	}
    	cursor.close();
    	eid++;
    	
    	return eid;
    }
    
    /**
     * Puts values[i] under columns[i] for each column, so values must be at least as long as
     * columns. Every value goes in as a string and SQLite converts it by column affinity, e.g.
     * "12.5" into the REAL amount column. "Update" changes the rows matched by the raw where
     * clause.
     */
    public boolean insertValues(String table,String[] columns,String[] values,String opType,String where)
    {
    	ContentValues cv = new ContentValues();
    	boolean flag;
    	
    	for(int i = 0;i<columns.length;i++)
    	{
    		cv.put(columns[i], values[i]);
    	}
    	
    	try
    	{
    		// The table name is quoted so that names with spaces or quotes work; any opType other
    		// than "Insert" or "Update" writes nothing.
    		if(opType.equals("Insert"))
    			db.insert(quoteIdentifier(table), null, cv);
    		else if(opType.equals("Update"))
    			db.update(quoteIdentifier(table), cv, where, null);
    		// db.insert reports its own failures by returning -1 without throwing, so true means
    		// only that no SQLiteException reached this method.
    		flag = true;
    	}
    	catch(SQLiteException e)
    	{
    		flag = false;
    		e.printStackTrace();
    	}
    	return flag;
    }
    //Insert Person
    public boolean insertPersons(int tripid,String name,String email,byte[] image,int status,String oid,String opType,String where) 
    {
    	// Writes one Persons row with typed values: tripid and status as integers, and image as a
    	// blob or an explicit null, so an update also clears a stored image. It insert or update
    	// follows the same opType rule as insertValues.
    	ContentValues cv = new ContentValues();
        cv.put(TripID, tripid);
        cv.put(newPersonName, name);
        cv.put(newPersonEmail, email);
        cv.put(Status, status);
        cv.put(OID,oid);
        if(image!=null)
        	cv.put(personImage, image);
        else
        	cv.putNull(personImage);
        boolean flag = false;
        try
        {
	        if(opType.equals("Insert"))
	        	db.insert(personTable, null, cv);
	        else if(opType.equals("Update"))
	        	db.update(personTable, cv, where, null);
	        flag =true;
        }
        catch(SQLiteException e)
        {
        	e.printStackTrace();
        }
        return flag;
    }
   
   //Fetch Trips
   public ArrayList<TripContainer> getLegacyTrips()
   { 
   	// Reads every row of the legacy Trips table into TripContainers holding only name and
   	// currency. Returns null when the table has no rows or the query throws, as on a new install,
   	// where onCreate builds only the new tables.
   	ArrayList<TripContainer> trips;
   	try{
       	trips = new ArrayList<TripContainer>();
       	columns = new String[]{TripNames,Currency};
       	Cursor cursor = db.query(TableName, columns, null, null, null, null, null) ;
           
       	if(cursor.moveToFirst())
       	{
       	    // Column indexes are looked up once before the loop, since they are the same for every
       	    // row.
       	    int name_index = cursor.getColumnIndex(Database.TripNames);
       	    int curr_index = cursor.getColumnIndex(Database.Currency);
       	    cursor.moveToFirst();
       		while (!cursor.isAfterLast()) {
       			
       			TripContainer objects = new TripContainer();
       			objects.setTripName(cursor.getString(name_index));
       			objects.setCurrency(cursor.getString(curr_index));
       			
       			trips.add(objects);
       			
       			cursor.moveToNext();
       		}
       		cursor.close();
       	}
       	else
       	{
       		cursor.close();
       		trips = null;
       	}

       	
       }
       catch(SQLiteException e)
       {
       	e.printStackTrace();
       	trips = null;
       }
   	return trips;
   }
   
   /**
    * Reads the NTrips rows that match where and whereargs (null for both selects all) into
    * TripContainers with name, currency, OID, status, owner, sync flag and tripid. Returns null,
    * not an empty list, when nothing matches, so callers must check for null.
    */
   public ArrayList<TripContainer> getTrips(String where,String[] whereargs)
   { 
   	ArrayList<TripContainer> trips;
   	trips = new ArrayList<TripContainer>();
   	columns = new String[]{newTripName,newTripCurrency,Database.Status,Owner,SyncTrip,OID,Database.TripID};
   	Cursor cursor = db.query(newTripTable, columns, where, whereargs, null, null, null) ;
       
   	if(cursor.moveToFirst())
   	{
   	    int name_index = cursor.getColumnIndex(Database.newTripName);
   	    int curr_index = cursor.getColumnIndex(Database.newTripCurrency);
   	    int status_index = cursor.getColumnIndex(Database.Status);
   	    int owner_index = cursor.getColumnIndex(Owner);
   	    int sync_index = cursor.getColumnIndex(Database.SyncTrip);
   	    int oid_index = cursor.getColumnIndex(Database.OID);
   	    int tripid_index = cursor.getColumnIndex(Database.TripID);
   	    cursor.moveToFirst();
   		while (!cursor.isAfterLast()) {
   			
   			TripContainer objects = new TripContainer();
   			objects.setTripName(cursor.getString(name_index));
   			objects.setCurrency(cursor.getString(curr_index));
   			objects.setOID(cursor.getString(oid_index));
   			objects.setStatus(cursor.getInt(status_index));
   			objects.setOwner(cursor.getInt(owner_index));
   			objects.setSyncTrip(cursor.getInt(sync_index));
   			objects.setTripID(cursor.getInt(tripid_index));
   			
   			trips.add(objects);
   			
   			cursor.moveToNext();
   		}
   		cursor.close();
   	}
   	else
   	{
   		cursor.close();
   		trips = null;
   	}

   	return trips;
   }
   
   
   //Fetch Persons
   public ArrayList<PersonContainer> getPersons(String where,String[] whereargs)
   {
       // Reads matching Persons rows ordered by name; each person gets localStatus Existing and
       // the stored image blob, which may be null. Returns null when no row matches.
       ArrayList<PersonContainer> personList = new ArrayList<PersonContainer>() ;  
       columns = new String[]{newPersonName,newPersonEmail,Database.personImage,Database.Status,Database.OID};
       Cursor cursor = db.query(personTable, columns, where, whereargs, null, null, newPersonName) ;
       int name_index = cursor.getColumnIndex(Database.newPersonName);
       int email_index = cursor.getColumnIndex(Database.newPersonEmail);
       int image_index = cursor.getColumnIndex(Database.personImage);
       int status_index = cursor.getColumnIndex(Database.Status);
       int oid_index = cursor.getColumnIndex(Database.OID);
       if(cursor.moveToFirst())
       {
    	   cursor.moveToFirst() ;
           while (!cursor.isAfterLast()) {
               PersonContainer object = new PersonContainer() ;
               object.setName(cursor.getString(name_index)) ;
               object.setEmail(cursor.getString(email_index)) ;
               object.setImage(cursor.getBlob(image_index));
               object.setlocalStatus(Existing);
               object.setStatus(cursor.getInt(status_index));
               object.setOID(cursor.getString(oid_index));

               personList.add(object) ;
               cursor.moveToNext() ;
           }
           cursor.close();
       }
       else
       {
       	cursor.close();
       	personList = null;
       }
       return personList ;
      
   }
   
   /**
    * Reads name and email from the legacy table whose full name is passed in, e.g.
    * "Trip1_overall". Returns null for an empty table; a missing table throws SQLiteException to
    * the caller.
    */
   public ArrayList<PersonContainer> getLegacyPersons(String tripName)
   {
	   ArrayList<PersonContainer> personList = new ArrayList<PersonContainer>() ;  
       columns = new String[]{Database.keyname,Database.keyemail};
       Cursor cursor = db.query(quoteIdentifier(tripName), columns, null, null, null, null, null) ;
       
       int name_index = cursor.getColumnIndex(Database.keyname);
       int email_index = cursor.getColumnIndex(Database.keyemail);
       
       if(cursor.moveToFirst())
       {
    	   cursor.moveToFirst() ;
           while (!cursor.isAfterLast()) {
               PersonContainer object = new PersonContainer() ;
               object.setName(cursor.getString(name_index)) ;
               object.setEmail(cursor.getString(email_index)) ;

               personList.add(object) ;
               cursor.moveToNext() ;
           }
           cursor.close();
       }
       else
       {
       	cursor.close();
       	personList = null;
       }
       return personList ;
   }
   
   //Fetch Expenses
   public ArrayList<ExpenseBean> getExpense(String where,String[] whereargs)
   { 
   	// For each matching expense the stored total goes into a Bundle under the expense currency,
   	// and getAmount runs two more queries to load its paid and spent splits. Returns null when
   	// nothing matches.
   	ArrayList<ExpenseBean> expenseList= new ArrayList<ExpenseBean>();
    columns = new String[]{Database.ExpenseID,Database.ExpDate,Database.ExpDesc,Database.ExpCurrency,Database.ExpAmount,Database.OID,Database.Status};
   	Cursor cursor = db.query(Database.expenseTable, columns, where, whereargs, null, null, null) ;

   	int eidIndex = cursor.getColumnIndex(Database.ExpenseID);
   	int date_index = cursor.getColumnIndex(Database.ExpDate);
   	int desc_index = cursor.getColumnIndex(Database.ExpDesc);
   	int curr_index = cursor.getColumnIndex(Database.ExpCurrency);
   	int amt_index = cursor.getColumnIndex(Database.ExpAmount);
   	int oid_index = cursor.getColumnIndex(Database.OID);
   	int status_index = cursor.getColumnIndex(Database.Status);
   	
   	if(cursor.moveToFirst())
   	{
       cursor.moveToFirst() ;
       while(!cursor.isAfterLast())
       {
       	BigDecimal bdAmt = BigDecimal.ZERO;
       	ExpenseBean object = new ExpenseBean();
       	int eid = cursor.getInt(eidIndex);
       	object.setId(eid);
       	object.setDate(cursor.getString(date_index));
   		object.setPlace(cursor.getString(desc_index));
   		String currency = cursor.getString(curr_index);
   		object.setOID(cursor.getString(oid_index));
   		object.setStatus(cursor.getInt(status_index));
   		object.setCurrency(currency);
   		
   		Bundle totalAmt = new Bundle();
   		totalAmt.putString(currency, cursor.getString(amt_index));
   		
   		// getAmount gives null when the expense has no split rows of that type, so the bean may
   		// hold null bundles.
   		object.setAmountPaid(getAmount(eid,amtpaid));//Multiselect
   		object.setAmountSpent(getAmount(eid,amtspent));//Multiselect
   				
       	object.setTotalSpent(totalAmt);
       	expenseList.add(object);
       	cursor.moveToNext();
       }
       cursor.close();
   	}
   	else
   	{
   		cursor.close();
   		expenseList = null;
   	}
   	return expenseList;
   }
   
   
   /**
    * Returns the split rows of one expense, read by column position in the order of columns. It
    * returns an empty list, not null, when the expense has none.
    */
   public ArrayList<ExpenseSplitBin> getExpenseSplits(int eid)
   {
	   ArrayList<ExpenseSplitBin>  splitList = new ArrayList<ExpenseSplitBin>();
	   columns = new String[]{Database.newPersonName,Database.Type,Database.ExpAmount,Database.OID,Database.ExpenseID};
	   Cursor cursor = db.query(Database.expenseSplitTable, columns, Database.ExpenseID+"=?", new String[]{String.valueOf(eid)}, null, null, null);
	   ExpenseSplitBin object;
	   if(cursor.moveToFirst())
	   {
		   while(!cursor.isAfterLast())
		   {
			   object  = new ExpenseSplitBin();
			   object.name = cursor.getString(0);
			   object.type = cursor.getString(1);
			   object.amount = cursor.getString(2);
			   object.oid = cursor.getString(3);
			   object.expid = cursor.getInt(4);
			   splitList.add(object);
			   cursor.moveToNext();
		   }
	   }
	   cursor.close();
	   return splitList;
	   
   }
   
   //Fetch legacy expenses
   public ArrayList<ExpenseBean> getLegacyExpense(String TripName,String[] names)
   { //USD_ExpenseDescription
	   // For each expense of the legacy <trip>_ExpenseDescription table, it loads the spent and
	   // paid arrays from the matching detail rows and stores them, with their total, as Bundles
	   // keyed by the expense currency. Returns null for an empty table.
	   ArrayList<ExpenseBean> expenseList= new ArrayList<ExpenseBean>();
	   columns = new String[]{"ID","Date","Description","Currency"};
   	       
	   Cursor cursor = db.query(quoteIdentifier(TripName + "_ExpenseDescription"), columns, null, null, null, null, null) ;
	       
	   int id_index = cursor.getColumnIndex("ID");
	   int date_index = cursor.getColumnIndex("Date");
	   int desc_index = cursor.getColumnIndex("Description");
	   int curr_index = cursor.getColumnIndex("Currency");
	   
       if(cursor.moveToFirst())
       { 
    	   cursor.moveToFirst() ;
           while(!cursor.isAfterLast())
           {
           	BigDecimal bdAmt = BigDecimal.ZERO;
           	ExpenseBean object = new ExpenseBean();
           	object.setId(cursor.getInt(id_index));
           	object.setDate(cursor.getString(date_index));
       		object.setPlace(cursor.getString(desc_index));
       		String currency = cursor.getString(curr_index);
       		object.setCurrency(currency);
   
       		// Both arrays hold one value per entry of names, in the same order.
       		BigDecimal[] spent = getLegacyAmount(cursor.getInt(id_index),amtspent,names,TripName);//Multiselect
       		BigDecimal[] paid = getLegacyAmount(cursor.getInt(id_index),amtpaid,names,TripName);//Multiselect
       		
       		// Example: paid amounts 30 and 12.50 give a total of 42.50, stored as the string form
       		// of the BigDecimal sum.
       		for(int i = 0;i<paid.length;i++)
       		{
       			// Only paid amounts are summed into the total.
       			bdAmt = bdAmt.add(paid[i]);
       		}
       		
       		Bundle totalAmt = new Bundle();
       		totalAmt.putString(currency, bdAmt.toString());
       		
       		Bundle amountSpent = new Bundle();
       		Bundle amountPaid = new Bundle();
       		
       		amountSpent.putStringArray(currency,Util.toStringArray(spent));
       		amountPaid.putStringArray(currency,Util.toStringArray(paid));
       		
       		object.setAmountPaid(amountPaid);//Multiselect
       		object.setAmountSpent(amountSpent);//Multiselect
       				
           	object.setTotalSpent(totalAmt);
           	expenseList.add(object);
           	cursor.moveToNext();
           }
           cursor.close();
       }
       else
       {
       	cursor.close();
       	expenseList = null;
       }
       return expenseList;
   }
   
   
   //Fetch Settlements
   public ArrayList<SettlementBin> getSettlements(String where,String whereargs[])
   {
	   // Reads matching Settlements rows into SettlementBins; the amount goes into the bin's
	   // amount Bundle under the row's currency, e.g. "EUR" mapped to "15.0". Returns null when
	   // nothing matches.
	   ArrayList<SettlementBin> settlements = new ArrayList<SettlementBin>();

	   columns = new String[]{Database.SID,Database.fromPerson,Database.toPerson,Database.ExpDate,Database.ExpCurrency,Database.ExpAmount,Database.Status,Database.OID};

	   Cursor cursor = db.query(Database.settlementTable, columns, where, whereargs, null, null, null) ;

	   int fpIndex = cursor.getColumnIndex(Database.fromPerson);
	   int tpIndex = cursor.getColumnIndex(Database.toPerson);
	   int dateIndex = cursor.getColumnIndex(Database.ExpDate);
	   int currencyIndex = cursor.getColumnIndex(Database.ExpCurrency);
	   int amountIndex = cursor.getColumnIndex(Database.ExpAmount);
	   int sidIndex = cursor.getColumnIndex(Database.SID);
	   int statusIndex = cursor.getColumnIndex(Database.Status);
	   int oidIndex = cursor.getColumnIndex(Database.OID);
	   
       if(cursor.moveToFirst())
       {
    	   cursor.moveToFirst() ;
           while(!cursor.isAfterLast())
           {
        	   SettlementBin object = new SettlementBin();
        	   
        	   object.setFromPerson(cursor.getString(fpIndex));
        	   object.setToPerson(cursor.getString(tpIndex));
        	   object.setDate(cursor.getString(dateIndex));
        	   object.setCurrency(cursor.getString(currencyIndex));
        	   object.setSID(cursor.getInt(sidIndex));
        	   
        	   object.setStatus(cursor.getInt(statusIndex));
        	   object.setOID(cursor.getString(oidIndex));
        	   object.getAmount().putString(cursor.getString(currencyIndex), cursor.getString(amountIndex));
        	   
        	   settlements.add(object);
        	   
        	   cursor.moveToNext();
           }
           cursor.close();
       }
       else
       {
    	   cursor.close();
    	   settlements = null;
       }

	   return settlements;
   }
   
   /**
    * Builds a Bundle mapping person name to amount string for one expense, from the Split rows
    * when type is amtspent and from the Paid rows when it is amtpaid; type must be one of these
    * two. Returns null when the expense has no rows of that type. If a person has two rows of the
    * same type, putString keeps the last one read.
    */
   public Bundle getAmount(int id,int type)
   { 
   	Cursor cursor = null;
   	String[] columns = new String[]{Database.newPersonName,Database.ExpAmount};
   	Bundle amountMap = new Bundle();
   	
   	if(type==amtspent)
   	{
   		cursor = db.query(Database.expenseSplitTable, columns, Database.ExpenseID+"="+id+" AND "+Database.Type+"='"+Database.typeSpent+"'", null,null, null, null);
   	}
   	
   	else if(type==amtpaid)
   	{
   		cursor = db.query(Database.expenseSplitTable,columns,Database.ExpenseID+"="+id+"  AND "+Database.Type+"='"+Database.typePaid+"'", null, null, null, null);
   	}
   	
   	int name_index = cursor.getColumnIndex(Database.newPersonName);
   	int amt_index = cursor.getColumnIndex(Database.ExpAmount);
   	
   	if(cursor.moveToFirst())
   	{
   		while(!cursor.isAfterLast())
   		{
   			amountMap.putString(cursor.getString(name_index), cursor.getString(amt_index));
   			cursor.moveToNext();
       }
   	cursor.close();
   	}
   	else
   	{
   		cursor.close();
   		amountMap = null;
   	}
   return amountMap;
   }

   /**
    * type amtspent reads the trip's _SpentDetails table and amtpaid its _PaidDetails table. Returns
    * one value per name, or null when no row has this ID.
    */
   public BigDecimal[] getLegacyAmount(int id,int type,String[] names,String TripName)
   { //USD_SpentDetails
   	Cursor cursor = null;
   	// Each person name is quoted and used as a column name, so the query returns each person's
   	// amount at that person's position in names.
   	String[] colnames = new String[names.length];
   	for(int i = 0;i<names.length;i++)
		colnames[i] = quoteIdentifier(names[i]);
   	
   	if(type==amtspent)
   	{
   		// ID is compared with the number in quotes, e.g. ID='7'.
   		cursor = db.query(quoteIdentifier(TripName + "_SpentDetails"),colnames, "ID='"+ id + "'", null,null, null, null);
   	}
   	
   	else if(type==amtpaid)
   	{
   		cursor = db.query(quoteIdentifier(TripName + "_PaidDetails"),colnames,"ID='"+ id + "'", null, null, null, null);
   	}
   	BigDecimal[] arr;
   	if(cursor.moveToFirst())
   	{
   		arr = new BigDecimal[names.length];
   		cursor.moveToFirst();
   		// If several rows share the ID, the array ends up with the last row's values.
   		while(!cursor.isAfterLast())
   		{
   			for(int j= 0;j<names.length;j++)
   			{
   				arr[j] = new BigDecimal(cursor.getString(j));
   			}
   			cursor.moveToNext();
       }
   	cursor.close();
   	}
   	else
   	{
   		cursor.close();
   		arr = null;
   	}
   return arr;
   }
  
   
  /**
   * Builds one list in three passes. The first gives sums per person, type and currency from the
   * trip's expense splits. The second adds "Settled" sums for each payer of a settlement, and the
   * third adds "Received" sums for each payee. Deleted settlements (status 2) are left out.
   */
  public ArrayList<IndividualBin> getIndDetails(int tripID)
  {

	  // Grouping by name, type and currency gives one row per combination, e.g. a person's two
	  // Split rows of 10 and 5 in USD become one Split sum of 15 in USD. Rows are ordered by
	  // currency, then name, then type.
	  String query = "Select e.currency,es.type,es.name,Sum(es.amount) from Expenses e" +
  		" Inner Join ExpenseSplit es on e.expenseid=es.expenseid where e.tripid="+tripID+
  		" group by es.name,es.type,e.currency order by e.currency,es.name,es.type";


	  	Cursor cursor = db.rawQuery(query, null);

	 	ArrayList<IndividualBin> binList = new ArrayList<IndividualBin>();
		
  		// On an empty result isAfterLast is already true, so the loop body never runs and the list
  		// stays empty.
  		cursor.moveToFirst();
  		while(!cursor.isAfterLast())
  		{
  			IndividualBin objBin = new IndividualBin();
  			objBin.setName(cursor.getString(2));
  			objBin.setCurrency(cursor.getString(0));
  			objBin.setAmount(new BigDecimal(cursor.getString(3)));
  			objBin.setType(cursor.getString(1));
  			binList.add(objBin);
  			cursor.moveToNext();
  		}
  		cursor.close();
  		
  		// Expense splits in the first pass are summed whatever the expense status; the SQL sum
  		// comes back as text and is parsed into a BigDecimal.
  		query = "Select currency,fromperson,Sum(amount) from Settlements where tripid="+tripID+" and status!=? group by fromperson,currency";
  		cursor = db.rawQuery(query, new String[]{"2"});
  		
  		cursor.moveToFirst();
  		while(!cursor.isAfterLast())
  		{
  			IndividualBin objBin = new IndividualBin();
  			objBin.setName(cursor.getString(1));
  			objBin.setCurrency(cursor.getString(0));
  			objBin.setAmount(new BigDecimal(cursor.getString(2)));
  			objBin.setType("Settled");
  			binList.add(objBin);
  			cursor.moveToNext();
  		}
  		cursor.close();
  		
  		query = "Select currency,toperson,Sum(amount) from Settlements where tripid="+tripID+" and status!=? group by toperson,currency";
  		cursor = db.rawQuery(query, new String[]{"2"});
  		
  		cursor.moveToFirst();
  		while(!cursor.isAfterLast())
  		{
  			IndividualBin objBin = new IndividualBin();
  			objBin.setName(cursor.getString(1));
  			objBin.setCurrency(cursor.getString(0));
  			objBin.setAmount(new BigDecimal(cursor.getString(2)));
  			objBin.setType("Received");
  			binList.add(objBin);
  			cursor.moveToNext();
  		}
  		cursor.close();

  		return binList;
  }
  
  /**
   * Sums the person's split amounts in the trip, and separately the settlements they sent or
   * received. SUM over no rows is NULL, which getDouble reads as 0. The person may be deleted only
   * when both sums are 0, and that also holds when every amount they have is 0.
   */
  public boolean canDeletePerson(int tid,String name)
  {
	  String query = "Select Sum(es.amount) as TotalAmount from Expenses e" +
	  		" Inner Join ExpenseSplit es on e.expenseid=es.expenseid where e.tripid="+tid+" and es.name=?";
	  Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
	  double psAmt = 0, settAmt = 0;
	  	
	  if(cursor.moveToFirst())
	  {
		  
		  psAmt = cursor.getDouble(0);
	  }
	  cursor.close();
	  
	  query = "Select Sum(amount) from Settlements where tripid="+tid+" and (fromperson=? OR toperson=?)";
	  cursor = db.rawQuery(query, new String[]{String.valueOf(name), String.valueOf(name)});
	  if(cursor.moveToFirst())
		  settAmt  = cursor.getDouble(0);
	  cursor.close();
	  
	  return (psAmt == 0 && settAmt == 0);
  }
   
   
   /**
    * Lists each distinct currency used by the trip's expenses in an array sized by the row count;
    * returns null when the trip has no expenses.
    */
   public String[] getCurrenciesUsed(int tripid)
   {
	   System.out.println("In get currencies");
	   
	   Cursor cursor  = db.rawQuery("SELECT DISTINCT currency FROM Expenses where tripid="+tripid, null);
	   
	   String[] currencies = new String[cursor.getCount()];
		   
	   if(cursor.moveToFirst())
	   {
		   int i = 0;
		   cursor.moveToFirst();
		   while(!cursor.isAfterLast())
		   {
			   currencies[i] = cursor.getString(0);
			   i++;
			   cursor.moveToNext();
		   }
		   cursor.close();
	   }
	   else
	   {
		   cursor.close();
		   currencies = null;
	   }
	   return currencies;
   }
   
   /**
    * Reads matching CurrencyRates rows by column position and parses each rate from its text into
    * a BigDecimal. Returns null when nothing matches.
    */
   public ArrayList<CurrencyContainer> getConversionRates(String where,String[] whereargs)
   {
       Cursor cursor = db.query(currencyTable, new String[]{Database.keyFrom,Database.keyTo,Database.keyRate,Database.Status, Database.OID}, where, whereargs, null, null, null);

       ArrayList<CurrencyContainer> currencyRates = new ArrayList<CurrencyContainer>(); 
       if(cursor.moveToFirst())
       {
    	   cursor.moveToFirst() ;
           while(!cursor.isAfterLast())
           {
        	   CurrencyContainer objRates = new CurrencyContainer();
        	   objRates.setfromCurr(cursor.getString(0));
        	   objRates.settoCurr(cursor.getString(1));
        	   objRates.setRate(new BigDecimal(cursor.getString(2)));
        	   objRates.setStatus(cursor.getInt(3));
        	   objRates.setOID(cursor.getString(4));
        	   currencyRates.add(objRates);
        	   cursor.moveToNext();
           }
           cursor.close();
       }
       else
       {
    	   cursor.close();
    	   currencyRates = null;
       }
       return currencyRates;
   }
   
   /**
    * Maps from-currency to rate for one legacy rate table, given its full name. The map keys are
    * from-currencies only, so of two rows with the same from-currency the later one read wins.
    * Returns null for an empty table.
    */
   public Map<String,BigDecimal> getLegacyConversionRates(String table)
   {
   	Cursor cursor = db.query(quoteIdentifier(table),new String[]{fromCurr,toCurr,rate},null, null, null, null, null);
   	Map<String,BigDecimal> expRates;
   	
   	if(cursor.moveToFirst())
   	{
   		expRates = new HashMap<String,BigDecimal>();
   		cursor.moveToFirst() ;
           while(!cursor.isAfterLast())
           {
           	expRates.put(cursor.getString(cursor.getColumnIndex(fromCurr)),
           			new BigDecimal(cursor.getString(cursor.getColumnIndex(rate))));
           	cursor.moveToNext();
           }
           cursor.close();
   	}
   	else
   	{
   		cursor.close();
   		expRates = null;
   	}
   	return expRates;
   }

   /**
    * Removes one expense from the three legacy tables of the named trip.
    */
   public void deleteExpense(String table,int id)
   {
   	db.delete(quoteIdentifier(table+"_ExpenseDescription"), "ID='"+id+"'", null);
   	db.delete(quoteIdentifier(table+"_SpentDetails"), "ID='"+id+"'", null);
   	db.delete(quoteIdentifier(table+"_PaidDetails"), "ID='"+id+"'", null);
   }
   
   /**
    * With delete true, every row of the trip goes, the NTrips row included. With delete false, the
    * NTrips row stays with status 2 and only its child rows are removed, and only when the status
    * update raised no exception.
    */
   public void deleteTrip(int tripID,boolean delete)
   {
	   if(delete)
	   {
		   db.execSQL("Delete from "+personTable+" where "+TripID+"="+tripID);
		   // Split rows are deleted before expenses because the subquery finds their expense IDs
		   // in Expenses; deleting the expenses first would leave nothing for it to match.
		   db.execSQL("Delete from "+expenseSplitTable+" where "+ ExpenseID +" in (Select "+ExpenseID+" from "+expenseTable+" where "+TripID+"="+tripID+")");
		   db.execSQL("Delete from "+expenseTable+" where "+TripID+"="+tripID);
		   db.execSQL("Delete from "+settlementTable+" where "+TripID+"="+tripID);
		   db.execSQL("Delete from "+ currencyTable +" where "+TripID+"="+tripID);
		   db.execSQL("Delete from "+newTripTable+" where "+TripID+"="+tripID);
		   
	   }
	   else
	   {
		   if(insertValues(newTripTable, new String[]{Status}, new String[]{String.valueOf(2)}, "Update", TripID+"="+tripID))
		   {  
			   db.execSQL("Delete from "+personTable+" where "+TripID+"="+tripID);
			   db.execSQL("Delete from "+expenseSplitTable+" where "+ ExpenseID +" in (Select "+ExpenseID+" from "+expenseTable+" where "+TripID+"="+tripID+")");
			   db.execSQL("Delete from "+expenseTable+" where "+TripID+"="+tripID);
			   db.execSQL("Delete from "+settlementTable+" where "+TripID+"="+tripID);
			   db.execSQL("Delete from "+ currencyTable +" where "+TripID+"="+tripID);
		   }
	   }
   }
   
   /**
    * Drops the five legacy tables of one trip, then removes its row from the legacy Trips table;
    * IF EXISTS skips a table that is already gone.
    */
   public void deleteTrip(String table)
   {
   	db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(table+"_overall"));
   	db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(table+"_ExpenseDescription"));
   	db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(table+"_SpentDetails"));
   	db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(table+"_PaidDetails"));
   	db.execSQL("DROP TABLE IF EXISTS "+quoteIdentifier(table+"Currencies"));

	db.delete(TableName, TripNames+"=?", new String[]{table});
   }

   /**
    * Wraps a name in double quotes and doubles any quote inside it, so SQLite reads it as one
    * identifier: My"Trip becomes "My""Trip".
    */
   private static String quoteIdentifier(String name)
   {
	   return "\"" + name.replace("\"", "\"\"") + "\"";
   }
   
   /**
    * Deletes the rows of table that match where and whereargs; a null where deletes every row in
    * that table.
    */
   public void deleteData(String table,String where,String[] whereargs){
   	db.delete(table, where, whereargs);
   }
   
}
