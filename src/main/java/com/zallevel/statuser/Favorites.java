/*
 * Keeps a list of favorite post ids, newest first, saved as one comma-joined string in the
 * activity's private preferences under "favorite_items". The constructor parses that string.
 * toggle adds or removes an id and writes the whole list back through update. getIdsString returns
 * one page of ids for a request, starting after a given id. The preferences object is a static
 * field shared by all instances.
 */
package com.zallevel.statuser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class Favorites {

    ArrayList<Integer> posts_ids;
    final String SHARED_KEY = "favorite_items";
    final String SHARED_SEPARATOR = ",";
    static SharedPreferences sPref;

    /**
     * The context must be a PostActivity, or the cast throws ClassCastException.
     */
    Favorites(Context c) {
        if (((PostActivity) c).getPreferences(Context.MODE_PRIVATE) instanceof SharedPreferences) {
            sPref = ((PostActivity) c).getPreferences(Context.MODE_PRIVATE);
        }

        String ids_string = "";
        if (sPref != null) ids_string = sPref.getString(SHARED_KEY, "");

        this.posts_ids = new ArrayList<Integer>();
        // An empty stored string means no favorites; each comma-separated part goes through
        // Integer.parseInt, which throws on non-numeric text.
        if (ids_string.length() > 0) {

            for (String item : ids_string.split(SHARED_SEPARATOR)) {
                this.posts_ids.add(Integer.parseInt(item));
            }
        }
    }

    boolean isAlreadyExists(int post_id) {
        return this.posts_ids.contains(post_id);

    }

    boolean haveSomeContent() {
        return this.posts_ids.size() > 0;
    }

    /**
     * Returns "removed", "added", or "error" when the change was not stored, for example with no
     * preferences or a failed commit. The in-memory list is changed even when the write fails.
     */
    String toggle(int post_id) {
        String result = "";

        if (this.isAlreadyExists(post_id)) {
            if (this.remove(post_id)) {
                result = "removed";
            }

        } else if (this.add(post_id)) {
            result = "added";
        }

        if (result.length() == 0) {
            result = "error";
        }

        return result;
    }

    /**
     * With from_post_id 0 it returns the first limit ids. Otherwise it returns up to limit ids
     * that follow from_post_id in list order. Example: list 9,7,5,3 with from 7 and limit 2 gives
     * index 1, start_position 3, then indices 2 and 3, so the result is "5,3". An id not in the
     * list is treated like the entry at index 0.
     */
    String getIdsString(int from_post_id, int limit) {
        ArrayList<Integer> result_array = new ArrayList<Integer>();
        int post_id;
        String result_string = "";

        if (from_post_id == 0) {
            if (this.posts_ids.size() <= limit) {
                result_array = this.posts_ids;
            } else {
                for (int i = 0; i < limit; i++) {
                    if (this.posts_ids.size() >= i) {
                        post_id = this.posts_ids.get(i);

                        result_array.add(post_id);
                    }
                }
            }
        } else {
            // start_position is one-based and points one past the index of from_post_id, hence +2.
            int start_position = this.getIndexById(from_post_id) + 2;
            if (this.posts_ids.size() > start_position - 1) {

                for (int i = start_position; i < start_position + limit; i++) {

                    // The check keeps i - 1 within the list once the page runs past its end.
                    if (this.posts_ids.size() >= i) {
                        post_id = this.posts_ids.get(i - 1);

                        result_array.add(post_id);
                    }
                }
            }
        }

        if (result_array.size() > 0) {
            for (int i = 0; i < result_array.size(); i++) {
                post_id = result_array.get(i);
                result_string += String.valueOf(post_id) + SHARED_SEPARATOR;
            }
            // Drops the trailing separator.
            result_string = result_string.substring(0, result_string.length() - 1);
        }

        return result_string;
    }

    /**
     * New ids go to the front so the list stays newest first.
     */
    private boolean add(int post_id) {
        boolean result = false;

        if (!this.isAlreadyExists(post_id)) {

            this.posts_ids.add(0, post_id);
            result = this.update();
        }

        return result;
    }

    private boolean remove(int post_id) {
        boolean result;

        if (!this.isAlreadyExists(post_id)) {
            result = false;
        } else {
            int exist_index = this.getIndexById(post_id);
            this.posts_ids.remove(exist_index);
            result = this.update();
        }

        return result;
    }

    private boolean update() {
        boolean result;
        if (sPref != null) {
            result = sPref.edit().putString(this.SHARED_KEY, this.getListAsString()).commit();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns 0 when the id is absent, the same value as a match at index 0, so remove checks
     * isAlreadyExists before using it.
     */
    private int getIndexById(int find_post_id) {
        int iterator = 0;
        int result = 0;

        while (iterator < this.posts_ids.size() && result == 0) {
            int post_id = this.posts_ids.get(iterator);

            if (post_id == find_post_id) {
                result = iterator;
                break;
            }

            iterator++;
        }

        return result;
    }

    /**
     * Example: list 9,7 becomes "9,7", and an empty list becomes "".
     */
    private String getListAsString() {
        String result = "";

        if (this.posts_ids.size() > 0) {
            for (int post_id : this.posts_ids) {
                result += String.valueOf(post_id) + this.SHARED_SEPARATOR;
            }

            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    public int getCount() {
        return posts_ids.size();
    }
}
