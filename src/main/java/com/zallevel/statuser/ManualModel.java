package com.zallevel.statuser;

import org.json.JSONArray;

/**
 * Fetches help items for one app version. The version param is sent as stored, so call setVersion
 * before get().
 */
public class ManualModel {
    private String version_code;

    private static final String API_METHOD_NAME = "getManualItems";
    private static final String API_VERSION_KEY = "version";

    public void setVersion(String version_code) {
        this.version_code = version_code;
    }

    public JSONArray get() {
        Statuser.api.setMethod(API_METHOD_NAME);
        Statuser.api.setParam(API_VERSION_KEY, this.version_code);
        return Statuser.api.getJSONArray();
    }
}
