package com.google.play.billing;

import android.app.Activity;

import java.util.UUID;

/**
 * Stand-in for Google Play billing, which can't be had here: it asks no store and answers every
 * purchase unpaid. Only test code switches it to paid (the private field "paid"); a paid purchase
 * gets a fresh purchase token.
 */
public class GooglePlayBilling {
    private static boolean paid = false;

    public interface PurchaseListener {
        void onPurchased(String purchaseToken);

        void onUnpaid();
    }

    /** Buys the sku; the answer reaches the listener on the main thread. */
    public static void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onPurchased(sku + "." + UUID.randomUUID());
                } else {
                    listener.onUnpaid();
                }
            }
        });
    }
}
