package com.ixrorio.hsp.auth;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.util.StringUtil;

public class AuthPageUrlUtil {
    /** The login server's login page of that identity provider, from the launching info. */
    public static String getToastLoginPageUrl(String idpCode) {
        return LncInfoManager.getLoginUrlMap().get("toastLoginUrl") + "login.nhn?idpCode=" + StringUtil.getUrlEncodedString(idpCode)
                + "&gameNo=" + HSPCore.getInstance().getGameNo();
    }
}
