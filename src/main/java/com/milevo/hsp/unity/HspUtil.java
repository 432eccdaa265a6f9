/*
 * Connects a Unity game to the HSP SDK through two static entry points, each selecting an
 * operation by an integer key. hspUtilGet answers at once with a string, or with null for an
 * unknown key. hspUtilCall starts an operation and later reports back by building a named
 * UnityMessage and sending it with the caller's handle. Parameters arrive as one serialized string
 * that UnityMessage parses, and successive getters read successive values, so the read order here
 * must match the order the Unity side wrote them. convertToNeloLogLevel turns the integer level
 * passed to the two log-reporting cases into an SDK enum.
 */
package com.milevo.hsp.unity;

import com.ixrorio.hsp.HSPBip;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.HSPWebClient;
import com.ixrorio.hsp.util.PermissionsUtil;
import com.ixrorio.hsp.util.contact.AddressBookPersonalInfo;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HspUtil {

    /**
     * Returns plain strings so the Unity side can read every answer the same way, and booleans
     * come back as "true" or "false" through String.valueOf. Keys 10 to 19, negatives and anything
     * above 21 match no case and fall through to null.
     */
    public static String hspUtilGet(int funcKey, String paramMsg) {

        switch (funcKey) {
            case 0:
                return HSPUtil.getHSPVersion();
            case 1:
                return HSPUtil.getUniqueDeviceID();
            case 2:
                // Comes from the JVM's default locale rather than from the SDK, so the result is
                // in Locale.toString form, for example "en_US".
                return Locale.getDefault().toString();
            case 3:
                return HSPUtil.getCountryCode();
            case 4:
                return HSPUtil.getCarrierName();
            case 5:
                return HSPUtil.getCarrierCode();
            case 6:
                return HSPUtil.ixrorioUserAuthValidUrl();
            case 7: {
                // Only cases 7, 20 and 21 parse paramMsg, because the other keys take no input.
                UnityMessage params = new UnityMessage();
                params.setMessage(paramMsg);
                String stringType = params.getStringValue();

                // The plain reauth type is the default, and only the string "TP" in any letter
                // case, such as "tp", selects the payment variant. Any other value keeps the
                // default.
                HSPUtil.HSPUserAuthValidType type = HSPUtil.HSPUserAuthValidType.HSP_TOAST_REAUTH_TYPE;
                if (stringType.equalsIgnoreCase("TP"))
                    type = HSPUtil.HSPUserAuthValidType.HSP_TOAST_REAUTH_PAYMENT_TYPE;

                return HSPUtil.toastUserAuthValidUrl(type);
            }

            case 8:
                return String.valueOf(HSPMessage.isEnablePushNotification());
            case 9:
                // Reads the intent of the activity Unity currently holds, so it needs
                // UnityPlayer.currentActivity to be set.
                return String.valueOf(HSPUtil.isLaunchFromPush(UnityPlayer.currentActivity.getIntent()));
            case 20: {
                UnityMessage params = new UnityMessage();
                params.setMessage(paramMsg);
                String strUri = params.getStringValue();

                // Only reports whether the URI is supported; processing it is done asynchronously
                // by key 20 of hspUtilCall.
                return String.valueOf(HSPWebClient.isSupportedURI(strUri));
            }
            case 21: {
                UnityMessage params = new UnityMessage();
                params.setMessage(paramMsg);

                List<String> array = params.getStringList();
                // The whole list of permission names read from the message is checked in one call,
                // and the combined answer is returned as "true" or "false".
                return String.valueOf(PermissionsUtil.checkPermissions(array));
            }
        }
        // Reached only when no case matched, because every case above returns directly.
        return null;
    }

    /**
     * Parses paramMsg once before the switch so each case reads its arguments from the same params
     * object. The handle is not used here; it is captured by the callbacks so each reply reaches
     * the Unity request that caused it. Keys 10, 11, 24 and 25 send no reply, and an unknown key
     * does nothing.
     */
    public static void hspUtilCall(int funcKey, final int handle, String paramMsg) {
        UnityMessage params = new UnityMessage();
        params.setMessage(paramMsg);

        switch (funcKey) {
            case 2:
                // Callbacks that get no HSPResult from the SDK reply with sendInstantMessage and a
                // null result. Callbacks that do get one forward it through sendMessage.
                HSPUtil.alertViewWithAgeRequirement(UnityPlayer.currentActivity, new HSPUtil.HSPAlertViewWithAgeRequirementCB() {
                    public void onCheckResult(HSPUtil.HSPAgeRequirement adultResult) {
                        UnityMessage msg = new UnityMessage("onAgeRequirementCheck");
                        msg.addIntValue(adultResult.getVal());
                        msg.sendInstantMessage(handle, null);
                    }
                });
                break;
            case 3:

                HSPUtil.jogaWebView(new HSPUtil.HSPJogaWebViewCB() {
                    @Override
                    public void onResult(HSPUtil.HSPJogaResult resultStatus) {

                        // Converts the SDK result into a small integer for Unity: AGREE gives 0,
                        // CANCELED gives 1 and ALREADY_AGREED gives 2. Any other value, including
                        // null, stays at -1.
                        int result = -1;
                        if (resultStatus == HSPUtil.HSPJogaResult.HSP_JOGA_AGREE) {
                            result = 0;
                        } else if (resultStatus == HSPUtil.HSPJogaResult.HSP_JOGA_CANCELED) {
                            result = 1;
                        } else if (resultStatus == HSPUtil.HSPJogaResult.HSP_JOGA_ALREADY_AGREED) {
                            result = 2;
                        }
                        UnityMessage msg = new UnityMessage("onJogaWebviewCheck");
                        msg.addIntValue(result);
                        msg.sendInstantMessage(handle, null);
                    }
                });
                break;
            case 4:
                HSPUtil.alertViewWithToastTerms(UnityPlayer.currentActivity, new HSPUtil.HSPAlertViewWithToastTermsCB() {
                    public void onCheckResult(Boolean isAgree) {

                        UnityMessage msg = new UnityMessage("onToastTermsCheck");
                        msg.addBoolValue(isAgree);
                        msg.sendInstantMessage(handle, null);
                    }
                });
                break;
            case 5:
                HSPUtil.queryAddressBookInfos(new HSPUtil.HSPAddressBookInfoCB() {
                    @Override
                    public void onReceive(List<AddressBookPersonalInfo> list, HSPResult result) {
                        UnityMessage msg = new UnityMessage("onAddressBookInfosLoad");
                        // The reply holds a count followed by one name and one phone number per
                        // entry, so two contacts give the int 2 and then four strings. A null list
                        // sends a count of 0, so the receiver reads no pairs.
                        if (list != null) {
                            msg.addIntValue(list.size());
                            for (AddressBookPersonalInfo addressBookPersonalInfo: list) {
                                msg.addStringValue(addressBookPersonalInfo.getName());
                                msg.addStringValue(addressBookPersonalInfo.getPhoneNo());
                            }
                        } else {
                            msg.addIntValue(0);
                        }
                        msg.sendMessage(handle, result);
                    }
                });
                break;
            case 6:
                HSPUtil.checkIxrorioUserAuthValid(new HSPUtil.HSPIxrorioCheckUserAuthValidCB() {
                    @Override
                    public void onCheckResult(HSPResult result, String lastCertDate, boolean isAdultCertTarget) {
                        UnityMessage msg = new UnityMessage("onIxrorioUserAuthValid");
                        // The certification date goes before the flag, so the Unity reader must
                        // take the string first and the boolean second. Case 7 keeps the same
                        // layout.
                        msg.addStringValue(lastCertDate);
                        msg.addBoolValue(isAdultCertTarget);
                        msg.sendMessage(handle, result);
                    }
                });
                break;
            case 7:
                HSPUtil.checkToastUserAuthValid(new HSPUtil.HSPToastCheckUserAuthValidCB() {
                    @Override
                    public void onCheckResult(HSPResult result, String lastCertDate, boolean isValid) {
                        UnityMessage msg = new UnityMessage("onToastUserAuthValid");
                        msg.addStringValue(lastCertDate);
                        msg.addBoolValue(isValid);
                        msg.sendMessage(handle, result);
                    }
                });
                break;
            case 9: {
                // Unlike the other callback cases, this one finishes synchronously. The result is
                // built locally and sent before the method returns, with no payload beyond the
                // result.
                boolean isEnablePush = params.getBoolValue();
                HSPResult result;
                if (HSPMessage.setPushNotification(isEnablePush)) {
                    result = HSPResult.getSuccessResult("MASHUP");
                } else {
                    // setting the push flag failed
                    result = HSPResult.getResult("MASHUP", 61441);
                }
                UnityMessage msg = new UnityMessage("onPushNotificationSet");
                msg.sendMessage(handle, result);
            }
            break;
            case 8: {
                // Reads the member number first, then the content, then the extra map. The Unity
                // side must serialize them in exactly this order.
                long memberNo = params.getLongValue();
                String content = params.getStringValue();
                Map<String,String> extra = params.getMap();

                HSPMessage.sendPushNotification(memberNo, content, extra, new HSPMessage.HSPSendPushNotificationCB() {
                    @Override
                    public void onPushNotificationSend(HSPResult result) {
                        UnityMessage msg = new UnityMessage("onPushNotificationSend");
                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;
            case 10: {
                String nid = params.getStringValue();
                Map<String, String> extra = params.getMap();

                // Fire-and-forget: no message is sent back, so the handle is ignored for this key.
                HSPBip.reportGameLogData(nid, extra);
            }
            break;
            case 11: {
                String nid = params.getStringValue();
                // The second getStringValue yields the next string in the message, not the same
                // one again.
                String message = params.getStringValue();

                HSPBip.reportLog(nid, message);
            }
            break;
            case 20: {
                String strUri = params.getStringValue();

                // The result string is sent to Unity even when the HSPResult signals failure, so
                // the receiver should check the result before using it.
                HSPWebClient.process(strUri, new HSPWebClient.HSPWebClientCB() {
                    @Override
                    public void onResult(String resultStr, HSPResult result) {
                        UnityMessage msg = new UnityMessage("onWebClientProcess");
                        msg.addStringValue(resultStr);
                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;

            case 21: {
                String nid = params.getStringValue();
                Map<String, String> extra = params.getMap();

                // Like keys 22 and 23, this forwards only the SDK result, with an empty payload,
                // under its own message name.
                HSPBip.reportGameMetaInfo(nid, extra, new HSPBip.HSPReportGameMetaInfoCB() {
                    @Override
                    public void onGameMetaInfoReport(HSPResult result) {
                        UnityMessage msg = new UnityMessage("onGameMetaInfoReport");
                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;

            case 22: {
                int step = params.getIntValue();

                // The step number is passed to the SDK as it is, with no range check.
                HSPBip.reportInflowStep(step, new HSPBip.HSPReportInflowStepCB() {
                    @Override
                    public void onInflowStepReport(HSPResult result) {
                        UnityMessage msg = new UnityMessage("onInflowStepReport");
                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;

            case 23: {
                HSPBip.reportConnectedInfo(new HSPBip.HSPReportConnectedInfoCB() {
                    @Override
                    public void onConnectedInfoReport(HSPResult result) {
                        UnityMessage msg = new UnityMessage("onConnectedInfoReport");
                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;
            case 24: {
                int logLevel = params.getIntValue();
                // The level is read and converted before the four strings, because the message
                // stores the int first. Moving this read after them would shift every value by
                // one.
                HSPBip.HSPNeloLogLevel neloLogLevel = convertToNeloLogLevel(logLevel);

                String stabilityCode = params.getStringValue();
                String digitalValue = params.getStringValue();
                String errorCode = params.getStringValue();
                String errorMsg = params.getStringValue();

                HSPBip.reportNeloLog(neloLogLevel, stabilityCode, digitalValue, errorCode, errorMsg);
            }
            break;
            case 25: {
                int logLevel = params.getIntValue();
                HSPBip.HSPNeloLogLevel neloLogLevel = convertToNeloLogLevel(logLevel);

                String stabilityCode = params.getStringValue();
                String errorCode = params.getStringValue();

                // Uses the same layout as key 24 minus the digital value and message, so it
                // expects an int followed by two strings.
                HSPBip.reportNeloStabilityIndex(neloLogLevel, stabilityCode, errorCode);
            }
            break;
            case 26: {
                // Keys 26, 27 and 28 all reply with the name "onAdPushAgreement" and the same two
                // booleans. Unity can tell them apart only by the handle.
                HSPMessage.alertAdPushAgreement(UnityPlayer.currentActivity, new HSPMessage.HSPAlertAdPushAgreementCB() {
                    public void onCheckResult(Boolean agreedForAD, Boolean agreedForNightTimeAD, HSPResult result) {

                        UnityMessage msg = new UnityMessage("onAdPushAgreement");
                        msg.addBoolValue(agreedForAD);
                        msg.addBoolValue(agreedForNightTimeAD);

                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;
            case 27: {
                boolean isAdPush = params.getBoolValue();
                boolean isNightTimePush = params.getBoolValue();
                boolean showedResultToast = params.getBoolValue();

                // The three flags are read in order: ad push, night-time push, then whether to
                // show a result toast. The activity is passed along for any UI the SDK shows.
                HSPMessage.setAdPushAgreement(UnityPlayer.currentActivity, isAdPush, isNightTimePush, showedResultToast, new HSPMessage.HSPAlertAdPushAgreementCB() {
                    public void onCheckResult(Boolean agreedForAD, Boolean agreedForNightTimeAD, HSPResult result) {

                        UnityMessage msg = new UnityMessage("onAdPushAgreement");
                        msg.addBoolValue(agreedForAD);
                        msg.addBoolValue(agreedForNightTimeAD);

                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;

            case 28: {
                HSPMessage.getAdPushAgreement(new HSPMessage.HSPAlertAdPushAgreementCB() {
                    public void onCheckResult(Boolean agreedForAD, Boolean agreedForNightTimeAD, HSPResult result) {
                        UnityMessage msg = new UnityMessage("onAdPushAgreement");
                        msg.addBoolValue(agreedForAD);
                        msg.addBoolValue(agreedForNightTimeAD);

                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;

            case 29: {
                // The reply name "onCompleted" carries only the result, with no per-permission
                // detail.
                List<String> permissions = params.getStringList();
                PermissionsUtil.requestPermissions(permissions, new PermissionsUtil.HSPPermissionCB() {

                    @Override
                    public void onReceive(HSPResult result) {
                        UnityMessage msg = new UnityMessage("onCompleted");
                        msg.sendMessage(handle, result);
                    }
                });
            }
            break;
        }
    }

    /**
     * Maps 0 to DEBUG, 1 to INFO, 2 to WARN, 3 to ERROR and 4 to FATAL. Any other value, negatives
     * included, also gives ERROR, so passing 7 is treated the same as passing 3.
     */
    private static HSPBip.HSPNeloLogLevel convertToNeloLogLevel(int n) {
        return (0 == n) ? HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_DEBUG
        : (1 == n) ? HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO
                : (2 == n) ? HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_WARN
                : (3 == n) ? HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_ERROR
                : (4 == n) ? HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_FATAL
                : HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_ERROR;
    }

}
