/*
 * Defines the shared base for login connectors: subclasses implement the login, mapping,
 * import/export, logout and status calls, and each call returns a HandleResponse. Every instance
 * owns one LoginInfo that records the member, the session id and the session key and IV, and
 * subclasses fill it as they handle responses. The non-abstract getters here answer only from that
 * LoginInfo, so their results reflect whatever the last subclass call stored. Device and game
 * identifiers are read once when the instance is built, and getErrorMessage turns a caught
 * exception into a failed HandleResponse.
 */
package com.ixrorio.hspls.api;

import XDR.XDRException;

import android.content.Context;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.DefaultMemberResult;
import com.ixrorio.hsp.auth.login.LoginMemberInfo;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.ixrorio.hsp.xdr.hsp13.response.LoginAnsEncryptData;
import com.ixrorio.hspls.HandleResponse;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 *	@class SilosConnectorApi class
 *	@brief Interface to use SILOS functions
 */
public abstract class SilosConnectorApi {

	public final static String IXRORIO_JP_LOGIN_MAPPING_KEY = "isMapping";
	public final static String IXRORIO_JP_GUEST_MAPPING_KEY = "guestMapping";
	public static final String IXRORIO_JP_LOGIN_TYPE_KEY = "logintype";
	public static final String IXRORIO_JP_LOGIN_ACCESS_TOKEN = "login.accesstoken";
	public static final String IXRORIO_JP_LOGIN_ACCESS_SECRET = "login.accesssecret";
	public static final String IXRORIO_JP_WIFI_UPPER_CASE = "wifiUpperCase";

	public static final String IXRORIO_NAVER_VIRTUAL_ID = "ixrorio.naver.virtualid";
	public static final String PREF_KEY = "hsp.ixrorio.jp.pref";
	public static final String LAST_LOGIN_OAUTH_PROVIDER = "last.login.oauthprovider";
	public static final String LOGIN_OAUTH_PROVIDER = "login.oauthprovider";
	public static final String LOGIN_GOOGLE_ACCESS_TOKEN = "silos.login.google.accesstoken";

	public static final String LOGIN_FACEBOOK_ACCESS_TOKEN = "silos.login.facebook.accesstoken";
	public static final String LOGIN_LINE_ACCESS_TOKEN = "silos.login.line.accesstoken";
	public static final String LOGIN_NAVER_ACCESS_TOKEN = "silos.login.naver.accesstoken";
	public static final String LOGIN_WANDOU_ACCESS_TOKEN = "silos.login.wandou.accesstoken";
	public static final String LOGIN_HUAWEI_ACCESS_TOKEN = "silos.login.huawei.accesstoken";
	public static final String LOGIN_OPPO_ACCESS_TOKEN = "silos.login.oppo.accesstoken";
	public static final String LOGIN_BILIBILI_ACCESS_TOKEN = "silos.login.bilibili.accesstoken";
	public static final String LOGIN_VIVO_ACCESS_TOKEN = "silos.login.vivo.accesstoken";
	public static final String LOGIN_LENOVO_ACCESS_TOKEN = "silos.login.lenovo.accesstoken";
	public static final String LOGIN_MI_ACCESS_TOKEN = "silos.login.mi.accesstoken";
	public static final String LOGIN_MI_UID = "silos.login.mi.uid";
	public static final String LOGIN_360_ACCESS_TOKEN = "silos.login.360.accesstoken";
	public static final String LOGIN_BAIDU_ACCESS_TOKEN = "silos.login.baidu.accesstoken";
	public static final String LOGIN_ANZHI_ACCESS_TOKEN = "silos.login.anzhi.accesstoken";
	public static final String LOGIN_FLYME_ACCESS_TOKEN = "silos.login.flyme.accesstoken";
	public static final String LOGIN_FLYME_UID = "silos.login.flyme.uid";
	public static final String LOGIN_DANGLE_ACCESS_TOKEN = "silos.login.dangle.accesstoken";
	public static final String LOGIN_37_ACCESS_TOKEN = "silos.login.37.accesstoken";
	public static final String LOGIN_WECHAT_ACCESS_TOKEN = "silos.login.wechat.accesstoken";
	public static final String LOGIN_UC_ACCESS_TOKEN = "silos.login.uc.accesstoken";
	public static final String LOGIN_HANGAMEJP_EMAIL_ACCESS_TOKEN = "silos.login.hangamejp.email.accesstoken";
	public static final String LOGIN_HANGAMEJP_OAUTH_ACCESS_TOKEN = "silos.login.hangamejp.oauth.accesstoken";
	public static final String LOGIN_OTAKU_ACCESS_TOKEN = "silos.login.otaku.accesstoken";
	public static final String LOGIN_OTAKU_CHANNEL_ACCESS_TOKEN = "silos.login.otaku.channel.accesstoken";


	/**
	 * The status is kept in LoginInfo as an int ordinal, not as the enum, so reordering these
	 * constants changes what stored values mean and what isLoggedIn accepts.
	 */
	protected enum LogInStatus {
        Status_NotExistSession,
		Status_Reset,
        Status_NotLogIn,
        Status_DeviceLogIn,
        Status_IDPLogIn,
        Status_IDPAutoLogIn,
        Status_GuestLogIn,
	}

