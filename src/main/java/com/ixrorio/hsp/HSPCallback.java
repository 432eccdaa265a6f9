/*
 * Holds a callback type that receives a result together with its answer map.
 */
package com.ixrorio.hsp;

import java.util.Map;

public class HSPCallback {
    public interface HSPResultWithMapCB {
        void onResult(HSPResult result, Map<String, Object> resultMap);
    }
}
