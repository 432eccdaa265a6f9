/*
 * Sends the game's logs and reports to the server of the launching info's logUrl, each as a
 * parameter map posted on HSPThreadPoolManager. All public methods build their map and go through
 * report, which adds memberNo and gameNo read from HSPCore at call time. report maps any failure
 * to NETWORK_ERROR and, when a callback is given, delivers the result on the UI thread. Only the
 * game meta info, inflow step and connected info reports take a callback. HSPCore.initialize must
 * have run first, since report reads HSPCore.getInstance().
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's logs and reports to the platform's log server (the launching info's logUrl).
 */
public class HSPBip {
    private static final String TAG = "HSPBip";
    private static final String DOMAIN = "HSPBIP";

    /**
     * Sent as the enum's name under "level", for example "HSP_NELOLOGLEVEL_WARN".
     */
    public enum HSPNeloLogLevel {
        HSP_NELOLOGLEVEL_DEBUG,
        HSP_NELOLOGLEVEL_INFO,
        HSP_NELOLOGLEVEL_WARN,
        HSP_NELOLOGLEVEL_ERROR,
        HSP_NELOLOGLEVEL_FATAL
    }

    public interface HSPReportGameMetaInfoCB {
        void onGameMetaInfoReport(HSPResult result);
    }

    public interface HSPReportInflowStepCB {
        void onInflowStepReport(HSPResult result);
    }

    public interface HSPReportConnectedInfoCB {
        void onConnectedInfoReport(HSPResult result);
    }

    /**
     * Lets report deliver results through one type; each public callback interface is wrapped in
     * it.
     */
    private interface ReportCB {
        void onReport(HSPResult result);
    }

    /**
     * nid is put after the extra entries, so it overrides any "nid" key in extra; a null extra
     * gives just nid.
     */
    private static HashMap<String, String> params(String nid, Map<String, String> extra) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (extra != null) {
            params.putAll(extra);
        }
        params.put("nid", nid);
        return params;
    }

    /** Posts a report to the log server on the pool; the callback, if any, gets the answer on the UI thread. */
    private static void report(final String path, final HashMap<String, String> params, final ReportCB callback) {
        // Put last, so these two override same-named entries in the map. Before a login, memberNo
        // is 0, HSPCore's initial value.
        params.put("memberNo", String.valueOf(HSPCore.getInstance().getMemberNo()));
        params.put("gameNo", String.valueOf(HSPCore.getInstance().getGameNo()));
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                HSPResult result;
                try {
                    // The URL is the logUrl server plus the path, such as "/gameLog". Any
                    // exception, not only network failures, becomes a NETWORK_ERROR result.
                    result = HSPResult.getResult(DOMAIN, new HttpRequest(HSPUtil.serverUrl("logUrl") + path, params).sendForMap());
                } catch (Exception e) {
                    Log.e(TAG, "Failure to report " + path, e);
                    result = HSPResult.getResult(DOMAIN, HSPUtil.NETWORK_ERROR, "there is something wrong with Network");
                }
                final HSPResult fResult = result;
                // With no callback, the result is only logged on failure and otherwise dropped.
                if (callback != null) {
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            callback.onReport(fResult);
                        }
                    });
                }
            }
        });
    }

    public static void reportGameLogData(String nid, Map<String, String> extra) {
        report("/gameLog", params(nid, extra), null);
    }

    public static void reportLog(String nid, String message) {
        HashMap<String, String> params = params(nid, null);
        params.put("message", message);
        report("/log", params, null);
    }

    /**
     * The callback must not be null, because the wrapper calls it on the UI thread with the
     * answer.
     */
    public static void reportGameMetaInfo(String nid, Map<String, String> extra, final HSPReportGameMetaInfoCB callback) {
        report("/gameMetaInfo", params(nid, extra), new ReportCB() {
            public void onReport(HSPResult result) {
                callback.onGameMetaInfoReport(result);
            }
        });
    }

    /**
     * Unlike the nid reports, the map holds only the step, plus memberNo and gameNo.
     */
    public static void reportInflowStep(int step, final HSPReportInflowStepCB callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("step", String.valueOf(step));
        report("/inflowStep", params, new ReportCB() {
            public void onReport(HSPResult result) {
                callback.onInflowStepReport(result);
            }
        });
    }

    /** The device's connection: its network type and id. */
    public static void reportConnectedInfo(final HSPReportConnectedInfoCB callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("networkType", DeviceInfoUtil.getNetworkType(ResourceUtil.getContext()));
        params.put("deviceId", HSPUtil.getUniqueDeviceID());
        report("/connectedInfo", params, new ReportCB() {
            public void onReport(HSPResult result) {
                callback.onConnectedInfoReport(result);
            }
        });
    }

    /**
     * Posts to the same "/nelo" path as reportNeloStabilityIndex, which leaves out digitalValue
     * and errorMsg.
     */
    public static void reportNeloLog(HSPNeloLogLevel level, String stabilityCode, String digitalValue, String errorCode, String errorMsg) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", level.name());
        params.put("stabilityCode", stabilityCode);
        params.put("digitalValue", digitalValue);
        params.put("errorCode", errorCode);
        params.put("errorMsg", errorMsg);
        report("/nelo", params, null);
    }

    public static void reportNeloStabilityIndex(HSPNeloLogLevel level, String stabilityCode, String errorCode) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", level.name());
        params.put("stabilityCode", stabilityCode);
        params.put("errorCode", errorCode);
        report("/nelo", params, null);
    }

    /**
     * The level is passed as a free string rather than the enum, and the message goes under the
     * "errorMsg" key.
     */
    public static void reportStabilityIndex(String level, String stabilityCode, String digitalValue, String message) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", level);
        params.put("stabilityCode", stabilityCode);
        params.put("digitalValue", digitalValue);
        params.put("errorMsg", message);
        report("/stability", params, null);
    }
}
