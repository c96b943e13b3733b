/*
 * Stand-in for Google's APK expansion downloader library: only the members that the project
 * calls, written from those calls. Its licence check stands for the Play licensing server, which
 * is not here: it always refuses, so this service never fetches anything.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/** Base of an app's expansion download service. */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String PREFERENCES = "com.google.android.vending.expansion.downloader";
    private static final String PREF_FLAGS = "flags";
    private static final String PREF_COMPLETED_VERSION = "completedVersion";

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this).getMessenger();
    private IDownloaderClient mClient;
    private int mState = IDownloaderClient.STATE_IDLE;

    /** The app's licensing key, which signs the licence request. */
    public abstract String getPublicKey();

    /** The app's salt for the licence answer it keeps. */
    public abstract byte[] getSALT();

    /** The receiver that an alarm starts to retry a paused download. */
    public abstract String getAlarmReceiverClassName();

    /** The app version whose expansion files a finished download delivered, or -1. */
    public static int getCompletedVersion(Context c) {
        return preferences(c).getInt(PREF_COMPLETED_VERSION, -1);
    }

    private static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    /**
     * Asks the licensing server, with the app's key and salt, which files to fetch. The server's
     * stand-in refuses every request: the download fails as unlicensed and nothing is fetched.
     */
    private void checkLicence() {
        System.out.println("Licence check for key " + getPublicKey() + " (" + getSALT().length
                + " byte salt): refused");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            mClient.onDownloadStateChanged(state);
        }
    }

    public void onClientUpdated(Messenger clientMessenger) {
        mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient.onDownloadStateChanged(mState);
    }

    public void setDownloadFlags(int flags) {
        preferences(this).edit().putInt(PREF_FLAGS, flags).commit();
    }

    public void requestContinueDownload() {
        checkLicence();
    }
}
