/*
 * Stand-in for the T store IAP SDK's IapResponse: the content of an answer.
 */
package com.skplanet.dodo;

public class IapResponse {
    private final String mContent;

    public IapResponse(String content) {
        mContent = content;
    }

    public String getContentToString() {
        return mContent;
    }

    public int getContentLength() {
        return mContent == null ? 0 : mContent.length();
    }
}
