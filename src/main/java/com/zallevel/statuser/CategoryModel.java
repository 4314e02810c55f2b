/*
 * Fetches the category list from the API method getCategories when constructed and indexes each
 * category JSON object by its "id" in a SparseArray. Later calls read only that index: lookup by
 * id, the count, a copy re-keyed by "position", or a zero-based list index. A failed fetch or
 * parse sets a flag that callers read through haveSomeError.
 */
package com.zallevel.statuser;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryModel {

    private static final String API_METHOD_NAME = "getCategories";

    /**
     * Keyed by category id and filled only in the constructor.
     */
    private SparseArray<JSONObject> data;

    private boolean any_error = false;

    CategoryModel() {
        JSONArray categories_array = this.getJSONArray();
        JSONObject category_object;

        this.data = new SparseArray<JSONObject>();

        // A null or empty array counts as an error and leaves data empty.
        if (categories_array != null && categories_array.length() > 0) {
            for (int i = 0; i < categories_array.length(); i++) {
                category_object = null;

                try {
                    category_object = categories_array.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorHandler();
                }

                try {
                    data.put(category_object.getInt("id"), category_object);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorHandler();
                }
            }
        } else {
            errorHandler();
        }
    }


    int getCount() {
        return this.data.size();
    }

    /**
     * Reads ids 1 through size(), so it relies on ids running consecutively from 1. It re-keys
     * each object by "position". Example: ids 1,2,3 with positions 2,1,3 give keys 1,2,3 holding
     * ids 2,1,3. A missing "position" makes the whole result null.
     */
    SparseArray<JSONObject> getCategories() {
        SparseArray<JSONObject> sort_data = new SparseArray<JSONObject>();

        for (int i = 0; i < this.data.size(); i++) {
            JSONObject item = this.data.get(i + 1);

            try {
                sort_data.put(item.getInt("position"), item);
            } catch (JSONException e) {
                e.printStackTrace();
                sort_data = null;
                break;
            }
        }

        return sort_data;
    }

    /**
     * Returns null for an id that was not in the response.
     */
    JSONObject getCategoryById(int id) {
        if (this.data != null) {
            return this.data.get(id);
        } else {
            return null;
        }
    }

    /**
     * No params are set, so the request carries only the method and the fixed entries added by
     * Api.
     */
    private JSONArray getJSONArray() {
        Statuser.api.setMethod(API_METHOD_NAME);
        return Statuser.api.getJSONArray();
    }

    /**
     * Category positions start at 1, so position 3 gives index 2. Returns -1 for an unknown id or
     * a missing position.
     */
    int getSlidingListPositionById(int category_id) {

        int position = -1;
        JSONObject category = this.getCategoryById(category_id);
        if (category != null) {
            try {
                // convert position of category object to array index
                position = category.getInt("position") - 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return position;
    }

    boolean haveSomeError() {
        return this.any_error;
    }

    private void errorHandler() {
        this.any_error = true;
    }
}
