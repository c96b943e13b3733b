/*
 * Stand-in for Google's GCM client library: only the members that the project calls, written
 * from those calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Hands registration intents and messages to the app's callbacks, on the service's own thread. */
public abstract class GCMBaseIntentService extends IntentService {
    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** True lets the registration be tried again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            handleRegistration(intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if (GCMRegistrar.MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
                // A missing or non-numeric total_deleted extra throws here, while the GCM library
                // checks for null and only logs a bad number.
                onDeletedMessages(this, Integer.parseInt(intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED)));
            } else {
                onMessage(this, intent);
            }
        }
    }

    private void handleRegistration(Intent intent) {
        String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (regId != null) {
            GCMRegistrar.setRegistrationId(this, regId);
            onRegistered(this, regId);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            String oldId = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.setRegistrationId(this, "");
            onUnregistered(this, oldId);
        } else if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            // The stub calls register again at once, while Google's GCM library schedules the
            // retry through AlarmManager after a growing backoff.
            if (onRecoverableError(this, error)) {
                GCMRegistrar.register(this, mSenderIds);
            }
        } else {
            onError(this, error);
        }
    }
}
