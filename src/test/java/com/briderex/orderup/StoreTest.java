/*
 * Exercises the store dialog, Google Play purchases and the purchase check. Tests open the store
 * through displayDialog, click its rows and read prices and enabled states. The billing service
 * answers from the billing class in the standin package, or from PaidBilling when a test needs a
 * purchase to succeed. A bought or restored item reaches the game only after verification and
 * consumption, and it shows up as gold once frames run. So most tests frame or poll before reading
 * gold().
 */
package com.briderex.orderup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.skplanet.rwd.RWD;
import com.skplanet.rwd.RWDAdCompleteListener;
import com.skplanet.rwd.RWDOfferWall;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;
import standin.PlayBilling;

/** Jobs 5, 6 and 7: the store dialog, Google Play purchases and the purchase check. */
public class StoreTest extends AppTestSupport {

    /** The billing stand-in set to paid, as only a test may: the buy screen returns a signed purchase. */
    static class PaidBilling extends PlayBilling {
        /**
         * Purchase JSON strings the test adds, which getPurchases reports as owned.
         */
        final ArrayList<String> owned = new ArrayList<String>();

        @Override
        public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
            // The buy intent's action is "buy " plus the SKU, which is how the output identifies
            // the bought product.
            Bundle answer = answer(RESULT_OK);
            answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(Phone.app(), 0, new Intent("buy " + sku), 0));
            return answer;
        }

        @Override
        public Bundle getPurchases(String packageName) {
            // Data and signature lists are parallel, so each owned purchase gets one "signature"
            // entry at the same index.
            Bundle answer = super.getPurchases(packageName);
            answer.getStringArrayList(PURCHASE_DATA_LIST).addAll(owned);
            for (String purchase : owned) {
                answer.getStringArrayList(SIGNATURE_LIST).add("signature");
            }
            return answer;
        }

        @Override
        public int consumePurchase(String packageName, String purchaseToken) {
            // Every consume succeeds, so owned consumables can be consumed and credited.
            return RESULT_OK;
        }
    }

    private static String purchase(String sku) {
        // The purchase token is "token-" plus the SKU, so each product has a distinct token.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    /** The purchase screen of the store returns (what the store app does on a phone). */
    private static void purchaseScreenReturns(OrderUpActivity game, String sku, String signature) {
        // Builds the result the billing screen returns, with response code 0, the purchase data
        // and the given signature. It delivers the result under the IAB manager's request code.
        Intent result = new Intent().putExtra(IInAppBillingService.RESPONSE_CODE, 0)
                .putExtra(IInAppBillingService.PURCHASE_DATA, purchase(sku))
                .putExtra(IInAppBillingService.DATA_SIGNATURE, signature);
        shadowOf(game).callOnActivityResult(OrderUpIABManager.RC_REQUEST, Activity.RESULT_OK, result);
    }

    private static Dialog openStore(OrderUpActivity game, int id) {
        // The dialog is shown through the main looper, so the looper is idled before taking the
        // latest dialog.
        game.displayDialog(id);
        Phone.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String price(Dialog store, int row) {
        // Row ids are looked up by name, so a row number maps to the view id named iap_price_ plus
        // that number.
        int id = store.getContext().getResources().getIdentifier("iap_price_" + row, "id", "com.briderex.orderup");
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    private static void click(Dialog store, int id) {
        store.findViewById(id).performClick();
    }

    private static void click(Dialog store, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Clicks the first view whose text matches; if nothing matches, get(0) throws.
        store.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private boolean frameUntil(java.util.function.BooleanSupplier condition) {
        // Runs a frame on every poll, because credits reach the game only through queued work that
        // a frame runs.
        return Phone.waitFor(() -> {
            frame();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void theStoreShowsEveryRowWithThePricesTheStoreKnows() {
        // Only gold_coins_10 has a known price, and it belongs to row 4. Every other row falls
        // back to "Buy".
        billing.prices.put("com.svs.orderup.gold_coins_10", "$0.99");
        OrderUpActivity game = launchGame();
        Dialog store = openStore(game, OrderUpActivity.DIALOG_STORE);

        assertEquals("$0.99", price(store, 4));
        for (int row : new int[] {0, 1, 2, 3, 5, 6, 7, 8, 9}) {
            assertEquals("Buy", price(store, row));
        }
        assertEquals(game.getString(R.string.order_up_purchases), shadowOf(store).getTitle().toString());
    }

    @Test
    public void ownedPermanentItemsDisableTheirRows() {
        OrderUpActivity game = launchGame();
        // Owning these two products disables rows 0 to 3 and leaves row 4 enabled.
        OrderUpJNILib.playTrack("com.svs.orderup.disable_ads0");
        OrderUpJNILib.playTrack("com.svs.orderup.doublesilver0");
        Dialog store = openStore(game, OrderUpActivity.DIALOG_STORE);

        for (int id : new int[] {R.id.iap_buy_0, R.id.iap_buy_1, R.id.iap_buy_2, R.id.iap_buy_3}) {
            assertFalse(store.findViewById(id).isEnabled());
        }
        assertTrue(store.findViewById(R.id.iap_buy_4).isEnabled());
    }

    @Test
    public void buildFlagsPickTheLayout() {
        OrderUpActivity game = launchGame();
        OrderUpPurchaseCommon common = OrderUpPurchaseCommon.getInstance();
        // The silver store stops at row 3.
        Dialog silver = openStore(game, OrderUpActivity.DIALOG_SILVER_STORE);
        assertNotNull(silver.findViewById(R.id.iap_buy_3));
        assertNull(silver.findViewById(R.id.iap_buy_4));
        assertEquals("Buy", price(silver, 1));

        // The static build flags are set directly, and dialogs are built straight from
        // createIAPDialog.
        OrderUpActivity.mJoymoaBuild = true;
        OrderUpActivity.sFreemiumMode = true;
        Dialog freemium = common.createIAPDialog(game, false);
        assertNotNull(freemium.findViewById(R.id.iap_buy_0));
        assertNull(freemium.findViewById(R.id.iap_buy_rewards));
        OrderUpActivity.sFreemiumMode = false;
        // Without freemium mode row 0 goes away but row 9 stays, and neither variant has the
        // rewards button under these qualifiers.
        Dialog premium = common.createIAPDialog(game, false);
        assertNull(premium.findViewById(R.id.iap_buy_0));
        assertNull(premium.findViewById(R.id.iap_buy_rewards));
        assertNotNull(premium.findViewById(R.id.iap_buy_9));
    }

    @Test
    @Config(qualifiers = "mcc005")
    public void theTAdRewardBuildsOfferFreeGoldAndCreditItOnce() {
        OrderUpActivity.mJoymoaBuild = true;
        OrderUpActivity.sFreemiumMode = true;
        ActivityController<OrderUpActivity> controller = launch(OrderUpActivity.class,
                new Intent(Phone.app(), OrderUpActivity.class));
        OrderUpActivity game = controller.get();
        Phone.surface(game.mView, 800, 480);
        Dialog freemium = openStore(game, OrderUpActivity.DIALOG_STORE);
        assertNotNull(freemium.findViewById(R.id.iap_buy_0));
        // Under mcc005 the freemium store has a rewards button that opens the offer wall activity.
        click(freemium, R.id.iap_buy_rewards);
        assertEquals(RWDOfferWall.class.getName(),
                shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        OrderUpActivity.sFreemiumMode = false;
        Dialog premium = OrderUpPurchaseCommon.getInstance().createIAPDialog(game, false);
        assertNull(premium.findViewById(R.id.iap_buy_0));
        // The premium layout also keeps the rewards button under mcc005.
        assertNotNull(premium.findViewById(R.id.iap_buy_rewards));

        // An ad watched on the offer wall earns 10 points; back in the game they become gold, once.
        String[] done = new String[1];
        // The listener runs on another thread, so the test polls for the success mark instead of
        // reading it at once.
        RWD.notifyAdComplete("ad-201", new RWDAdCompleteListener() {
            public void onNotifyAdComplete() {
                done[0] = "ok";
            }

            public void onFailedToNotifyAdComplte(int errorCode, String errorMsg) {
                done[0] = "failed " + errorCode;
            }
        });
        assertTrue(Phone.waitFor(() -> "ok".equals(done[0])));
        int before = gold();
        controller.pause().resume();
        // The 10 points reach gold only after a resume and some frames.
        assertTrue(frameUntil(() -> gold() == before + 10));
        controller.pause().resume();
        // A second resume, after pending work settles and a frame runs, must not add the points
        // again.
        Phone.settle();
        frame();
        assertEquals(before + 10, gold());
    }

    @Test
    public void anUnpaidBuyShowsTheFailureAndASecondClickMeanwhileDoesNothing() {
        OrderUpActivity game = launchGame();
        Dialog store = openStore(game, OrderUpActivity.DIALOG_STORE);
        click(store, R.id.iap_buy_4);
        // The second click comes while the first buy is still in progress, so only one
        // cancellation is logged, and only for row 4's product.
        click(store, R.id.iap_buy_5);
        Phone.idle();
        assertEquals(1, output().split("cancelled by the user").length - 1);
        assertTrue(output().contains("buy com.svs.orderup.gold_coins_10"));

        // The failure dialog appears only after a frame.
        frame();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(game.getString(R.string.purchase_failed), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        // After the failure, the store accepts a new buy again.
        click(store, "Mystery Gift");
        assertTrue(output().contains("buy com.svs.orderup.mysterygift"));
    }

    @Test
    public void restoreWithNothingOwnedChangesNothingAndOkClosesTheStore() {
        OrderUpActivity game = launchGame();
        int before = gold();
        Dialog store = openStore(game, OrderUpActivity.DIALOG_STORE);
        click(store, "Restore Purchases");
        // Restore runs in the background, so the test polls until mRestoringPurchases is cleared
        // before checking gold.
        assertTrue(Phone.waitFor(() -> !OrderUpIABManager.getInstance().mRestoringPurchases));
        frame();
        assertEquals(before, gold());
        click(store, "OK");
        assertFalse(store.isShowing());
    }

    @Test
    public void aPaidPurchaseIsCheckedThenConsumedThenPlayed() {
        PaidBilling paid = new PaidBilling();
        // It is installed before launch so the game's billing connection reaches this instance.
        paid.answerBinds(Phone.app());
        OrderUpActivity game = launchGame();
        int before = gold();
        click(openStore(game, OrderUpActivity.DIALOG_STORE), R.id.iap_buy_5);
        purchaseScreenReturns(game, "com.svs.orderup.gold_coins_30", "signature");

        // Row 5 is gold_coins_30, and after verification and consumption frames credit 30. The
        // server's reply is logged.
        assertTrue(frameUntil(() -> gold() == before + 30));
        assertTrue(output().contains("Game server (stand-in): /svs/IABv3 {\"response\""));

        // Restore: owned consumables are consumed and played.
        paid.owned.add(purchase("com.svs.orderup.gold_coins_100"));
        click(openStore(game, OrderUpActivity.DIALOG_STORE), "Restore Purchases");
        assertTrue(frameUntil(() -> gold() == before + 130));
    }

    @Test
    public void aPurchaseThatFailsTheCheckEndsAsFailed() {
        new PaidBilling().answerBinds(Phone.app());
        OrderUpActivity game = launchGame();
        int before = gold();
        click(openStore(game, OrderUpActivity.DIALOG_STORE), R.id.iap_buy_5);
        // An empty signature fails the check, ending with a failure AlertDialog and unchanged
        // gold.
        purchaseScreenReturns(game, "com.svs.orderup.gold_coins_30", "");

        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog));
        frame();
        assertEquals(before, gold());
    }

    @Test
    public void theCheckComparesTheServersHash() throws Exception {
        OrderUpActivity game = launchGame();
        String signed = purchase("com.svs.orderup.gold_coins_10");
        // A check succeeds only when the signature and product match, except that the
        // android.test.purchased product passes without a signature.
        assertEquals("success", check(game, signed, "signature", "com.svs.orderup.gold_coins_10"));
        assertEquals("error", check(game, signed, "signature", "com.svs.orderup.gold_coins_30"));
        assertEquals("error", check(game, signed, "", "com.svs.orderup.gold_coins_10"));
        assertEquals("success", check(game, purchase("android.test.purchased"), "", "android.test.purchased"));
    }

    private static String check(OrderUpActivity game, String signedData, String signature, String productId) {
        String[] ran = new String[1];
        // The check is run directly, and the looper is idled so its callback can run. The result
        // stays null if neither callback ran.
        new ChefVerificationManager(signedData, signature, productId, game.mView,
                () -> ran[0] = "success", () -> ran[0] = "error").run();
        Phone.idle();
        return ran[0];
    }
}
