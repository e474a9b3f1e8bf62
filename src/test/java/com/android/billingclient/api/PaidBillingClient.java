/*
 * Test billing client that completes every purchase at once. launchBillingFlow reports an OK
 * purchase of the first requested product to the listener before it returns, and consumeAsync
 * always answers OK for the token it was given.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

/** Test only: a billing client whose every purchase is paid. */
public class PaidBillingClient extends BillingClient {
    public PaidBillingClient(Context context, PurchasesUpdatedListener listener) {
        super(context, listener);
        // Connects with callbacks that do nothing, so setup results and disconnects have no
        // effect.
        startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult r) {
            }

            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product in the params is bought, and every purchase carries the same
        // token string.
        String id = params.productDetailsParamsList.get(0).productDetails.productId;
        // The listener is called synchronously inside launchBillingFlow, so the purchase is
        // already delivered when the OK result returns.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(id, false, "token")));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        l.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
    }
}
