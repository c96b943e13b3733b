/*
 * Stand-in for Google's APK expansion downloader library: only the members that the project
 * calls, written from those calls.
 */
package com.google.android.vending.expansion.downloader;

/** Progress of the whole download, in bytes and milliseconds. */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
    }
}
