/*
 * Stand-in for Google's APK expansion downloader library: only the members that the project
 * calls, written from those calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** One end of the client-service connection: the messenger that the other end sends to. */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
