/*
 * Downloads a map from category id to keyword list when constructed and matches a search query
 * against it. getId trims the query and compares it with every keyword of every category through
 * Statuser.equalsIgnoreCase. It returns the id of the last match, in key iteration order, as an
 * Integer, or null. The map is static, so each new instance replaces it for all instances.
 */
package com.zallevel.statuser;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferCategory {

    private static JSONObject keywords_categories;

    private static final String API_METHOD_NAME = "getCategoriesKeywords";

    OfferCategory() {
        Statuser.api.setMethod(API_METHOD_NAME);
        keywords_categories = Statuser.api.getJSONObject();
    }

    public Integer getId(String query) {
        Integer category_id = null;

        if (keywords_categories != null && query != null) {

            Iterator<String> iter = keywords_categories.keys();

            while (iter.hasNext()) {
                String key = iter.next();

                try {
                    JSONArray keywords = keywords_categories.getJSONArray(key);

                    for (int i = 0; i < keywords.length(); i++) {

                        if (Statuser.equalsIgnoreCase(keywords.get(i).toString(), query.trim())) {
                            // There is no break, so a match under a later key overrides this one.
                            category_id = Integer.valueOf(key);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return category_id;
    }
}
