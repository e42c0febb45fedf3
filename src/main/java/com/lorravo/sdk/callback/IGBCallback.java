package com.lorravo.sdk.callback;

/** Receives the SDK's results. Called on the main thread. */
public interface IGBCallback {
    void onResponse(Result result);

    void onError(Exception e);
}
