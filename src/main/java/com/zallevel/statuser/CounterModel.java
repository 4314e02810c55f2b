/*
 * Fetches today's and total counter values from the API method getCounters when constructed and
 * keeps them in two int fields. A null or empty response, or a missing key, sets the error flag
 * read by haveSomeError. On error the counters stay 0, or keep "today" if only "total" failed.
 */
package com.zallevel.statuser;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterModel {

    private static final String API_METHOD_NAME = "getCounters";
    private boolean any_error = false;

    int counters_today;
    int counters_total;

    CounterModel() {

        JSONObject counters_object = this.getJSONObject();
        if (counters_object != null && counters_object.length() > 0) {
            try {
                this.counters_today = counters_object.getInt("today");
                this.counters_total = counters_object.getInt("total");
            } catch (JSONException e) {
                e.printStackTrace();
                errorHandler();
            }
        } else {
            errorHandler();
        }
    }

    private JSONObject getJSONObject() {
        Statuser.api.setMethod(API_METHOD_NAME);
        return Statuser.api.getJSONObject();
    }

    boolean haveSomeError() {
        return this.any_error;
    }

    private void errorHandler() {
        this.any_error = true;
    }
}
