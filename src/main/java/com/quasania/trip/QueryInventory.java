/*
 * Runs at launch to settle whether the app runs as premium or standard, stores that choice in
 * shared preferences, and always ends by starting MainActivity. When a type is already stored, it
 * goes straight on. Otherwise it may request INTERNET permission and runs checkIfPremium. That
 * method shows a blocking progress dialog, sets up IabHelper and queries the inventory
 * asynchronously. mGotInventoryListener then writes premium or standard and calls
 * callMainActivity, which dismisses the dialog and finishes this activity. onDestroy disposes the
 * helper.
 */
package com.quasania.trip;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quasania.util.IabHelper;
import com.quasania.util.IabResult;
import com.quasania.util.Inventory;
import com.quasania.util.Purchase;

public class QueryInventory extends AppCompatActivity {

	private Context context;
	ProgressDialog dialog;
	IabHelper mHelper;
	SharedPreferences settings;
	/**
	 * Request code that onRequestPermissionsResult matches to recognise its own INTERNET request.
	 */
	private static final int REQUEST_INTERNET = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		settings = getSharedPreferences(getString(R.string.preferencefile), Context.MODE_PRIVATE);
		String app_type = settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref));
		
		// The billing check runs only while no type is stored; after premium or standard has been
		// written, later launches skip straight to MainActivity.
		if(app_type.equals(getString(R.string.no_pref))){
			
			int permissionCheckInternet = ContextCompat.checkSelfPermission(this,
		        Manifest.permission.INTERNET);
			
			if(permissionCheckInternet != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(this, 
		        		new String[]{Manifest.permission.INTERNET}, 
		        		REQUEST_INTERNET);
			}
			
			checkIfPremium();
		}else{
			callMainActivity();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_INTERNET: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                
	            	checkIfPremium();
	            } else {
	            	
	            	// A denied or cancelled request stores standard, so later launches skip the
	            	// permission prompt and the billing check.
	            	SharedPreferences.Editor editor = settings.edit();
	    			editor.putString(getString(R.string.app_type_key), getString(R.string.standard_version));
	    			editor.commit();
	            	callMainActivity();
	            }
	            break;
	        }
	    }
	}
	
	public void checkIfPremium(){
		
		String base64EncodedPublicKey = getString(R.string.InAppBillingKey);
		
		// The dialog can't be cancelled, which holds the user here until the inventory listener or
		// callMainActivity dismisses it.
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(android.R.style.Animation_Dialog);
		dialog.setCancelable(false);
		dialog.show();
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connected network, a toast is shown and the stored type is left unset, so the
		// next launch tries again.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			try {
                      // Creating the helper and starting setup are wrapped together; an exception
                      // from either leaves the type unset and moves on to MainActivity.
                      mHelper = new IabHelper(context, base64EncodedPublicKey);
                
                      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
	
                          @Override
                          public void onIabSetupFinished(IabResult result) {
                    		  
                              // The inventory is queried only after setup reports success; the
                              // result arrives in mGotInventoryListener.
                              if (result.isSuccess()) {
                            	  mHelper.queryInventoryAsync(mGotInventoryListener);
                              }
                          }
                      });
              } catch (Exception e) {	
            	  e.printStackTrace();
            	  callMainActivity();
              }
		}else{
			Toast.makeText(context, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			callMainActivity();
		}
	}

	

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		  public void onQueryInventoryFinished(IabResult result,
		  Inventory inv) {
			  // A failed query with no inventory stores standard; every other case reads the
			  // inventory.
			  if (inv == null && result.isFailure()) {
				  
				  SharedPreferences.Editor editor = settings.edit();
		  		  editor.putString(getString(R.string.app_type_key), getString(R.string.standard_version));
		  		  editor.commit();
			  } else {
				 System.out.println("Inventory is  not null");
		    	 Purchase premiumPurchase = inv.getPurchase(getString(R.string.product_id));
		    	 // Premium needs both a purchase of the configured product and a matching
		    	 // developer payload; a purchase with any other payload is stored as standard.
		    	 boolean premium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
		    	 
		    	 SharedPreferences.Editor editor = settings.edit();
		    	 if (premium){
		    		
		    		editor.putString(getString(R.string.app_type_key), getString(R.string.premium_version));
		    	 }
		    	 else{
		    		editor.putString(getString(R.string.app_type_key), getString(R.string.standard_version));
		    	 } 
		    	 editor.commit();
			}
			  
			// The dialog is dismissed here and again in callMainActivity; each call checks
			// isShowing first.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			callMainActivity();
		  }
		};
	   
		/**
		 * Every path out of this activity passes through here, so the progress dialog is closed
		 * before finish removes the activity from the back stack.
		 */
		public void callMainActivity(){
			
			if(dialog != null && dialog.isShowing())
				dialog.dismiss();
			
			Intent intent = new Intent(context, MainActivity.class);
			startActivity(intent);
			finish();
		}
		
	   @Override
	   public void onDestroy() {
		   super.onDestroy();
	      	   // Releases the billing helper and drops the reference when the activity goes away.
	      	   if (mHelper!=null) mHelper.dispose();
	      	   mHelper = null;
	   }
	   
	   public boolean verifyDeveloperPayload(Purchase purchase){
		   
		   String payload = purchase.getDeveloperPayload();
		   // Exact string equality against a resource value; any difference means the purchase is
		   // not counted as premium.
		   return payload.equals(getString(R.string.payload));
		   
	   }
}
