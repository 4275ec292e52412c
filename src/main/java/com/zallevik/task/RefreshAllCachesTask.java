/*
 * Refreshes the band, availability, profile, song and setlist caches off the UI thread by calling
 * each service's init in that fixed order, then tells the callback on the UI thread. A
 * ServiceException from any init goes to analytics and skips the inits after it, yet the task
 * still returns true and the callback still fires.
 */
package com.zallevik.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.availability.AvailabilityService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.profile.ProfileService;
import com.zallevik.service.setlists.SetlistService;
import com.zallevik.service.songs.SongService;

public class RefreshAllCachesTask extends AsyncTask<Void, Void, Boolean> {

    private RefreshAllCachesTaskCallback callback;
    private Context context;

    public RefreshAllCachesTask(Context context, RefreshAllCachesTaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            BandService.init();
            AvailabilityService.init();
            ProfileService.init();
            SongService.init();
            SetlistService.init();
        } catch (ServiceException e) {
            AnalyticsService.exception(e);
        }

        // Always true, whether every init ran or one threw.
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the UI thread after doInBackground, so the callback may touch views; the
        // callback passed to the constructor must not be null.
        callback.onCacheRefreshComplete();
    }
}
