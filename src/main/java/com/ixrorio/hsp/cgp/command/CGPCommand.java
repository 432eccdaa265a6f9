/*
 * Base for the CGP server calls: run waits the given delay on its own thread, then calls the
 * subclass's execute. Subclasses normally use post, which sends the request, keeps the parsed
 * answer in mAnswer for them to read and turns its resultCode into an HSPResult under the
 * CGPSERVICE domain.
 */
package com.ixrorio.hsp.cgp.command;

import android.content.Context;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.util.Log;

import java.util.Map;

/**
 * A call to the CGP server, run on the pool after its delay.
 */
abstract class CGPCommand implements Runnable {
    static final String DOMAIN = "CGPSERVICE";
    private static final String TAG = "CGPCommand";

    protected final HttpRequest mRequest;
    protected final Context mContext;
    private final long mDelayMillis;
    /** The server's answer, after post(). */
    protected Map<String, Object> mAnswer;

    CGPCommand(HttpRequest request, Context context, long delayMillis) {
        mRequest = request;
        mContext = context;
        mDelayMillis = delayMillis;
    }

    public void run() {
        if (mDelayMillis > 0) {
            try {
                // An interrupt during the wait abandons the command: execute is never called, so
                // no request is sent and no callback fires.
                Thread.sleep(mDelayMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
        execute();
    }

    protected abstract void execute();

    /** Posts the request; the server's result, or the network failure 589827. */
    protected HSPResult post() {
        try {
            // Set only when the request returns; after a failure mAnswer keeps its earlier value,
            // null on a new command.
            mAnswer = mRequest.sendForMap();
            HSPResult result = HSPResult.getResult(DOMAIN, mAnswer);
            Log.d(TAG, mRequest.getUrl() + " : " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Failure to call " + mRequest, e);
            return HSPResult.getResult(DOMAIN, 589827, "there is something wrong with Network");
        }
    }
}
