/*
 * Result of the init request: typed INIT on construction, and carries the access token from a
 * successful answer.
 */
package com.lorravo.sdk.callback;

public class InitResult extends Result {
    private String accessToken;

    public InitResult() {
        setType(GBConstants.GBCallbackType.INIT);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
