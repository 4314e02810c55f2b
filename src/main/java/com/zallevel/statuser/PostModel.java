/*
 * Loads pages of posts through the shared API object in one of three modes chosen by the
 * constructor's category: a category id of 0 or more, -1 for a list of post ids, or -2 for a text
 * search. Callers set the query, a paging id or the ids string, call getRequest, then read the
 * array through get and check haveSomeError. getRequest resets the paging ids and ids string after
 * each request, so they must be set again for the next page. getQueryCount sends a separate count
 * request for a query.
 */
package com.zallevel.statuser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostModel {

    /**
     * Null before the first request and after a failed one.
     */
    JSONArray receiver_data;
    private int category;
    private String query;
    private int after_id;
    private int before_id;
    private String ids;

    private boolean some_error = false;

    private static final String API_METHOD_BY_CATEGORY_NAME = "getPostsByCategory";
    private static final String API_METHOD_BY_QUERY = "getPostsByQuery";
    private static final String API_METHOD_COUNT_BY_QUERY = "getPostsCountByQuery";
    private static final String API_METHOD_BY_IDS_NAME = "getPostsByIds";
    private static final String API_CATEGORY_KEY = "category";
    private static final String API_LIMIT_KEY = "limit";
    private static final String API_QUERY_KEY = "query";
    private static final String API_AFTER_ID_KEY = "after_id";
    private static final String API_BEFORE_ID_KEY = "before_id";
    private static final String API_IDS_KEY = "ids";


    /**
     * Page size sent as the limit param.
     */
    static final int PER_REQUEST = 25;

    PostModel(int category) {
        this.category = category;
    }

    void setQuery(String query) {
        this.query = query;
    }

    void setAfterId(int after_id) {
        this.after_id = after_id;
    }

    void setBeforeId(int before_id) {
        this.before_id = before_id;
    }

    void setIds(String ids) {
        this.ids = ids;
    }

    public void getRequest() {

        this.receiver_data = null;

        // Only search mode raises the timeout; because the loader keeps it, later requests also
        // use 15 until it is changed again.
        switch (this.category) {
            case -2:
                Statuser.api.setTimeout(15);
                Statuser.api.setMethod(API_METHOD_BY_QUERY);
                break;
            case -1:
                Statuser.api.setMethod(API_METHOD_BY_IDS_NAME);
                break;
            default:
                Statuser.api.setMethod(API_METHOD_BY_CATEGORY_NAME);
                break;
        }

        // Goes through setParams, which wraps each key as data[key].
        Statuser.api.setParams(getRequestParams());
        this.receiver_data = Statuser.api.getJSONArray();

        if (this.receiver_data == null) {
            errorHandler();
        }

        // Clean
        this.after_id = 0;
        // Category and query stay set, so a search can be repeated with only a new paging id.
        this.before_id = 0;
        this.ids = "";
    }

    public JSONArray get() {
        return this.receiver_data;
    }

    /**
     * Example: category 4 with after_id 120 gives category=4, limit=25, after_id=120. When both
     * paging ids are set, after_id is used.
     */
    private Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();

        if (this.category >= 0) {
            params.put(API_CATEGORY_KEY, String.valueOf(this.category));
            params.put(API_LIMIT_KEY, String.valueOf(PER_REQUEST));

            if (this.after_id > 0) {
                params.put(API_AFTER_ID_KEY, String.valueOf(this.after_id));
            } else if (this.before_id > 0) {
                params.put(API_BEFORE_ID_KEY, String.valueOf(this.before_id));
            }
        } else if (this.category == -1) {
            // The ids string is sent as given, for example the comma-joined string that
            // Favorites.getIdsString builds; no limit is sent in this mode.
            params.put(API_IDS_KEY, this.ids);
        } else if (this.category == -2) {
            params.put(API_LIMIT_KEY, String.valueOf(PER_REQUEST));
            params.put(API_QUERY_KEY, this.query);

            if (this.after_id > 0) {
                params.put(API_AFTER_ID_KEY, String.valueOf(this.after_id));
            } else if (this.before_id > 0) {
                params.put(API_BEFORE_ID_KEY, String.valueOf(this.before_id));
            }
        }

        return params;
    }

    /**
     * Reading the flag clears it, so each error is reported once and a second call returns false.
     */
    boolean haveSomeError() {

        boolean result = false;

        if (some_error == true) {
            some_error = false;
            result = true;
        }

        return result;
    }

    private void errorHandler() {
        some_error = true;
    }

    /**
     * Appends the elements of each non-null array in argument order and skips nulls. Example:
     * [1,2], null, [3] gives [1,2,3].
     */
    JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Returns -1 when the response is null or has no "count". The 20 timeout set here stays on the
     * loader for later requests.
     */
    int getQueryCount(String query) {

        int result = -1;

        Statuser.api.setMethod(API_METHOD_COUNT_BY_QUERY);
        Statuser.api.setParam(API_QUERY_KEY, query);
        Statuser.api.setTimeout(20);

        JSONObject object = Statuser.api.getJSONObject();
        if (object != null) {
            try {
                result = object.getInt("count");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
