package com.ixrorio.hsp.payment.core.constant;

/**
 * The stores, with their ids at the payment server and their names in the store setting.
 */
public enum StoreId {
    RAKUTEN("RK");

    private final String mValue;

    StoreId(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
