/*
 * Parses the server's answer once, in the constructor, into a state and a CGPData list for each
 * shape, then answers lookups by shape. Every ShapeType is first given CGP_NONE and an empty list.
 * A lookup by any ShapeType therefore finds an entry even when the answer lacks that shape or has
 * no shapes key.
 */
package com.ixrorio.hsp.cgp.response;

import com.ixrorio.hsp.cgp.constant.CGPType.ShapeType;
import com.ixrorio.hsp.cgp.model.PromotionItem;
import com.ixrorio.hsp.cgp.model.PromotionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CGP server's answer to a promotion check: the state and the promotions of each shape.
 */
public class CGPResponse {
    private final HashMap<ShapeType, PromotionState> mStates = new HashMap<ShapeType, PromotionState>();
    private final HashMap<ShapeType, List<CGPData>> mData = new HashMap<ShapeType, List<CGPData>>();

    @SuppressWarnings("unchecked")
    public CGPResponse(Map<String, Object> answer) {
        for (ShapeType shape : ShapeType.values()) {
            mStates.put(shape, PromotionState.CGP_NONE);
            mData.put(shape, new ArrayList<CGPData>());
        }
        List<Object> shapes = (List<Object>) answer.get("shapes");
        if (shapes == null) {
            return;
        }
        for (Object entry : shapes) {
            Map<String, Object> shapeMap = (Map<String, Object>) entry;
            // ShapeType.valueOf maps an unknown code to NORMAL, so an entry with shape 7 adds to
            // NORMAL's list and overwrites NORMAL's state. A missing shape or state key throws
            // NullPointerException.
            ShapeType shape = ShapeType.valueOf(((Number) shapeMap.get("shape")).intValue());
            mStates.put(shape, PromotionState.valueOf(((Number) shapeMap.get("state")).intValue()));
            // A missing promotions list throws NullPointerException. Two entries with the same
            // shape append to one list, and the later entry's state wins.
            for (Object promotion : (List<Object>) shapeMap.get("promotions")) {
                mData.get(shape).add(new CGPData((Map<String, Object>) promotion));
            }
        }
    }

    public List<CGPData> getCGPDataList(ShapeType shape) {
        return mData.get(shape);
    }

    /** The promotion of that item in that shape, or null. */
    public CGPData getCGPDataFromIdAndShape(PromotionItem item, ShapeType shape) {
        // Searches only within the given shape and returns the first CGPData whose id matches.
        for (CGPData data : mData.get(shape)) {
            if (data.getId() == item.getPromotionId()) {
                return data;
            }
        }
        return null;
    }

    public PromotionState getCurPromotionStatus(ShapeType shape) {
        return mStates.get(shape);
    }

    public HashMap<ShapeType, PromotionState> getPromotionStates() {
        // Returns a copy, so callers cannot change the stored states through it. getCGPDataList,
        // by contrast, hands out the stored list itself.
        return new HashMap<ShapeType, PromotionState>(mStates);
    }
}
