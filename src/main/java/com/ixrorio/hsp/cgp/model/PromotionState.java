package com.ixrorio.hsp.cgp.model;

/**
 * A shape's state in CGPResponse; shapes the server leaves out stay CGP_NONE.
 */
public enum PromotionState {
    CGP_NONE,
    CGP_PROMOTION_EXISTS,
    CGP_REWARD_REQUIRED;

    /** The state of the CGP server's code: 1 exists, 2 reward required, anything else none. */
    public static PromotionState valueOf(int code) {
        return code == 1 ? CGP_PROMOTION_EXISTS : code == 2 ? CGP_REWARD_REQUIRED : CGP_NONE;
    }
}
