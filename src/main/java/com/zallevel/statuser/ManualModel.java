/*
 * Requests the help items from the API method getManualItems and sends the stored version name as
 * the data[version] param. setVersion must be called before get, or the version param is null.
 */
package com.zallevel.statuser;

import org.json.JSONArray;

public class ManualModel {
    private String version_name;

    private static final String API_METHOD_NAME = "getManualItems";
    private static final String API_VERSION_KEY = "version";

    public void setVersion(String version_name) {
        this.version_name = version_name;
    }

    public JSONArray get() {
        Statuser.api.setMethod(API_METHOD_NAME);
        Statuser.api.setParam(API_VERSION_KEY, this.version_name);
        return Statuser.api.getJSONArray();
    }
}
