/*
 * Posts the promotion request and, on success, rebuilds per-shape promotion lists from the answer
 * and stores them, the response and a PromotionInfo in CGPService before posting the callback to
 * the UI thread. On success or failure the progress dialogs are closed first and then one of the
 * two callbacks is told the result.
 */
package com.ixrorio.hsp.cgp.command;

import android.content.Context;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.HSPCGP;
import com.ixrorio.hsp.cgp.constant.CGPType.PromotionType;
import com.ixrorio.hsp.cgp.constant.CGPType.ShapeType;
import com.ixrorio.hsp.cgp.core.CGPService;
import com.ixrorio.hsp.cgp.model.PromotionInfo;
import com.ixrorio.hsp.cgp.model.PromotionItem;
import com.ixrorio.hsp.cgp.model.PromotionState;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.cgp.response.CGPData;
import com.ixrorio.hsp.cgp.response.CGPResponse;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.UiThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Asks the CGP server for the member's promotions, hands them to CGPService and tells the game
 * the state of the normal shape, or of every shape.
 */
public class CheckPromotionCommand extends CGPCommand {
    /**
     * The chosen constructor sets one of the two and leaves the other null; execute calls
     * mCallback when set and otherwise mMapCallback.
     */
    private final HSPCGP.CheckPromotionCB mCallback;
    private final HSPCGP.CheckPromotionMapCB mMapCallback;

    public CheckPromotionCommand(HttpRequest request, Context context, long delayMillis, HSPCGP.CheckPromotionCB callback) {
        super(request, context, delayMillis);
        mCallback = callback;
        mMapCallback = null;
    }

    public CheckPromotionCommand(HttpRequest request, Context context, long delayMillis, HSPCGP.CheckPromotionMapCB callback) {
        super(request, context, delayMillis);
        mCallback = null;
        mMapCallback = callback;
    }

    @Override
    protected void execute() {
        final HSPResult result = post();
        HashMap<ShapeType, PromotionState> states = null;
        if (result.isSuccess()) {
            CGPResponse response = new CGPResponse(mAnswer);
            HashMap<ShapeType, List<PromotionItem>> promotionMap = new HashMap<ShapeType, List<PromotionItem>>();
            PromotionItem current = null;
            PromotionItem install = null;
            // Every shape gets a list, empty when the answer has none for it, so the stored map
            // holds an entry for each shape.
            for (ShapeType shape : ShapeType.values()) {
                List<PromotionItem> items = new ArrayList<PromotionItem>();
                for (CGPData data : response.getCGPDataList(shape)) {
                    PromotionItem item = new PromotionItem(data);
                    items.add(item);
                    // current is the first normal item; install is the first normal item of type
                    // REWARD_INSTALL, so normal items [A: REWARD, B: REWARD_INSTALL, C:
                    // REWARD_INSTALL] give current A and install B.
                    if (shape == ShapeType.NORMAL && current == null) {
                        current = item;
                    }
                    if (shape == ShapeType.NORMAL && install == null && data.getPromotionType() == PromotionType.REWARD_INSTALL.getValue()) {
                        install = item;
                    }
                }
                promotionMap.put(shape, items);
            }
            CGPService service = CGPService.getInstance();
            // The service is updated on the pool thread before the callback is posted, so the game
            // sees the new lists from inside its callback.
            service.setCgpResponse(response);
            service.setPromotionMap(promotionMap);
            // With no normal item PromotionInfo is set to null, even when other shapes have items.
            service.setPromotionInfo(current == null ? null : new PromotionInfo(current, install));
            states = response.getPromotionStates();
        }
        // On failure the service keeps its earlier data and the callbacks get null states.
        final HashMap<ShapeType, PromotionState> fStates = states;
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                DialogManager.closeAllProgressDialog();
                if (mCallback != null) {
                    // The single-state callback gets only the NORMAL shape's state, or null on
                    // failure.
                    mCallback.onCheckPromotion(result, mContext, fStates == null ? null : fStates.get(ShapeType.NORMAL));
                } else {
                    mMapCallback.onCheckPromotion(result, mContext, fStates);
                }
            }
        });
    }
}
