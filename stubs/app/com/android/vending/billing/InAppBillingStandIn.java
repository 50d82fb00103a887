// Stand-in for the app store's in-app billing service (Google Play), a service on the phone that
// is not here. It lists the products that the app asks for, without a price, and sells nothing.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingStandIn {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private InAppBillingStandIn() {
    }

    /** The details of the products in ITEM_ID_LIST, one JSON text each in DETAILS_LIST. */
    public static Bundle getSkuDetails(String packageName, Bundle querySkus) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = querySkus.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("price", "(no store here)").toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }
}
