package com.lorravo.sdk.callback;

public class GBConstants {
    /** What a Result answers. */
    public enum GBCallbackType {
        INIT, LOGIN, PAY, LOGOUT, SHARE
    }
}
