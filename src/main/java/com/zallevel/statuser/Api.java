/*
 * Builds GET request URLs for one remote API and fetches their JSON through a JSONLoader. Callers
 * set a method name and optional params, then call getJSONObject or getJSONArray. Those calls
 * compose the URL from the base address, the method, the version and key entries read from string
 * resources, and the custom params, then send it. Building a URL clears the method and params, so
 * each request must set them again. The timeout stored on the loader is not cleared and carries
 * into later requests.
 */
package com.zallevel.statuser;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {

    /**
     * One loader serves every request made through this instance, so timeout values set through
     * setTimeout stay in effect for later requests.
     */
    private JSONLoader json_loader;
    private Context context;
    private String method_name;
    private Map<String, String> params;

    Api(Context c) {
        this.context = c;
        this.json_loader = new JSONLoader();
    }

    public void setMethod(String method_name) {
        this.method_name = method_name;
    }

    /**
     * Copies each entry through finalSetParam, so it adds to any params already set instead of
     * replacing them; a null map throws NullPointerException.
     */
    public void setParams(Map<String, String> params) {

        for (Map.Entry<String, String> param : params.entrySet()) {
            finalSetParam(param.getKey(), param.getValue());
        }
    }

    public void setParam(String param_key, String param_value) {
        finalSetParam(param_key, param_value);
    }

    public void setParam(String param_key, int param_value) {
        finalSetParam(param_key, String.valueOf(param_value));
    }

    /**
     * Creates the map on first use, and a repeated key overwrites the earlier value. Example: key
     * "ids" with value "3,5" is stored as "data[ids]" -> "3,5".
     */
    private void finalSetParam(String param_key, String param_value) {

        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }

        this.params.put("data[" + param_key + "]", param_value);
    }

    /**
     * Reads the fixed entries from string resources on every call: the API version and the key
     * value, each under a parameter name also taken from resources.
     */
    private Map<String, String> getRegularParams() {

        Map<String, String> params = new HashMap<String, String>();

        params.put(this.context.getResources().getString(R.string.api_version_rkey),
                this.context.getResources().getString(R.string.api_version_value));

        params.put(this.context.getResources().getString(R.string.api_secret_key_rkey),
                this.context.getResources().getString(R.string.api_secret_key_value));

        return params;
    }

    /**
     * Sets the connect and socket timeouts to the same value on the shared loader.
     */
    public void setTimeout(int timeout) {
        this.json_loader.user_timeout_connection = timeout;
        this.json_loader.user_timeout_socket = timeout;
    }

    public String getRequestUrl() {

        // Initialize builder
        Uri.Builder uri_builder = Uri.parse(this.context.getResources().getString(R.string.api_url)).buildUpon();

        // Insert method name in Uri builder
        uri_builder.appendQueryParameter(this.context.getResources().getString(R.string.api_method_rkey), this.method_name);

        // Custom request params and Regular request params
        Map<String, String> request_params = new HashMap<String, String>();
        // Custom params are put after the fixed ones, so if a final key is identical the custom
        // value wins.
        request_params.putAll(this.getRegularParams());

        if (this.params != null) {
            request_params.putAll(this.params);
        }

        // Insert params in Uri builder
        for (Map.Entry<String, String> param : request_params.entrySet()) {
            // HashMap iteration order is used, so the order of query parameters is not fixed from
            // one call to the next.
            uri_builder.appendQueryParameter(param.getKey(), param.getValue());
        }

        // Clean
        this.method_name = null;
        // Resetting here makes each URL one-shot: the next request starts with no method and no
        // leftover params.
        this.params = null;

        // Return result
        return uri_builder.build().toString();
    }

    /**
     * The URL is built, and the method and params are cleared, before the request is sent.
     */
    public JSONObject getJSONObject() {
        this.json_loader.sendRequest(this.getRequestUrl());
        return this.json_loader.getJSONObject();
    }

    public JSONArray getJSONArray() {
        this.json_loader.sendRequest(this.getRequestUrl());
        return this.json_loader.getJSONArray();
    }
}
