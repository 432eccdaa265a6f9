/*
 * Sends its prepared request to the CGP server after the delay and drops the result; no callback
 * reports success or failure.
 */
package com.ixrorio.hsp.cgp.command;

import android.content.Context;

import com.ixrorio.hsp.cgp.request.HttpRequest;

public class CompleteInstallPromotionCommand extends CGPCommand {
    public CompleteInstallPromotionCommand(HttpRequest request, Context context, long delayMillis) {
        super(request, context, delayMillis);
    }

    @Override
    protected void execute() {
        post();
    }
}
