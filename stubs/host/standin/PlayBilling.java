/*
 * Stand-in for Google Play's in-app billing service, which the store app serves on a phone and
 * which is not here. It answers unpaid: billing is supported, the user owns nothing, it sells no
 * products unless told (prices), and every buy answers that the user cancelled.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBilling extends IInAppBillingService.Stub {
    /** The products for sale: productId to price. */
    public final Map<String, String> prices = new LinkedHashMap<String, String>();

    /** Answers the app's bind to the billing service with this service, as the store app would. */
    public PlayBilling answerBinds(Application app) {
        Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(STORE_PACKAGE, "InAppBillingService"), this);
        return this;
    }

    public int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    public Bundle getSkuDetails(String packageName, ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + prices.get(sku) + "\"}");
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    public Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        System.out.println("Play billing (stand-in): buy " + sku + ": cancelled by the user");
        return answer(RESULT_USER_CANCELED);
    }

    public Bundle getPurchases(String packageName) {
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }

    public int consumePurchase(String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, responseCode);
        return answer;
    }
}
