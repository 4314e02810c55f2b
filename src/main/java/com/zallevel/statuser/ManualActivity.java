/*
 * Shows help questions and answers fetched from the API in an expandable list, with one group per
 * question and its answer as the only child. LoadItems prepares the layout and loading state,
 * fetches the items in the background through ManualModel, then either fills the list via
 * afterExecute or shows an error with a retry link that starts a new LoadItems. ExpListAdapter
 * reads the shared items array directly, so it is attached only after items is loaded. Screen
 * views and opened answers are reported through Statuser.
 */
package com.zallevel.statuser;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualActivity extends MainActivity {

    ManualModel manual_model;
    /**
     * Written in doInBackground and read on the main thread afterwards; null or empty means the
     * load failed.
     */
    JSONArray items;

    ExpandableListView listview;
    /**
     * Kept so the adapter can reach the inflater service.
     */
    Context c;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        c = this;
        this.beforeExecute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view each time the activity starts, not only when it is created.
        Statuser.sendScreenView("Справка");
    }

    /**
     * Each call starts a new task, including retries from the error view.
     */
    private void beforeExecute() {
        new LoadItems().execute();
    }

    /**
     * Called only when items is non-empty; content fades out and back in around setting the
     * adapter.
     */
    private void afterExecute() {

        this.setActionBarData("Справка", true);
        this.contentFadeOut();

        if (items.length() > 0) {

            ExpListAdapter adapter = new ExpListAdapter();
            listview.setAdapter(adapter);
        }

        this.contentFadeIn();
    }

    class LoadItems extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();

            // The layout is set up before findViewById so the list view can be found in it.
            setupLayout(R.layout.manual);
            listview = (ExpandableListView) findViewById(R.id.manual_list_view);
        }

        @Override
        protected Void doInBackground(Void... params) {

            onInit(false, false);
            // This runs off the main thread in doInBackground, so the blocking API call does not
            // freeze the UI.
            manual_model = new ManualModel();
            // The app's version name is sent with the request.
            manual_model.setVersion(getVersionName());
            items = manual_model.get();

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {

            beforeInit(false);

            if (items != null && items.length() > 0) {
                afterExecute();
            } else {

                // The message distinguishes a missing connection from a failure while online.
                if (!isNetworkConnected()) {
                    showError("Невозможно загрузить справку, отсутствует подключение к интернету.");
                } else {
                    showError("Не удалось загрузить справку, повторите попытку позже.");
                }

                // The retry view belongs to the error layout shown above; tapping it reruns the
                // whole load.
                TextView error_refresh = (TextView) findViewById(R.id.error_refresh);
                error_refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        beforeExecute();
                    }
                });
            }

            // The loading indicator is hidden after both outcomes.
            hideLoading();
        }
    }

    public class ExpListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return items.length();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each question has exactly one child, its answer.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids; with hasStableIds true they stay valid only while items does
            // not change.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Returns null if the index is out of range or the entry is not an object; callers then
         * leave the view unchanged.
         */
        private JSONObject getItemByPosition(int groupPosition) {

            JSONObject item = null;
            try {
                item = items.getJSONObject(groupPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return item;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // A recycled view is reused as is; a new one is inflated only when none is offered.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) c
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.manual_group_view, null);
            }

            JSONObject item = this.getItemByPosition(groupPosition);

            if (item != null) {
                try {
                    ((TextView) convertView.findViewById(R.id.textGroup)).setText(item.getString("question"));
                    ((TextView) convertView.findViewById(R.id.textGroup)).setTypeface(Statuser.getRoboto("regular"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    // If the question is missing, the expand icon keeps whatever it showed on the
                    // recycled view.
                    return convertView;
                }

                ((ImageView) convertView.findViewById(R.id.manual_grr)).setImageResource((isExpanded ? R.drawable.ic_manual_item_navigation_collapse : R.drawable.ic_manual_item_navigation_expand));
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) c
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.manual_child_view, null);
            }

            JSONObject item = this.getItemByPosition(groupPosition);

            if (item != null) {
                try {
                    ((TextView) convertView.findViewById(R.id.textChild)).setText(item.getString("answer"));
                    ((TextView) convertView.findViewById(R.id.textChild)).setTypeface(Statuser.getRoboto("regular"));

                    // Reports the question each time the list builds this child view, which can
                    // happen on redraws as well as on first open.
                    Statuser.sendTrackEvent("manual", "open_item", item.getString("question"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }
}
