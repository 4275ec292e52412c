/*
 * Receives one notification on the UI thread when RefreshAllCachesTask finishes its refresh.
 */
package com.zallevik.task;

public interface RefreshAllCachesTaskCallback {
    void onCacheRefreshComplete();
}