	/**
	 * Mutable session state for one connector; subclasses write it after server responses and the
	 * public getters of the outer class read it back.
	 */
	protected static class LoginInfo {

		protected LoginMemberInfo loginMemberInfo;
		protected LoginAnsEncryptData loginEncryptData;
		protected int loginType;
		protected long sessionId;
		protected int sequence;
		protected int loginStatus;
		protected byte[] sessionKey;
		protected byte[] sessionIv;
		protected String lastLoginIDPUserID;
		protected String defaultNickname;
		protected String extraData;
		protected String oAuthAccessToken;

		/**
		 * A fresh instance reports Status_NotExistSession, so isLoggedIn is false; loginType stays
		 * 0, and sessionKey and sessionIv stay null until setLoginEncryptData or setKey/setIv run.
		 */
		protected LoginInfo() {
			loginMemberInfo = null;
			loginEncryptData = null;
			sessionId = 0;
			sequence = 0;
			loginStatus = LogInStatus.Status_NotExistSession.ordinal();
			lastLoginIDPUserID = null;
			defaultNickname = null;
			extraData = null;
			oAuthAccessToken = null;
		}

		/**
		 * dataObject must not be null; the session id, IV and key all come from this one response,
		 * so they always describe the same session.
		 */
		protected void setLoginEncryptData(LoginAnsEncryptData dataObject) {

			this.loginEncryptData = dataObject;
			this.sessionId = dataObject.sessionID;

			setIv(dataObject.aesIv);
			setKey(dataObject.aesKey);
		}

		/**
		 * Each element must be a Byte: any other type throws ClassCastException and a null element
		 * throws NullPointerException on unboxing; an empty Vector yields an empty key.
		 */
		public void setKey(Vector dataObject) {
			sessionKey = new byte[dataObject.size()];
			for(int i = 0 ; i < sessionKey.length; i++) {
				sessionKey[i] = (Byte)dataObject.get(i);
			}
		}

		/**
		 * Same conversion as setKey, with the same ClassCastException and NullPointerException
		 * cases, applied to the IV bytes.
		 */
		public void setIv(Vector dataObject) {
			sessionIv = new byte[dataObject.size()];
			for(int i = 0 ; i < sessionIv.length; i++) {
				sessionIv[i] = (Byte)dataObject.get(i);
			}
		}


		// Device login does not change the stored login status
		protected void setLoginStatus(int status) {
			// For example, after a guest login the status is Status_GuestLogIn; a later call with
			// the Status_DeviceLogIn ordinal leaves it there, so isLoggedIn still returns true.
			if(status != LogInStatus.Status_DeviceLogIn.ordinal()) {
				loginStatus = status;
			}
		}
	}

	protected static final String TAG = "SilosConnectorApi";
	/**
	 * Instance initializers run in textual order, so mContext must stay above the DeviceInfoUtil
	 * fields that read it during construction.
	 */
	protected final Context mContext = ResourceUtil.getContext();

	protected final String mServiceDomain = HSPServiceDomain.getServiceDomain();
	protected static final String END_POINT = "client";

	protected  final int mGameNo = HSPCore.getInstance().getGameNo();
	protected final String mMachineID = DeviceInfoUtil.getUdid(mContext);
	protected final String mMacAddress = DeviceInfoUtil.getMacAddress(mContext);
	protected final String mDeviceId = DeviceInfoUtil.getDeviceId(mContext);
	protected final String mClientId = LncInfoManager.getIdpClientId();

	/**
	 * Final and created with the instance, so subclasses update its fields but never replace the
	 * object.
	 */
	protected final LoginInfo loginInfo = new LoginInfo();


	public abstract HandleResponse deviceLogin();

	public abstract HandleResponse getRecommendLoginType();

	public abstract HandleResponse guestLogin();

	public abstract HandleResponse loginByOAuth(final String oAuthProvider, OAuthData oauthData, Map<String, String> extraData);

	/**
	 * These defaults do nothing and never invoke cb; a subclass that supports transfer keys must
	 * override them.
	 */
	public void getTransferkey(final HSPCore.HSPTransferkeyCB cb) {}

	public void transferAccount(final HSPCore.HSPTransferkeyCB cb, String transferPwd) {}

	public abstract HandleResponse logout();

	public abstract HandleResponse resetDevice();

	public abstract HandleResponse mapByOAuth(final String oAuthProvider, OAuthData oauthData);

	public void setAdIdToBiData(HashMap<String, Object> map) {}

	public abstract HandleResponse exportByOAuth(final String oAuthProvider, OAuthData oauthData);

	public abstract HandleResponse importByOAuth(final String oAuthProvider, OAuthData oauthData);

	public abstract HandleResponse withdrawAccount();

	public abstract HandleResponse releaseDevice();


	public abstract HandleResponse mappingDeviceToIdp(final String oAuthProvider, OAuthData oauthData);

