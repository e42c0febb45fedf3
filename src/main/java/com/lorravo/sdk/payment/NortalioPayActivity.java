/*
 * onCreate must write the order id into the shared PayResult before the purchase starts, and the
 * purchase token must reach GBHttpHelper before verification, because both travel through shared
 * state rather than as arguments. Each of the three outcomes handled here ends the activity: a
 * verified or unpaid result through finishWith, and a verification error through the SDK's error
 * listeners.
 */
package com.lorravo.sdk.payment;

import android.app.Activity;
import android.os.Bundle;

import com.google.play.billing.GooglePlayBilling;
import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.GBConstants;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.util.ResourceUtil;

/**
 * The pay screen: takes the pay bundle with "nortalio_orderId", buys its sku on Google Play,
 * has the SDK's server verify the order, hands the PAY result to the SDK's callbacks and closes.
 */
public class NortalioPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Written before the purchase so that the later verification sends this order's id, not
        // one left from an earlier order.
        PayResult.getInstance().setNortalioOrderId(bundle.getString("nortalio_orderId"));
        GooglePlayBilling.purchase(this, bundle.getString("sku"), new GooglePlayBilling.PurchaseListener() {
            @Override
            public void onPurchased(String purchaseToken) {
                // Stored before verifyOrder runs, because verifyOrderRequest reads purchaseToken
                // when it builds its form.
                GBHttpHelper.getInstance().purchaseToken = purchaseToken;
                GBSdkAPI.getInstance().verifyOrder(new IGBCallback() {
                    @Override
                    public void onResponse(Result result) {
                        finishWith(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        GBSdkAPI.notifyChangeError(e);
                        finish();
                    }
                });
            }

            @Override
            public void onUnpaid() {
                PayResult result = PayResult.getInstance();
                // Code -1 with status fail, as fill would set for a failed answer; the order id
                // and amount already on the shared instance stay.
                result.setCode(-1);
                result.setStatus("fail");
                result.setMessage(ResourceUtil.getStrByRes(NortalioPayActivity.this, "nortalio_unpaid"));
                finishWith(result);
            }
        });
    }

    private void finishWith(Result result) {
        // Both the verified and the unpaid result are typed PAY here before they reach the
        // SDK-wide listeners.
        result.setType(GBConstants.GBCallbackType.PAY);
        GBSdkAPI.notifyChanged(result);
        finish();
    }
}
