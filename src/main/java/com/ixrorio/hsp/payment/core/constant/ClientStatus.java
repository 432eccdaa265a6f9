package com.ixrorio.hsp.payment.core.constant;

/**
 * The steps of a purchase, as the client reports them to the payment server.
 */
public enum ClientStatus {
    /**
     * The strings go to the server as the status parameter; getClientStatus maps them back, giving
     * null for an unknown string or null.
     */
    CL200_PREPARE_PURCHASE("CL200"),
    CL300_REQUEST_PURCHASE("CL300"),
    CL400_PREPAY_PURCHASE("CL400"),
    CL410_FINISH_PURCHASE("CL410"),
    CL420_FINISH_CONSUME("CL420"),
    CL500_ADD_ITEM("CL500"),
    RTRY_RETRY_TARGET("RTRY");

    private final String mValue;

    ClientStatus(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /** The step of that value, or null. */
    public static ClientStatus getClientStatus(String value) {
        for (ClientStatus status : values()) {
            if (status.mValue.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
