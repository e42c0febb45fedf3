/*
 * Result of an account login, typed LOGIN on construction; holds the user id from a successful
 * login answer.
 */
package com.lorravo.sdk.callback;

public class LoginResult extends Result {
    private String userId;

    public LoginResult() {
        setType(GBConstants.GBCallbackType.LOGIN);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
