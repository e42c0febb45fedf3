package com.lorravo.sdk.callback;

/**
 * The current order: one shared instance, filled when the order id is fetched and again when the
 * purchase is verified.
 */
public class PayResult extends Result {
    private static final PayResult INSTANCE = new PayResult();
    private String nortalioOrderId;
    private String amount;

    private PayResult() {
    }

    public static PayResult getInstance() {
        return INSTANCE;
    }

    public String getNortalioOrderId() {
        return nortalioOrderId;
    }

    public void setNortalioOrderId(String nortalioOrderId) {
        this.nortalioOrderId = nortalioOrderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
