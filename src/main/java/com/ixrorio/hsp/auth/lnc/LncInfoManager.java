package com.ixrorio.hsp.auth.lnc;

import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The launching info: the URLs of the platform's servers and the identity providers, loaded from
 * the launching server at the start. Until it is loaded every map is null.
 */
public class LncInfoManager {
    private static final String TAG = "LncInfoManager";
    private static Map<String, Object> mLncInfo;

    /** Loads the launching info; false when the launching server does not answer. */
    public static boolean load(String launchingUrl, int gameNo, String gameVersion, String zone) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gameNo", String.valueOf(gameNo));
        params.put("gameVersion", gameVersion);
        params.put("zone", zone);
        try {
            mLncInfo = new HttpRequest(launchingUrl, params).sendForMap();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failure to load the launching info from " + launchingUrl, e);
            mLncInfo = null;
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMap(String key) {
        return mLncInfo == null ? null : (Map<String, Object>) mLncInfo.get(key);
    }

    /** serverUrl and was: the CGP server and its web pages. */
    public static Map<String, Object> getCGPInfoMap() {
        return getMap("cgpInfo");
    }

    /** The login server's URLs, toastLoginUrl among them. */
    public static Map<String, Object> getLoginUrlMap() {
        return getMap("loginUrls");
    }

    /** The other servers' URLs, by name. */
    public static Map<String, Object> getServerUrlMap() {
        return getMap("serverUrls");
    }

    @SuppressWarnings("unchecked")
    public static LncIdpInfo getIdpInfo(String idpName) {
        Map<String, Object> idps = getMap("idpInfo");
        Map<String, Object> idp = idps == null ? null : (Map<String, Object>) idps.get(idpName);
        return idp == null ? null : new LncIdpInfo((String) idp.get("id"), (String) idp.get("clientId"));
    }
}
