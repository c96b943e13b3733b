/*
 * Stand-in for Google's APK expansion downloader library: only the members that the project
 * calls, written from those calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a download screen hears from the download service. */
public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_COMPLETED = 2;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 3;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 4;
    int STATE_FAILED_UNLICENSED = 5;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
