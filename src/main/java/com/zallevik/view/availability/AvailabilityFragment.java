/*
 * Shows members' monthly availability in a vertical RecyclerView. When the view is created it
 * shows whatever model AvailabilityService already holds, then refreshes from the remote service
 * on a background task and swaps in a new AvailabilityAdapter when that finishes. The fragment and
 * its task share the mAdapter and mRecyclerView fields, and both read the model through
 * AvailabilityService's static methods.
 */
package com.zallevik.view.availability;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevik.R;
import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.availability.AvailabilityService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.view.availability.model.AvailabilityModel;

public class AvailabilityFragment extends Fragment {
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private View view;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_availability, container, false);

        mRecyclerView = view.findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this.getContext());
        // Uses the default vertical orientation, giving one month block per row.
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        if (AvailabilityService.getAvailability() != null) {
            // Runs only when getAvailability() returns non-null; otherwise the list has no adapter
            // until the fetch below completes.
            AvailabilityModel availabilityModel = AvailabilityService.getAvailabilityModel();
            mAdapter = new AvailabilityAdapter(availabilityModel);
            mRecyclerView.setAdapter(mAdapter);
        }

        // Starts a remote refresh on every view creation, even right after cached data has been
        // shown.
        new FetchAvailabilityTask(this.getContext()).execute();

        AnalyticsService.log(AnalyticsService.Message.VIEW_AVAILABILITY);

        return view;
    }

    private class FetchAvailabilityTask extends AsyncTask<Void, Void, String> {
        private Context mContext;

        public FetchAvailabilityTask(Context context) {
            this.mContext = context;
        }
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Failures are logged to analytics and swallowed, so the task returns null either
                // way and onPostExecute cannot tell success from failure.
                AvailabilityService.getAvailabilityRemote();
            } catch (ServiceException e) {
                AnalyticsService.exception(e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(String error) {
            // Runs on the main thread after doInBackground, whether or not the fetch succeeded,
            // and builds a new adapter from the model the service now holds instead of notifying
            // the existing one.
            AvailabilityModel availabilityModel = AvailabilityService.getAvailabilityModel();
            mAdapter = new AvailabilityAdapter(availabilityModel);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
