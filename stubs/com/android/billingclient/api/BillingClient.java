// Stand-in for Google Play Billing Library: BillingClient. Connects at once; every product exists;
// nothing is owned and every billing flow comes back cancelled (unpaid).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    protected final PurchasesUpdatedListener listener;
    private boolean ready;

    protected BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases)
                throw new IllegalArgumentException("A purchases listener and pending purchases are required.");
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    /**
     * Connects at once, reporting OK on the next main-loop turn, and onBillingServiceDisconnected
     * is never called; the library binds to the Play service, and that can fail or drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        main.post(() -> {
            if (!ready) {
                l.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
                return;
            }
            // Always an empty list, so nothing is owned, unlike the library, which returns the
            // account's purchases.
            l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        main.post(() -> {
            if (!ready) {
                l.onProductDetailsResponse(disconnected(), new ArrayList<>());
                return;
            }
            List<ProductDetails> list = new ArrayList<>();
            // Details are made for every requested id, where the library returns only products
            // that exist.
            for (QueryProductDetailsParams.Product p : params.productList)
                list.add(new ProductDetails(p.productId, p.productType));
            l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return disconnected();
        BillingFlowParams.ProductDetailsParams p = params.productDetailsParamsList.get(0);
        ProductDetails details = p.productDetails;
        boolean subs = ProductType.SUBS.equals(details.getProductType());
        if (subs && p.offerToken == null)
            return result(BillingResponseCode.DEVELOPER_ERROR, "An offer token is required for subscriptions.");
        // No purchase screen appears: the listener always gets USER_CANCELED with null purchases.
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        main.post(() -> {
            int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.ITEM_NOT_OWNED;
            l.onConsumeResponse(result(code, ""), params.purchaseToken);
        });
    }
}
