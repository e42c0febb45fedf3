package com.lorravo.sdk.inmobi;

import android.app.Activity;

import com.inmobi.sdk.InMobiSdk;

/** InMobi statistics, started with the game's InMobi account id. */
public class GBInMobi {
    private static final GBInMobi INSTANCE = new GBInMobi();

    public static GBInMobi getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String accountId) {
        InMobiSdk.init(activity, accountId);
    }
}
