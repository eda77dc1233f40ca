/*
 * Fetches one currency conversion rate off the UI thread and hands it back to the calling
 * activity, which must implement OnRateRecieved. onPreExecute shows a progress dialog that cannot
 * be cancelled. doInBackground builds the request from the rates_url resource plus the from and to
 * codes, and onPostExecute closes the dialog and passes the result on. The result is the quote
 * field inside the JSON info object. It is the string 1 when the body is empty, has no info field
 * or fails to parse, and it is null when the request throws IOException.
 */
package com.quasania.trip;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrencyRates extends AsyncTask<String, Void, String> {
	Context ourContext;
	ProgressDialog dialog;
	/**
	 * Set in doInBackground and read back in onPostExecute or onCancelled to label the result.
	 */
	private String fromCurr, toCurr;
	public interface OnRateRecieved{
	      public void passRate(String fromCurr,String toCurr,String result);
	      public void onTaskCancelled(String toCurr,String fromCurr);
    } 
	OnRateRecieved mRecieved;
	/**
	 * The context must implement OnRateRecieved; otherwise the cast throws ClassCastException.
	 */
	public GetCurrencyRates(Context context) {
		ourContext = context;
		 mRecieved = (OnRateRecieved) ourContext;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.v("tag", "In pre exceute");
		dialog = new ProgressDialog(ourContext);

		View pdView = LayoutInflater.from(ourContext).inflate(
				R.layout.progressbarlayout, null);
		dialog.setMessage(ourContext.getString(R.string.fetchingrates));
		dialog.setCancelable(false);
		dialog.setView(pdView);
		dialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		String s = null;
		try {
			// params must hold the source code and then the target code; the query asks for the
			// rate of an amount of 1.
			fromCurr = params[0];
			toCurr = params[1];
			String url = ourContext.getString(R.string.rates_url) + "&from="
					+ fromCurr + "&to=" + toCurr + "&amount=1&format=1";

			s = downloadUrl(url);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;

	}

	private String downloadUrl(String myurl) throws IOException {
		InputStream is = null;

		try {
			URL url = new URL(myurl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			is = urlConnection.getInputStream();

			StringBuffer buffer = new StringBuffer();
			if (is == null) {
				return "1";
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			String line;
			while ((line = reader.readLine()) != null) {
				// Since it's JSON, adding a newline isn't necessary (it won't
				// affect parsing)
				// But it does make debugging a *lot* easier if you print out the
				// completed
				// buffer for debugging.
				buffer.append(line + "\n");
			}

			if (buffer.length() == 0) {
				return "1";
			}
			// rate starts at 1, so a JSON parse error also returns 1.
			String rate = "1";
			String content = buffer.toString();
			JSONObject obj;
			String jsonID = "info";
			try {
				obj = new JSONObject(content);

				if (obj.has(jsonID)) {
					JSONObject obj1 = obj.getJSONObject(jsonID);
					// The quote comes back as text, so a numeric quote is returned in its string
					// form.
					rate = obj1.getString("quote").toString();
					return rate;
				} else {
					return "1";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return rate;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	// Reads an InputStream and converts it to a String.
	public String readIt(InputStream stream, int len) throws IOException,
			UnsupportedEncodingException {
		// A single read may fill fewer than len chars; the rest stay as zero chars, so the
		// returned string is always len long.
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[len];
		reader.read(buffer);
		return new String(buffer);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// result is null when the download threw.
		mRecieved.passRate(fromCurr,toCurr,result);
	}
	
	@Override
	protected void onCancelled(String result) {    
	    if(dialog != null && dialog.isShowing()){
	        dialog.dismiss();
	    }
	    Toast.makeText(ourContext, "Cannot Connect to the server", Toast.LENGTH_SHORT).show();
	    // Passes the codes as to and then from, the order the interface declares.
	    mRecieved.onTaskCancelled(toCurr,fromCurr);
	  }
}
