package com.zallevel.statuser;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking GET of one JSON document. The body of the last request is kept for getJSONObject and
 * getJSONArray, which give null when the request failed or the body is not of that type.
 */
public class JSONLoader {

	// Timeouts in seconds, set through Api.setTimeout
	int user_timeout_connection = 10;
	int user_timeout_socket = 10;

	private String response_body;

	public void sendRequest(String url) {
		this.response_body = null;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), this.user_timeout_connection * 1000);
		HttpConnectionParams.setSoTimeout(client.getParams(), this.user_timeout_socket * 1000);

		try {
			HttpResponse response = client.execute(new HttpGet(url));

			// Any other status leaves the body null, so both getters give null.
			if (response.getStatusLine().getStatusCode() == 200) {
				this.response_body = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public JSONObject getJSONObject() {
		try {
			return (this.response_body != null) ? new JSONObject(this.response_body) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getJSONArray() {
		try {
			return (this.response_body != null) ? new JSONArray(this.response_body) : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
