/*
 * A mutable holder the payment code fills to report one purchase step. ServerRequestManager's
 * reports read only its header and its detail message. The one-argument constructor leaves detail,
 * data, receipt and reserved null and retry at 0. Retry has no setter, so it keeps the value given
 * at construction.
 */
package com.ixrorio.hsp.payment.core.model;

/**
 * What the client reports of a purchase step: the purchase, a detail, the store's data and
 * receipt, and how often it was retried.
 */
public class ClientStatusData {
    private PaymentHeader mHeader;
    private String mDetailMessage;
    private String mData;
    private String mReceipt;
    private int mRetry;
    private String mReserved;

    public ClientStatusData(PaymentHeader header) {
        mHeader = header;
    }

    public ClientStatusData(PaymentHeader header, String detail, String data, String receipt, int retry) {
        mHeader = header;
        mDetailMessage = detail;
        mData = data;
        mReceipt = receipt;
        mRetry = retry;
    }

    public PaymentHeader getHeader() {
        return mHeader;
    }

    public void setHeader(PaymentHeader header) {
        mHeader = header;
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        mDetailMessage = detailMessage;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public void setReceipt(String receipt) {
        mReceipt = receipt;
    }

    public int getRetry() {
        return mRetry;
    }

    public String getReserved() {
        return mReserved;
    }

    public void setReserved(String reserved) {
        mReserved = reserved;
    }

    @Override
    public String toString() {
        // Leaves out data, receipt and reserved. The header prints through its own toString.
        return "ClientStatusData[" + mHeader + ", detail=" + mDetailMessage + ", retry=" + mRetry + "]";
    }
}
