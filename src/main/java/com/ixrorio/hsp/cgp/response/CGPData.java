/*
 * Reads one promotion's fields by key from the parsed JSON map it wraps, with nothing copied or
 * checked when it is built. Numeric fields go through getInt and text fields through getString, so
 * a bad value shows up only when its getter is called.
 */
package com.ixrorio.hsp.cgp.response;

import java.util.Map;

/**
 * One promotion as the CGP server describes it.
 */
public class CGPData {
    private final Map<String, Object> mData;

    public CGPData(Map<String, Object> data) {
        mData = data;
    }

    /**
     * Narrows any Number to int, so 3.7 gives 3 and a long beyond the int range wraps. A missing
     * key, a null value or a non-number value gives 0.
     */
    private int getInt(String key) {
        Object value = mData.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * A missing key gives null, but a value of another type, such as a number, throws
     * ClassCastException.
     */
    private String getString(String key) {
        return (String) mData.get(key);
    }

    public int getId() {
        return getInt("id");
    }

    public int getRewardGameNo() {
        return getInt("rewardGameNo");
    }

    public int getPromotionGameNo() {
        return getInt("promotionGameNo");
    }

    public String getPackageName() {
        return getString("packageName");
    }

    public String getAndroidStoreUrl() {
        return getString("androidStoreUrl");
    }

    /** 0 cross promotion, 1 event page in the web view, 2 event page in the browser. */
    public int getServiceType() {
        return getInt("serviceType");
    }

    public String getPromotionUrl() {
        return getString("promotionUrl");
    }

    public String getName() {
        return getString("name");
    }

    public int getTypeCode() {
        return getInt("typeCode");
    }

    public int getPromotionType() {
        return getInt("promotionType");
    }

    public String getRewardCode() {
        return getString("rewardCode");
    }

    public int getRewardValue() {
        return getInt("rewardValue");
    }

    public String getBubbleText() {
        return getString("bubbleText");
    }

    public String getButtonUrl() {
        return getString("buttonUrl");
    }

    /**
     * The getter names say PromotionBanner, but the map keys are bannerPortUrl and bannerLandUrl.
     */
    public String getPromotionBannerPortUrl() {
        return getString("bannerPortUrl");
    }

    public String getPromotionBannerLandUrl() {
        return getString("bannerLandUrl");
    }

    @Override
    public String toString() {
        return "CGPData" + mData;
    }
}
