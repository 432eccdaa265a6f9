package com.ixrorio.hsp.payment.core.constant;

/**
 * The stores, with their ids at the payment server.
 */
public enum StoreId {
    /**
     * PaymentService sends this value as the header's store id.
     */
    RAKUTEN("RK"),
    TSTORE("TS");

    private final String mValue;

    StoreId(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
