// Stand-in for Google Play Billing Library: Purchase, a completed purchase with its JSON receipt
// (productId, purchaseToken, autoRenewing). Unsigned, since there is no Play key here.
package com.android.billingclient.api;

import org.json.JSONObject;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String purchaseToken;
    private final String originalJson;

    Purchase(String productId, boolean autoRenewing, String purchaseToken) {
        this.purchaseToken = purchaseToken;
        originalJson = "{\"productId\":" + JSONObject.quote(productId)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken)
                + ",\"autoRenewing\":" + autoRenewing + "}";
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Pending purchases are never made here, so every purchase is complete. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
