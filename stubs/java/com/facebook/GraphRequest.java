// Stand-in for the Facebook SDK's GraphRequest: there is no Graph service here, so a request
// runs and no data arrives.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest();
	}

	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
	}
}
