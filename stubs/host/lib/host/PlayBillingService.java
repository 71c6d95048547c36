/*
 * Stand-in for Play's billing service (com.android.vending): it answers unpaid. It owns nothing,
 * gives details for each id asked, refuses a buy request and refuses to consume.
 */
package lib.host;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayBillingService extends IInAppBillingService.Stub {

    public static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<>();
        for (final String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                // Each entry gives only productId, type and title (the id itself); Play's service
                // also returns fields such as price and description.
                details.add(new JSONObject().put("productId", id).put("type", type).put("title", id).toString());
            } catch (final JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Refuses every purchase and puts no BUY_INTENT in the bundle, unlike Play's service,
        // which hands back a pending intent for the purchase.
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int b(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    protected static Bundle response(final int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
