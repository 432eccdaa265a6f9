/*
 * Sets the response, promotion map and promotion info of the shared CGPService singleton to null
 * when executed. Any later reader of that service then sees none of the three until they are set
 * again.
 */
package com.ixrorio.hsp.cgp.command;

import android.content.Context;

import com.ixrorio.hsp.cgp.core.CGPService;
import com.ixrorio.hsp.cgp.request.HttpRequest;

/**
 * Clears the promotion data that CGPService holds; the server is not called.
 */
public class DeletePromotionCommand extends CGPCommand {
    public DeletePromotionCommand(HttpRequest request, Context context, long delayMillis) {
        super(request, context, delayMillis);
    }

    @Override
    protected void execute() {
        CGPService service = CGPService.getInstance();
        service.setCgpResponse(null);
        service.setPromotionMap(null);
        service.setPromotionInfo(null);
    }
}
