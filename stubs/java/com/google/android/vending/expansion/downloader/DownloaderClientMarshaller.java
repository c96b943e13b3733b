/*
 * Stand-in for Google's APK expansion downloader library: only the members that the project
 * calls, written from those calls.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The download screen's side of the connection to the download service. */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The service was started: it asks the licensing server for the files first. */
    public static final int LVL_CHECK_REQUIRED = 1;

    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        return startIfRequired(context, service);
    }

    /** The form an alarm receiver calls with the alarm's intent, which carries the pending intent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent service = new Intent(context, serviceClass);
        service.putExtras(notificationClient);
        return startIfRequired(context, service);
    }

    /**
     * Only the stored completed version decides here, and a started service always gives
     * LVL_CHECK_REQUIRED, while the library also checks the recorded files and can answer
     * DOWNLOAD_REQUIRED.
     */
    private static int startIfRequired(Context context, Intent service) throws NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (DownloaderService.getCompletedVersion(context) == versionCode) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }

    /** Connects the client to the running service and hands it the service's state and progress. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };
            private boolean mBound;

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    /** The service's view of a client: each call becomes a message to the client's messenger. */
    public static IDownloaderClient CreateProxy(final Messenger clientMessenger) {
        return new IDownloaderClient() {
            public void onServiceConnected(Messenger m) {
            }

            public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            public void onDownloadProgress(DownloadProgressInfo progress) {
                // The stub passes the progress object itself in msg.obj, while the library puts it
                // as a Parcelable in the message's Bundle.
                send(Message.obtain(null, MSG_ONDOWNLOADPROGRESS, progress));
            }

            private void send(Message msg) {
                try {
                    clientMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
