/*
 * Stores a per-category integer in the activity's private preferences under
 * "category_position_<id>". Zero means nothing is stored: get maps it to null, and set ignores
 * values below 1. The preferences object is a static field, so the most recently constructed
 * instance decides which preferences every instance uses.
 */
package com.zallevel.statuser;

import android.content.Context;
import android.content.SharedPreferences;

public class CategoryPosition {

    private static final String SHARED_KEY_PREFIX = "category_position";
    static SharedPreferences sPref;

    /**
     * The context must be a PostActivity, or the cast throws ClassCastException.
     */
    CategoryPosition(Context c) {
        if (((PostActivity) c).getPreferences(Context.MODE_PRIVATE) instanceof SharedPreferences) {
            sPref = ((PostActivity) c).getPreferences(Context.MODE_PRIVATE);
        }
    }

    public Integer get(int category_id) {
        Integer result = null;

        if ((category_id >= 0) && (sPref != null)) {
            result = sPref.getInt(SHARED_KEY_PREFIX + "_" + String.valueOf(category_id), 0);
        }

        // Stored 0 and the default 0 for a missing key both come back as null.
        if (result != null && result == 0) result = null;

        return result;
    }

    public void set(int category_id, int array_position) {

        if ((category_id >= 0) && (array_position > 0) && (sPref != null)) {

            sPref.edit().putInt(SHARED_KEY_PREFIX + "_" + String.valueOf(category_id), array_position).commit();
        }

    }
}
