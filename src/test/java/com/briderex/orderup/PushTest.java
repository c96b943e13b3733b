/*
 * Follows push messages from registration to credit. The game registers with GCM and the game
 * server, a broadcast like the one GCM delivers becomes a notification, and any coins in it are
 * stored for the game. The game credits them on a later frame after a resume. Each test launches
 * the game first, because registration starts from it.
 */
package com.briderex.orderup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;
import standin.Phone;

/** Job 9: push messages, from the registration to the gold that a message brings. */
public class PushTest extends AppTestSupport {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private static String registeredId() {
        // Registration runs in the background, so this polls until GCM holds an id and the app has
        // recorded that id as registered with the server.
        assertTrue(Phone.waitFor(() -> {
            String id = GCMRegistrar.getRegistrationId(Phone.app());
            return !id.isEmpty() && GCMIntentService.isRegisteredOnServer(Phone.app(), id);
        }));
        return GCMRegistrar.getRegistrationId(Phone.app());
    }

    /** The push server delivers a message to the app. */
    private static List<Notification> push(String msg, String coins) {
        // Builds the receive broadcast GCM sends, addressed to this package, with the text under
        // "msg" and the coins only when given.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.briderex.orderup")
                .setPackage("com.briderex.orderup").putExtra("msg", msg);
        if (coins != null) {
            message.putExtra("coins", coins);
        }
        Phone.app().sendBroadcast(message);
        NotificationManager manager = Phone.app().getSystemService(NotificationManager.class);
        // Polls until at least one notification has been posted, then returns all of them.
        assertTrue(Phone.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty()));
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void theGameRegistersAndTheServerKeepsTheIdForSevenDays() {
        launchGame();
        String id = registeredId();
        // The server keeps the id with the value Korea, and an id it never saw is not registered.
        assertEquals("Korea", GameServer.registrations.get(id));
        assertFalse(GCMIntentService.isRegisteredOnServer(Phone.app(), "another-id"));

        SharedPreferences gcm = Phone.app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        long expiry = gcm.getLong("onServerExpirationTime", 0);
        // Seven days is 604,800,000 ms, and the stored expiry must lie within a minute of now plus
        // that.
        assertTrue(Math.abs(System.currentTimeMillis() + 7 * DAY - expiry) < 60000);
        // Moving the expiry one millisecond into the past makes the same id count as unregistered.
        gcm.edit().putLong("onServerExpirationTime", System.currentTimeMillis() - 1).commit();
        assertFalse(GCMIntentService.isRegisteredOnServer(Phone.app(), id));
    }

    @Test
    public void aRefusalFromTheServerUnregisters() {
        launchGame();
        registeredId();
        // The test expects this call to end with the GCM registration id cleared.
        GCMIntentService.serverRegister(Phone.app(), "");

        assertTrue(Phone.waitFor(() -> GCMRegistrar.getRegistrationId(Phone.app()).isEmpty()));
    }

    @Test
    public void aMessageWithCoinsNotifiesAndTheGameCreditsThemOnce() {
        ActivityController<OrderUpActivity> game = launch(OrderUpActivity.class,
                new Intent(Phone.app(), OrderUpActivity.class));
        Phone.surface(game.get().mView, 800, 480);
        int before = gold();
        // A message with 30 coins; the notification carries the message as its text and the app
        // name as its title.
        Notification notification = push("Happy hour in the kitchen!", "30").get(0);

        assertEquals("Happy hour in the kitchen!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(game.get().getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the game activity.
        assertEquals(OrderUpActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The coins wait under PUSH_COINS until the game takes them. Two resume-and-frame rounds
        // must credit 30 only once.
        assertTrue(Phone.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains("PUSH_COINS")));
        game.pause().resume();
        frame();
        game.pause().resume();
        frame();
        assertEquals(before + 30, gold());
    }

    @Test
    public void aMessageWithoutCoinsOnlyNotifies() {
        launchGame();
        // Without coins there is exactly one notification and nothing stored for the game.
        assertEquals(1, push("New recipes today", null).size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).contains("PUSH_COINS"));
    }
}
