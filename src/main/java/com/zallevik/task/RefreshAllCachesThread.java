/*
 * Thread-based form of the cache refresh: run() calls the same five service inits in order on this
 * thread, sends a ServiceException to analytics, and then calls the callback. Unlike the AsyncTask
 * version, the callback runs on this background thread, so any UI work it does must be posted to
 * the main thread.
 */
package com.zallevik.task;

import com.zallevik.service.analytics.AnalyticsService;
import com.zallevik.service.availability.AvailabilityService;
import com.zallevik.service.band.BandService;
import com.zallevik.service.exceptions.ServiceException;
import com.zallevik.service.profile.ProfileService;
import com.zallevik.service.setlists.SetlistService;
import com.zallevik.service.songs.SongService;

@Deprecated
public class RefreshAllCachesThread extends Thread{

    private RefreshAllCachesCallback callback;

    public RefreshAllCachesThread(RefreshAllCachesCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The services refresh in the same fixed order as RefreshAllCachesTask.
        try {
            BandService.init();
            AvailabilityService.init();
            ProfileService.init();
            SongService.init();
            SetlistService.init();
        } catch (ServiceException e) {
            AnalyticsService.exception(e);
        }

        // Called whether all inits succeeded or one threw, and still on the background thread.
        callback.onCacheRefreshComplete();
    }

    /**
     * Separate nested type from RefreshAllCachesTaskCallback, with the same single method.
     */
    public interface RefreshAllCachesCallback {
        void onCacheRefreshComplete();
    }
}
