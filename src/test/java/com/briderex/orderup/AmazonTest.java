/*
 * Runs the game with the Amazon purchasing library: the store dialog's prices, its buy,
 * mystery-gift and restore buttons, and the observer's registration across restarts. Each test
 * sets what PurchasingManager.store answers, clicks in the dialog, runs one frame so that queued
 * gold credits apply, and checks the printed output and the engine's gold.
 */
package com.briderex.orderup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;

/** Job 8: Amazon purchases on an Amazon build (qualifier mcc004). */
@Config(qualifiers = "mcc004")
public class AmazonTest extends AppTestSupport {

    /**
     * displayDialog hands showDialog to runOnUiThread, so Phone.idle is called before the newest
     * dialog is read.
     */
    private static Dialog openStore(OrderUpActivity game) {
        game.displayDialog(OrderUpActivity.DIALOG_STORE);
        Phone.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog store, String text) {
        ArrayList<View> found = new ArrayList<View>();
        store.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; if none matches, get(0) throws and the test
        // fails.
        found.get(0).performClick();
        Phone.idle();
    }

    /**
     * Pattern.quote makes characters such as "(" and "." literal. With limit -1, trailing empty
     * pieces are kept, so n matches give n+1 pieces: "a x b x" split on "x" gives 3 pieces, which
     * counts 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void theObserverRegistersOnceAndTheStoreTellsTheUserId() {
        ActivityController<OrderUpActivity> game = launch(OrderUpActivity.class,
                new Intent(Phone.app(), OrderUpActivity.class));
        // Runs onStart a second time on the same activity; the log line must still appear only
        // once.
        game.pause().stop().restart().start().resume();
        Phone.idle();

        assertEquals(1, count(output(), "onSdkAvailable recieved"));
        assertTrue(output().contains("IdRequestStatus:SUCCESSFUL"));
    }

    @Test
    public void theStoreDialogShowsThePricesOfTheItemsTheStoreSells() {
        PurchasingManager.store.items.put("com.svs.orderup.gold_coins_10",
                new Item("com.svs.orderup.gold_coins_10", "$0.99", "10 Gold Coins", "A pile of gold"));
        Dialog store = openStore(launchGame());

        assertEquals("$0.99", ((TextView) store.findViewById(R.id.iap_price_4)).getText().toString());
        // Row 5 shows an SKU the store was not given, so its price stays empty.
        assertEquals("", ((TextView) store.findViewById(R.id.iap_price_5)).getText().toString());
    }

    @Test
    public void anUnpaidBuyCreditsNothing() {
        OrderUpActivity game = launchGame();
        int before = gold();
        openStore(game).findViewById(R.id.iap_buy_4).performClick();
        Phone.idle();
        // Any gold credit waits in processingQueue until a frame, so one frame is run before gold
        // is compared.
        frame();

        assertTrue(output().contains("purchase com.svs.orderup.gold_coins_10 -> FAILED"));
        assertEquals(before, gold());
    }

    @Test
    public void aPaidBuyPlaysItsTrackOnceAndAnUnknownRequestCreditsNothing() {
        // Replaces the default store, which answers FAILED, so that every purchase succeeds; row 6
        // is the 100-coin SKU.
        PurchasingManager.store = new PurchasingManager.Store() {
            @Override
            public PurchaseResponse.PurchaseRequestStatus purchase(String sku) {
                return PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            }
        };
        OrderUpActivity game = launchGame();
        int before = gold();
        openStore(game).findViewById(R.id.iap_buy_6).performClick();
        Phone.idle();
        frame();
        assertEquals(before + 100, gold());
        assertEquals(1, count(output(), "playTrack(com.svs.orderup.gold_coins_100)"));

        // A response whose request id the manager never issued; after a frame, gold must be
        // unchanged.
        OrderUpAmazonIAPManager.getInstance().onPurchaseResponse(
                new PurchaseResponse("no-such-request", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
        frame();
        assertEquals(before + 100, gold());
    }

    @Test
    public void theMysteryGiftAndRestoreReachTheStore() {
        Dialog store = openStore(launchGame());
        click(store, "Mystery Gift");
        click(store, "Restore Purchases");

        assertTrue(output().contains("purchase com.svs.orderup.mysterygift -> FAILED"));
        assertTrue(output().contains("purchase updates: no receipts"));
    }
}