	public abstract HandleResponse updateLoginStatus(Map<String, String> reqData);

	public abstract HandleResponse checkLoginStatus(Map<String, String> reqData);

	/**
	 * These defaults return null, so callers get null from any connector that does not override
	 * them.
	 */
	public HandleResponse idpAutoLogin(Map<String, String> reqData) { return null; }

	public HandleResponse mapByOAuth(final String oAuthProvider, OAuthData oauthData, String overwriteYN) { return null; }

	public HandleResponse mapByOAuth(final String oAuthProvider, OAuthData oauthData, String overwriteYN, LoginService.IdpData idpData) { return null; }

	public abstract HSPResult setOnline();

	/**
	 * @fn public boolean isLoggedIn()
	 *
	 * @brief check a user is logged in or not
	 *
	 * @return True if logged in otherwise false
	 */
	public boolean isLoggedIn() {
		// Only Status_NotLogIn, Status_NotExistSession and Status_Reset count as logged out;
		// Status_IDPLogIn, Status_IDPAutoLogIn, Status_GuestLogIn and any other stored value count
		// as logged in.
		return loginInfo.loginStatus != LogInStatus.Status_NotLogIn.ordinal() && loginInfo.loginStatus != LogInStatus.Status_NotExistSession.ordinal() && loginInfo.loginStatus != LogInStatus.Status_Reset.ordinal();
	}

	/**
	 * @fn public HSPLoginType getLoginType()
	 *
	 * @brief get current login type
	 *
	 * @return HSPLoginType
	 */
	public HSPCore.HSPLoginType getLoginType() {
		// The type comes only from the oAuthProvider of the stored member: two exact provider
		// strings map to their types, and an empty provider means guest.
		if(loginInfo != null && loginInfo.loginMemberInfo != null) {
			if("gsquare".equals(loginInfo.loginMemberInfo.oAuthProvider)) {
				return HSPCore.HSPLoginType.HSP_LOGIN_TYPE_GSQAURE;
			} else if("facebook".equals(loginInfo.loginMemberInfo.oAuthProvider)) {
				return HSPCore.HSPLoginType.HSP_LOGIN_TYPE_FACEBOOK;
			} else if(StringUtil.isEmpty(loginInfo.loginMemberInfo.oAuthProvider)) {
				return HSPCore.HSPLoginType.HSP_LOGIN_TYPE_GUEST;
			}
		}
		// Reached when no member info is stored or the provider is a non-empty string other than
		// the two matched above.
		return HSPCore.HSPLoginType.HSP_LOGIN_TYPE_UNKNOWN;
	}

	/**
	 *	@fn public LoginMemberInfo getLoginMemberInfo() 
	 *	
	 *	@brief get login User Information for valid character
	 *	
	 *@return User Information.
	 */
	public LoginMemberInfo getLoginMemberInfo() {
		return loginInfo.loginMemberInfo;
	}

	/**
	 *	@fn public String getLastLoginId() 
	 *	
	 *	@brief After login, use this function to get lastLoginId
	 *	
	 *@return last login IDP user id.
	 */
	public String getLastLoginId() {
		return loginInfo.lastLoginIDPUserID;
	}

	/**
	 *	@fn public String getDefaultNickname()
	 *	
	 *	@brief get default nickname of the logged in user
	 *	
	 *@return default nickname.
	 */
	public String getDefaultNickname() {
		return loginInfo.defaultNickname;
	}

	/**
	 * @fn public String getExtraData()
	 *
	 * @brief get ExtraData registered
	 *
	 * @return extradata
	 */
	public String getExtraData() {
		return loginInfo.extraData;
	}

	/**
	 * @fn public String getSessionAuthData()
	 *
	 * @brief get session auth data
	 *
	 * @return session auth data
	 */
	public abstract String getSessionAuthData();

	public String getOAuthAccessToken() {
		return loginInfo.oAuthAccessToken;
	}

	public abstract boolean hasLoginAuthData();
	public abstract boolean hasGuestLoginAuthData();
	public abstract void deleteGuestLoginAuthData();
	public abstract DefaultMemberResult getDefaultMemberResult(boolean includeCardinalNumber);

	/**
	 * Builds a failed response from an exception so that callers get a HandleResponse instead of a
	 * thrown error.
	 */
	protected HandleResponse getErrorMessage(Exception e) {
		HandleResponse handleResponse = new HandleResponse();
		// The order matters: SocketTimeoutException and EOFException are IOException subclasses,
		// so checking IOException first would give them 9998. An EOFException gets 9991, the same
		// code as the final fallback.
		if(e instanceof SocketTimeoutException) {
			handleResponse.setResultCode(-2147434495);
		} else if(e instanceof EOFException) {
			handleResponse.setResultCode(9991);
		} else if(e instanceof IOException) {
			handleResponse.setResultCode(9998);
		} else if(e instanceof XDRException) {
			handleResponse.setResultCode(9997);
		} else {
			handleResponse.setResultCode(9991);
		}
		// getMessage() may be null, in which case the result string is null.
		handleResponse.setResultString(e.getMessage());
		return handleResponse;
	}

}
