/*
 * Pairs a main PromotionItem with an optional install item and forwards each getter to one of
 * them. The plain getters read the main item. The _install getters read the install item, and each
 * falls back to null, or to 0 for the reward value, when that item is null. There is no _install
 * getter for the id or the type code.
 */
package com.ixrorio.hsp.cgp.model;

/**
 * The current promotion of the game, with the install-reward promotion beside it (the _install
 * fields, null when there is none).
 */
public class PromotionInfo {
    private final PromotionItem mItem;
    private final PromotionItem mInstallItem;

    /**
     * Neither argument is checked. A null main item only fails later, with a NullPointerException
     * at the first plain getter.
     */
    public PromotionInfo(PromotionItem item, PromotionItem installItem) {
        mItem = item;
        mInstallItem = installItem;
    }

    /**
     * Dereferences the main item directly, as every getter without the _install suffix does.
     */
    public int getPromotionId() {
        return mItem.getPromotionId();
    }

    public int getTypeCode() {
        return mItem.getTypeCode();
    }

    public String getEventUrl() {
        return mItem.getEventUrl();
    }

    public String getRewardCode() {
        return mItem.getRewardCode();
    }

    public int getRewardValue() {
        return mItem.getRewardValue();
    }

    public String getBubbleText() {
        return mItem.getBubbleText();
    }

    public String getButtonUrl() {
        return mItem.getButtonUrl();
    }

    public String getPromotionBannerPortUrl() {
        return mItem.getPromotionBannerPortUrl();
    }

    public String getPromotionBannerLandUrl() {
        return mItem.getPromotionBannerLandUrl();
    }

    public String getEventUrl_install() {
        return mInstallItem == null ? null : mInstallItem.getEventUrl();
    }

    public String getRewardCode_install() {
        return mInstallItem == null ? null : mInstallItem.getRewardCode();
    }

    /**
     * Returns 0 both when there is no install item and when its reward value is 0, so callers
     * cannot tell those cases apart by this value.
     */
    public int getRewardValue_install() {
        return mInstallItem == null ? 0 : mInstallItem.getRewardValue();
    }

    public String getBubbleText_install() {
        return mInstallItem == null ? null : mInstallItem.getBubbleText();
    }

    public String getButtonUrl_install() {
        return mInstallItem == null ? null : mInstallItem.getButtonUrl();
    }

    public String getPromotionBannerPortUrl_install() {
        return mInstallItem == null ? null : mInstallItem.getPromotionBannerPortUrl();
    }

    public String getPromotionBannerLandUrl_install() {
        return mInstallItem == null ? null : mInstallItem.getPromotionBannerLandUrl();
    }
}
