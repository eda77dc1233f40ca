/*
 * Checks the stored app type first and leaves at once if it is already premium. Otherwise it sets
 * up the billing helper asynchronously and starts the purchase only once setup succeeds. The
 * success path and both failure paths end in finish(), so the activity shows no screen of its own.
 */
package com.quasania.trip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quasania.util.IabHelper;
import com.quasania.util.IabResult;
import com.quasania.util.Purchase;

/**
 * Buy Premium. Runs the billing purchase flow for R.string.product_id; a purchase whose payload
 * checks out stores premium_version under app_type_key, as QueryInventory does. It always closes.
 */
public class PurchaseActivity extends AppCompatActivity {
	/**
	 * Request code handed to launchPurchaseFlow to tag this purchase's result.
	 */
	private static final int PURCHASE_REQUEST = 10001;
	private IabHelper mHelper;
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences(getString(R.string.preferencefile), Context.MODE_PRIVATE);
		// A missing key falls back to no_pref.
		if (settings.getString(getString(R.string.app_type_key), getString(R.string.no_pref)).equals(getString(R.string.premium_version))) {
			Toast.makeText(this, "You already have the premium version", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mHelper = new IabHelper(this, getString(R.string.InAppBillingKey));
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess())
					mHelper.launchPurchaseFlow(PurchaseActivity.this, getString(R.string.product_id), PURCHASE_REQUEST, mPurchaseFinishedListener, getString(R.string.payload));
				else
					purchaseFailed();
			}
		});
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// All three must hold: a successful result, a purchase object, and the same payload
			// string this activity sent at launch.
			if (result.isSuccess() && purchase != null && getString(R.string.payload).equals(purchase.getDeveloperPayload())) {
				// commit() writes synchronously, so the flag is stored before finish() runs.
				settings.edit().putString(getString(R.string.app_type_key), getString(R.string.premium_version)).commit();
				Toast.makeText(PurchaseActivity.this, "Thank you for upgrading to premium", Toast.LENGTH_LONG).show();
				finish();
			} else
				purchaseFailed();
		}
	};

	private void purchaseFailed() {
		Toast.makeText(this, "The purchase did not go through", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mHelper is still null when onCreate returned early for a premium user.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
}
