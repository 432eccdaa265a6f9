/*
 * Outcome codes of a purchase step. PaymentService puts SUCCESS on a new header, and
 * ServerRequestManager sends the header's code. The values jump from 4 to 9.
 */
package com.ixrorio.hsp.payment.core.constant;

/**
 * How a purchase step ended.
 */
public enum ClientStatusCode {
    SUCCESS(0),
    USER_CANCELED(1),
    RESPONSE_FAIL(2),
    NO_RESPONSE(3),
    LIBRARY_EXCEPTION(4),
    UNKNOWN(9);

    private final int mValue;

    ClientStatusCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
