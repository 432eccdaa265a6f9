/*
 * Holds the state of one purchase as plain fields with getters and setters, and no method checks
 * or converts a value. PaymentUtil reads it to build the store's developer payload and writes its
 * status and code before each status row is stored. The T store prepare flow fills in the server's
 * transaction id and the reserved value as the purchase moves on.
 */
package com.ixrorio.hsp.payment.core.model;

import com.ixrorio.hsp.payment.core.constant.ClientApiType;

/**
 * One purchase: who buys which product in which store, its transaction numbers, and the step it
 * has reached (status and code).
 */
public class PaymentHeader {
    private int mEventNo;
    /**
     * Transaction id from the payment server's prepare step. It stays 0 until it is set, and
     * TStorePrepareCommand treats a 0 answer as a failed prepare.
     */
    private long mTxId;
    private long mRequestTime;
    private long mCurrentTime;
    private long mMemberNo;
    private long mReceiverMemberNo;
    private int mGameNo;
    private String mProductId;
    private String mStoreId;
    private String mStatus;
    private int mCode;
    private String mRequester;
    /**
     * Client-side transaction number. PaymentUtil.updateClientStatus compares it with the stored
     * row of the same txId to choose between update and insert.
     */
    private long mClientTxNo;
    /**
     * Free-form text. In the T store flow it holds the product's validity period as decimal text,
     * so a validity of 30 is kept as "30".
     */
    private String mReserved;
    private String mPhoneOperator;
    private ClientApiType mApiType;

    public PaymentHeader() {
    }

    /**
     * This constructor sets no receiver member number, phone operator or API type. They stay 0,
     * null and null until their setters run, and the payload built for Google then carries rcv =
     * 0.
     */
    public PaymentHeader(int eventNo, long txId, long requestTime, long currentTime, long memberNo, int gameNo,
            String productId, String storeId, String status, int code, String requester, long clientTxNo, String reserved) {
        mEventNo = eventNo;
        mTxId = txId;
        mRequestTime = requestTime;
        mCurrentTime = currentTime;
        mMemberNo = memberNo;
        mGameNo = gameNo;
        mProductId = productId;
        mStoreId = storeId;
        mStatus = status;
        mCode = code;
        mRequester = requester;
        mClientTxNo = clientTxNo;
        mReserved = reserved;
    }

    public int getEventNo() {
        return mEventNo;
    }

    public void setEventNo(int eventNo) {
        mEventNo = eventNo;
    }

    public long getTxId() {
        return mTxId;
    }

    public void setTxId(long txId) {
        mTxId = txId;
    }

    public long getRequestTime() {
        return mRequestTime;
    }

    public void setRequestTime(long requestTime) {
        mRequestTime = requestTime;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    public long getMemberNo() {
        return mMemberNo;
    }

    public void setMemberNo(long memberNo) {
        mMemberNo = memberNo;
    }

    public long getReceiverMemberNo() {
        return mReceiverMemberNo;
    }

    public void setReceiverMemberNo(long receiverMemberNo) {
        mReceiverMemberNo = receiverMemberNo;
    }

    public int getGameNo() {
        return mGameNo;
    }

    public void setGameNo(int gameNo) {
        mGameNo = gameNo;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getStoreId() {
        return mStoreId;
    }

    public void setStoreId(String storeId) {
        mStoreId = storeId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getRequester() {
        return mRequester;
    }

    public void setRequester(String requester) {
        mRequester = requester;
    }

    public long getClientTxNo() {
        return mClientTxNo;
    }

    public void setClientTxNo(long clientTxNo) {
        mClientTxNo = clientTxNo;
    }

    public String getReserved() {
        return mReserved;
    }

    public void setReserved(String reserved) {
        mReserved = reserved;
    }

    public String getPhoneOperator() {
        return mPhoneOperator;
    }

    public void setPhoneOperator(String phoneOperator) {
        mPhoneOperator = phoneOperator;
    }

    public void setApiType(ClientApiType apiType) {
        mApiType = apiType;
    }

    @Override
    public String toString() {
        // Prints only the ids, member, game, product, store, status and code. Times, requester,
        // reserved and phone operator never appear in log output of a header.
        return "PaymentHeader[txId=" + mTxId + ", clientTxNo=" + mClientTxNo + ", memberNo=" + mMemberNo + ", gameNo=" + mGameNo
                + ", productId=" + mProductId + ", storeId=" + mStoreId + ", status=" + mStatus + ", code=" + mCode + "]";
    }
}
