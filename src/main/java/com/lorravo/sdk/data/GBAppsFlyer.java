/*
 * Reports app launches, pauses and purchases to AppsFlyer through one shared instance. getInstance
 * stores the activity it is given on that instance, and init, onResume, onPause and doTjPay all
 * use the activity stored last, so getInstance must have been called with a live activity before
 * them.
 */
package com.lorravo.sdk.data;

import android.app.Activity;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/** AppsFlyer statistics: app sessions and paid orders. */
public class GBAppsFlyer {
    private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static GBAppsFlyer instance;
    private Activity activity;

    public static synchronized GBAppsFlyer getInstance(Activity activity) {
        if (instance == null) {
            instance = new GBAppsFlyer();
        }
        // Replaced on every call, even when the instance already exists.
        instance.activity = activity;
        return instance;
    }

    public void init() {
        // The library is initialised before startTracking, both with the same key; init gets the
        // application context and startTracking the application.
        AppsFlyerLib.getInstance().init(DEV_KEY, null, activity.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(activity.getApplication(), DEV_KEY);
    }

    public void onResume() {
        AppsFlyerLib.getInstance().trackAppLaunch(activity, DEV_KEY);
    }

    public void onPause() {
        AppsFlyerLib.getInstance().onPause(activity);
    }

    /** Sends a purchase event with the order number, amount, currency and quantity. */
    public void doTjPay(GBStatisticsParames params) {
        // Values go in as the getters return them, under the library's standard purchase parameter
        // names.
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.RECEIPT_ID, params.getPayOrderNumber());
        values.put(AFInAppEventParameterName.REVENUE, params.getPayAmount());
        values.put(AFInAppEventParameterName.CURRENCY, params.getCurrencyType());
        values.put(AFInAppEventParameterName.QUANTITY, params.getProductNum());
        AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.PURCHASE, values);
    }
}
