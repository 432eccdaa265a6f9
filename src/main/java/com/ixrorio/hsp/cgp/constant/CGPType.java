package com.ixrorio.hsp.cgp.constant;

/**
 * The codes of cross promotion, as the CGP server gives them.
 */
public class CGPType {
    /** Where a promotion shows: in the game, at its end, or in the free-charge list. */
    public enum ShapeType {
        NORMAL(0), ENDING(1), FREECHARGE(2);

        private final int mValue;

        ShapeType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static ShapeType valueOf(int value) {
            for (ShapeType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            // An unknown shape code falls back to NORMAL, so a new code from the server lands in
            // the normal shape rather than failing.
            return NORMAL;
        }
    }

    /** A promotion's type code: how its image shows. */
    public enum ImageType {
        /**
         * These codes start at 1, unlike ShapeType's, which start at 0; ImageType has no reverse
         * lookup.
         */
        BUTTON(1), BANNER(2), POPUP(3), ENDING(4), FREECHARGE(5);

        private final int mValue;

        ImageType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum OSType {
        ANDROID(1);

        private final int mValue;

        OSType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /** A plain promotion, or one that rewards playing or installing the promoted game. */
    public enum PromotionType {
        /**
         * The values are the server's codes; keep them as they are when adding a type.
         */
        PROMOTION(0), REWARD(1), REWARD_INSTALL(2);

        private final int mValue;

        PromotionType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum CGPStatus {
        PROMOTION_REQEUSTED(1);

        private final int mValue;

        CGPStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
