/*
 * An immutable result built by ServerRequestManager. On a network failure it holds code 528389, a
 * fixed message, a null status and a txId of 0.
 */
package com.ixrorio.hsp.payment.core.model;

/**
 * The payment server's answer: its code (0 is success), message, payment status and transaction id.
 */
public class HSPPaymentResult {
    private final int mCode;
    private final String mMessage;
    private final String mPaymentStatus;
    /**
     * 0 when the server's answer had no numeric txId.
     */
    private final long mTxId;

    public HSPPaymentResult(int code, String message, String paymentStatus, long txId) {
        mCode = code;
        mMessage = message;
        mPaymentStatus = paymentStatus;
        mTxId = txId;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public long getTxId() {
        return mTxId;
    }
}
