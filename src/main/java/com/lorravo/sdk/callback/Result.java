/*
 * Base outcome shared by the init, login, pay, share and password answers: a code, the server's
 * message, a status word and the callback type.
 */
package com.lorravo.sdk.callback;

import cn.pridalor.util.JsonUtil;

/**
 * An SDK outcome. code 0 means success. toString() is its JSON, which is what Unity receives.
 */
public class Result {
    private int code;
    private String message;
    /**
     * Has a setter but no getter; GBHttpHelper.fill sets "success" for code 0 and "fail"
     * otherwise, and the pay screen sets "fail" when nothing was paid.
     */
    private String status;
    /**
     * Set by the InitResult and LoginResult constructors and by the pay code; a plain Result from
     * a password change leaves it null.
     */
    private GBConstants.GBCallbackType type;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public GBConstants.GBCallbackType getType() {
        return type;
    }

    public void setType(GBConstants.GBCallbackType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson2(this);
    }
}
