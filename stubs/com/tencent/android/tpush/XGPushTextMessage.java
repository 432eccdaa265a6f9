/*
 * Stand-in for the Tencent XG push SDK's text message: a title, a content and a custom content.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;

    public XGPushTextMessage(String title, String content, String customContent) {
        mTitle = title;
        mContent = content;
        mCustomContent = customContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getCustomContent() {
        return mCustomContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage[" + mTitle + ", " + mContent + ", " + mCustomContent + "]";
    }
}
