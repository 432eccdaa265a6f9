/*
 * Static entry points the game calls for cross promotion; most hand straight to the CGPService
 * singleton and return its boolean. The forms without an item pick one from
 * CGPService.getPromotionInfo(NORMAL) and return false without calling the service when nothing
 * matches. launchPromotionListInWeb instead builds a page URL from the CGP server info and the
 * member, game and screen orientation, and opens it through the UI launcher under the
 * "cgp.promotion" UI.
 */
package com.ixrorio.hsp.cgp;

import android.app.Activity;
import android.content.Context;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.constant.CGPType.PromotionType;
import com.ixrorio.hsp.cgp.constant.CGPType.ShapeType;
import com.ixrorio.hsp.cgp.core.CGPService;
import com.ixrorio.hsp.cgp.model.PromotionInfo;
import com.ixrorio.hsp.cgp.model.PromotionItem;
import com.ixrorio.hsp.cgp.model.PromotionState;
import com.ixrorio.hsp.cgp.processor.ScreenUtil;
import com.ixrorio.hsp.cgp.response.CGPServerInfo;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross promotion for the game, over CGPService. The forms without an item act on the first
 * item of the matching kind among the normal promotions.
 */
public class HSPCGP {
    public interface CheckPromotionCB {
        void onCheckPromotion(HSPResult result, Object context, PromotionState state);
    }

    public interface CheckPromotionMapCB {
        void onCheckPromotion(HSPResult result, Object context, HashMap<ShapeType, PromotionState> states);
    }

    public interface HSPSendCustomDataCB {
        void onSendCustomData(HSPResult result);
    }

    public static boolean checkPromotion(Context context, CheckPromotionCB callback) {
        return CGPService.getInstance().checkPromotion(context, callback);
    }

    public static boolean checkPromotion(Context context, CheckPromotionMapCB callback) {
        return CGPService.getInstance().checkPromotion(context, callback);
    }

    public static boolean sendCustomData(String key, long value, HSPSendCustomDataCB callback) {
        return CGPService.getInstance().sendCustomData(key, value, callback);
    }

    public static List<PromotionItem> getPromotionInfo(ShapeType shapeType) {
        return CGPService.getInstance().getPromotionInfo(shapeType);
    }

    public static PromotionInfo getPromotionInfo() {
        return CGPService.getInstance().getPromotionInfo();
    }

    /** The first normal promotion of that type (any type for null), or null. */
    private static PromotionItem firstItem(PromotionType type) {
        for (PromotionItem item : getPromotionInfo(ShapeType.NORMAL)) {
            // Compares the item's numeric promotion type with the enum's value, in list order, so
            // the earliest match wins: with normal items [A: REWARD_INSTALL, B: REWARD],
            // completePromotion uses B and completeInstallPromotion uses A.
            if (type == null || item.getPromotionType() == type.getValue()) {
                return item;
            }
        }
        return null;
    }

    public static boolean launchPromotion(Activity activity) {
        // A null type accepts any item, so this launches the first normal promotion whatever its
        // type.
        PromotionItem item = firstItem(null);
        // Short-circuit: no item means false and no service call.
        return item != null && launchPromotion(activity, item);
    }

    public static boolean launchPromotion(Activity activity, PromotionItem item) {
        return CGPService.getInstance().launchPromotion(activity, item);
    }

    public static boolean completePromotion(Context context) {
        PromotionItem item = firstItem(PromotionType.REWARD);
        return item != null && completePromotion(context, item);
    }

    public static boolean completePromotion(Context context, PromotionItem item) {
        return CGPService.getInstance().completePromotion(context, item);
    }

    public static boolean completeInstallPromotion(Context context) {
        PromotionItem item = firstItem(PromotionType.REWARD_INSTALL);
        return item != null && completeInstallPromotion(context, item);
    }

    public static boolean completeInstallPromotion(Context context, PromotionItem item) {
        return CGPService.getInstance().completeInstallPromotion(context, item);
    }

    /** Opens the promotion web server's list of promotions in the promotion web view. */
    public static boolean launchPromotionListInWeb(Activity activity) {
        CGPServerInfo serverInfo = CGPService.getInstance().getCgpServerInfo();
        // Without the CGP server info there is no WAS URL to address the page, so nothing is
        // launched.
        if (serverInfo == null) {
            return false;
        }
        // The orientation's value goes both into the page request and, as _orientation, to the
        // launched UI, so the page and its view use the same orientation.
        int screenOrientation = ScreenUtil.getScreenOrientation(activity).getValue();
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberNo", String.valueOf(HSPCore.getInstance().getMemberNo()));
        params.put("gameNo", String.valueOf(HSPCore.getInstance().getGameNo()));
        params.put("screenOrientation", String.valueOf(screenOrientation));
        HSPUiUri uri = HSPUiFactory.getUiUri("cgp.promotion");
        // The page URL is the WAS URL plus "/getPromotionListPage.nhn", with memberNo, gameNo and
        // screenOrientation as request parameters.
        uri.setParameter("webUrl", StringUtil.makeRequestURLString(serverInfo.getCgpWasUrl() + "/getPromotionListPage.nhn", params));
        uri.setParameter("_orientation", String.valueOf(screenOrientation));
        // Returns whatever the launcher reports; the page itself loads inside the launched UI.
        return HSPUiLauncher.getInstance().launch(uri);
    }
}
