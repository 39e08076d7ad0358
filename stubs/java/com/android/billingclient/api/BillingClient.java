// Stand-in for Play billing's client (not served). It answers as for a user who has paid for
// nothing: setup succeeds, the SKU details and the purchase history are empty, and a billing
// flow ends cancelled by the user. Only a test's own call may set the test* answers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static List<SkuDetails> testSkuDetails = Collections.emptyList();
    public static List<Purchase> testPurchaseHistory = Collections.emptyList();
    public static boolean testFlowPurchases = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored and build() accepts a missing listener, while Play billing's
        // builder requires both.
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            // Setup always reports 0, and onBillingServiceDisconnected is never called.
            stateListener.onBillingSetupFinished(0);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        handler.post(() -> {
            if (testFlowPurchases) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(new Purchase(params.getSku(), "{\"productId\":\"" + params.getSku() + "\"}"));
                listener.onPurchasesUpdated(0, purchases);
            } else {
                listener.onPurchasesUpdated(1, null);
            }
        });
        // Neither the activity nor isReady is checked, while Play billing reports a disconnected
        // service when not ready.
        return 0;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        handler.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            for (SkuDetails skuDetails : testSkuDetails) {
                if (params.getSkusList().contains(skuDetails.getSku())) details.add(skuDetails);
            }
            detailsListener.onSkuDetailsResponse(0, details);
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        handler.post(() -> historyListener.onPurchaseHistoryResponse(0, new ArrayList<>(testPurchaseHistory)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
