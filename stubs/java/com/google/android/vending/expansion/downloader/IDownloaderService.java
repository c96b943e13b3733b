/*
 * Stand-in for Google's APK expansion downloader library: only the members that the project
 * calls, written from those calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a download screen may ask of the download service. */
public interface IDownloaderService {
    /** Allows the download over the mobile network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** Registers the client's messenger; the service answers with its state and progress. */
    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);

    void requestContinueDownload();
}
