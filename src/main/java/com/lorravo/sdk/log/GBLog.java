package com.lorravo.sdk.log;

import android.util.Log;

/** The SDK's log, under one tag. */
public class GBLog {
    private static final String TAG = "GBSdk";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
