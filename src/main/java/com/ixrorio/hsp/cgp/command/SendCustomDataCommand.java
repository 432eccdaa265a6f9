/*
 * When executed, posts the request and passes the resulting HSPResult to the game's callback
 * through UiThreadUtil.runOnUiThread, so the callback is not run directly on the thread that made
 * the call.
 */
package com.ixrorio.hsp.cgp.command;

import android.content.Context;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.HSPCGP;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.ui.UiThreadUtil;

public class SendCustomDataCommand extends CGPCommand {
    private final HSPCGP.HSPSendCustomDataCB mCallback;

    public SendCustomDataCommand(HttpRequest request, Context context, long delayMillis, HSPCGP.HSPSendCustomDataCB callback) {
        super(request, context, delayMillis);
        mCallback = callback;
    }

    @Override
    protected void execute() {
        // The result is declared final so that the anonymous Runnable below can capture it.
        final HSPResult result = post();
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                mCallback.onSendCustomData(result);
            }
        });
    }
}
