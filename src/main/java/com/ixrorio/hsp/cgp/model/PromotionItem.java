/*
 * Wraps one CGPData and exposes its fields under promotion names. Each getter reads straight
 * through to the wrapped data and copies nothing, so the values always reflect its map.
 */
package com.ixrorio.hsp.cgp.model;

import com.ixrorio.hsp.cgp.response.CGPData;

/**
 * A promotion the game may show.
 */
public class PromotionItem {
    private final CGPData mData;

    public PromotionItem(CGPData data) {
        mData = data;
    }

    /**
     * CGPResponse.getCGPDataFromIdAndShape matches this id against each CGPData id in a shape.
     */
    public int getPromotionId() {
        return mData.getId();
    }

    public int getPromotionType() {
        return mData.getPromotionType();
    }

    public int getTypeCode() {
        return mData.getTypeCode();
    }

    /**
     * Reads the data's promotionUrl, so the event URL and the promotion URL are the same value.
     */
    public String getEventUrl() {
        return mData.getPromotionUrl();
    }

    public String getRewardCode() {
        return mData.getRewardCode();
    }

    public int getRewardValue() {
        return mData.getRewardValue();
    }

    public String getBubbleText() {
        return mData.getBubbleText();
    }

    public String getButtonUrl() {
        return mData.getButtonUrl();
    }

    public String getPromotionBannerPortUrl() {
        return mData.getPromotionBannerPortUrl();
    }

    public String getPromotionBannerLandUrl() {
        return mData.getPromotionBannerLandUrl();
    }
}
