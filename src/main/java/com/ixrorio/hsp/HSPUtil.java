/*
 * Reads device facts from the telephony service, builds certification page URLs from the launching
 * info's certUrl plus the member number and ticket, and shows the age, terms and joga dialogs on
 * the UI thread. The address book read and the certification checks run on the thread pool and
 * post their results back through UiThreadUtil, so every callback except the joga already-agreed
 * answer arrives on the UI thread. Server URLs come from LncInfoManager, so the launching info
 * must be loaded before the URL, joga and check methods are used. Member number and ticket are
 * read from HSPCore at each call, never cached here.
 */
package com.ixrorio.hsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.LocaleUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.contact.AddressBookPersonalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform's utilities for the game: device facts, the member's certification pages and
 * checks, and the age, terms and agreement (joga) questions.
 */
public class HSPUtil {
    private static final String TAG = "HSPUtil";
    private static final String DOMAIN = "HSPUTIL";
    private static final String HSP_VERSION = "1.0.0";
    /** The platform server did not answer. */
    public static final int NETWORK_ERROR = 0x10003;
    /**
     * Same number as HSPWebClient's UNSUPPORTED_URI; the two are told apart only by the result's
     * domain, which is HSPUTIL here.
     */
    static final int ADDRESS_BOOK_ERROR = 0x10004;

    public enum HSPUserAuthValidType {
        HSP_TOAST_REAUTH_TYPE,
        HSP_TOAST_REAUTH_PAYMENT_TYPE
    }

    /**
     * Each constant carries an int (CANCELED 0, OVER 1, UNDER 2) that getVal hands out for callers
     * who need a number rather than the constant.
     */
    public enum HSPAgeRequirement {
        HSP_AGE_REQUIREMENT_CANCELED(0),
        HSP_AGE_REQUIREMENT_OVER(1),
        HSP_AGE_REQUIREMENT_UNDER(2);

        private final int mVal;

        HSPAgeRequirement(int val) {
            mVal = val;
        }

        public int getVal() {
            return mVal;
        }
    }

    public enum HSPJogaResult {
        HSP_JOGA_AGREE,
        HSP_JOGA_CANCELED,
        HSP_JOGA_ALREADY_AGREED
    }

    public interface HSPAlertViewWithAgeRequirementCB {
        void onCheckResult(HSPAgeRequirement ageRequirement);
    }

    public interface HSPJogaWebViewCB {
        void onResult(HSPJogaResult result);
    }

    public interface HSPAlertViewWithToastTermsCB {
        void onCheckResult(Boolean isAgree);
    }

    public interface HSPAddressBookInfoCB {
        void onReceive(List<AddressBookPersonalInfo> list, HSPResult result);
    }

    public interface HSPIxrorioCheckUserAuthValidCB {
        void onCheckResult(HSPResult result, String lastCertDate, boolean isAdultCertTarget);
    }

    public interface HSPToastCheckUserAuthValidCB {
        void onCheckResult(HSPResult result, String lastCertDate, boolean isValid);
    }

    public static String getHSPVersion() {
        return HSP_VERSION;
    }

    public static String getUniqueDeviceID() {
        return DeviceInfoUtil.getUdid(ResourceUtil.getContext());
    }

    /**
     * Looked up from the shared context on every call; getCountryCode and the two carrier getters
     * all go through it.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) ResourceUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The country of the mobile network, or of the locale without one. */
    public static String getCountryCode() {
        String iso = telephony().getNetworkCountryIso();
        // A null or empty network ISO falls back to the locale's country; otherwise the lowercase
        // ISO is upper-cased, so "kr" becomes "KR".
        return iso == null || iso.isEmpty() ? LocaleUtil.getCountry() : iso.toUpperCase();
    }

    public static String getCarrierName() {
        return telephony().getNetworkOperatorName();
    }

    /** The mobile network's MCC and MNC. */
    public static String getCarrierCode() {
        return telephony().getNetworkOperator();
    }

    /** A platform server's URL from the launching info ("certUrl", "pushUrl", ...), or null. */
    static String serverUrl(String name) {
        // Null until LncInfoManager.load has succeeded, and null for a name that serverUrls does
        // not hold.
        Map<String, Object> urls = LncInfoManager.getServerUrlMap();
        return urls == null ? null : (String) urls.get(name);
    }

    private static String memberQuery() {
        // Both values are read from HSPCore each time, so a URL reflects the member logged in when
        // it is built, not when an earlier one was.
        return "memberNo=" + HSPCore.getInstance().getMemberNo() + "&ticket=" + HSPCore.getInstance().getTicket();
    }

    /** The member's certification page. */
    public static String ixrorioUserAuthValidUrl() {
        return serverUrl("certUrl") + "/ixrorio/page?" + memberQuery();
    }

    /** The member's re-certification page, for a payment or for the game. */
    public static String toastUserAuthValidUrl(HSPUserAuthValidType type) {
        // Any type other than the payment one, null included, maps to "game".
        String kind = type == HSPUserAuthValidType.HSP_TOAST_REAUTH_PAYMENT_TYPE ? "payment" : "game";
        return serverUrl("certUrl") + "/toast/page?type=" + kind + "&" + memberQuery();
    }

    /** Whether the activity was opened from a push notification, which carries its push sequence. */
    public static boolean isLaunchFromPush(Intent intent) {
        // Only the presence of the "psq" extra counts; its value is never read, and a null intent
        // gives false.
        return intent != null && intent.hasExtra("psq");
    }

    public static void alertViewWithAgeRequirement(final Activity activity, final HSPAlertViewWithAgeRequirementCB callback) {
        // The dialog is built inside a UI-thread task, so this may be called from any thread; the
        // answer then comes from a button or cancel listener on the UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(ResourceUtil.getString("hsp.common.age.requirement"))
                        .setPositiveButton(ResourceUtil.getString("hsp.common.age.over"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCheckResult(HSPAgeRequirement.HSP_AGE_REQUIREMENT_OVER);
                            }
                        })
                        .setNegativeButton(ResourceUtil.getString("hsp.common.age.under"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCheckResult(HSPAgeRequirement.HSP_AGE_REQUIREMENT_UNDER);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                callback.onCheckResult(HSPAgeRequirement.HSP_AGE_REQUIREMENT_CANCELED);
                            }
                        })
                        .show();
            }
        });
    }

    public static void alertViewWithToastTerms(final Activity activity, final HSPAlertViewWithToastTermsCB callback) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(ResourceUtil.getString("hsp.common.terms.message"))
                        .setPositiveButton(ResourceUtil.getString("hsp.common.btn.agree"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCheckResult(true);
                            }
                        })
                        .setNegativeButton(ResourceUtil.getString("hsp.common.btn.disagree"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onCheckResult(false);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * The agreement page of the joga server in a web view, with agree and cancel; an agreement is
     * remembered for the member, and later calls answer that it was already given.
     */
    public static void jogaWebView(final HSPJogaWebViewCB callback) {
        // The key ends in the member number, so agreement is kept per member on this device and
        // another member on the same device is asked again.
        final String key = "hsp.joga.agreed." + HSPCore.getInstance().getMemberNo();
        if ("Y".equals(PreferenceUtil.getPreferences().getString(key, null))) {
            // Already agreed: the callback runs at once on the calling thread, not posted to the
            // UI thread like the dialog answers.
            callback.onResult(HSPJogaResult.HSP_JOGA_ALREADY_AGREED);
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                // The web view and dialog need an Activity, taken from ResourceUtil when the task
                // runs rather than passed in by the caller.
                Activity activity = ResourceUtil.getActivity();
                WebView page = new WebView(activity);
                // The page is the launching info's jogaUrl with the member query appended after
                // "?".
                page.loadUrl(serverUrl("jogaUrl") + "?" + memberQuery());
                new AlertDialog.Builder(activity)
                        .setView(page)
                        .setPositiveButton(ResourceUtil.getString("hsp.common.btn.agree"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Saved before the callback, so a jogaWebView call made from
                                // inside the callback already gets HSP_JOGA_ALREADY_AGREED.
                                PreferenceUtil.savePreference(key, "Y");
                                callback.onResult(HSPJogaResult.HSP_JOGA_AGREE);
                            }
                        })
                        .setNegativeButton(ResourceUtil.getString("hsp.common.btn.cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onResult(HSPJogaResult.HSP_JOGA_CANCELED);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // The cancel button and back both report CANCELED and save nothing, so
                            // the next call shows the page again.
                            public void onCancel(DialogInterface dialog) {
                                callback.onResult(HSPJogaResult.HSP_JOGA_CANCELED);
                            }
                        })
                        .show();
            }
        });
    }

    /** The names and phone numbers of the address book. */
    public static void queryAddressBookInfos(final HSPAddressBookInfoCB callback) {
        // The contacts query runs on the pool, off the UI thread; only the callback is posted
        // back.
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                List<AddressBookPersonalInfo> list = new ArrayList<AddressBookPersonalInfo>();
                HSPResult result = HSPResult.getSuccessResult(DOMAIN);
                try {
                    // Reads phone-number rows, so a contact with two numbers yields two entries
                    // with the same name; column 0 is the display name and column 1 the number, in
                    // projection order.
                    Cursor cursor = ResourceUtil.getContext().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                            null, null, null);
                    // A null cursor leaves an empty list with a success result.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            list.add(new AddressBookPersonalInfo(cursor.getString(0), cursor.getString(1)));
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failure to read the address book", e);
                    // A failure mid-read keeps the rows read before it in the list, and the result
                    // carries ADDRESS_BOOK_ERROR with the exception's message; the callback still
                    // receives both.
                    result = HSPResult.getResult(DOMAIN, ADDRESS_BOOK_ERROR, e.getMessage());
                }
                final List<AddressBookPersonalInfo> found = list;
                final HSPResult fResult = result;
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onReceive(found, fResult);
                    }
                });
            }
        });
    }

    /** Asks a platform server for the member's certification state, on the pool. */
    private static void checkAuth(final String path, final String flag, final AuthCB callback) {
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                // Parameters are built on the pool thread, so they hold the member number and
                // ticket current when the task runs, not when the check was requested.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("memberNo", String.valueOf(HSPCore.getInstance().getMemberNo()));
                params.put("ticket", HSPCore.getInstance().getTicket());
                HSPResult result;
                String lastCertDate = null;
                boolean value = false;
                try {
                    // The endpoint is certUrl plus the path, either "/ixrorio/check" or
                    // "/toast/check", posted with memberNo and ticket.
                    Map<String, Object> answer = new HttpRequest(serverUrl("certUrl") + path, params).sendForMap();
                    // A non-zero resultCode gives a failure result carrying resultMessage, yet
                    // lastCertDate and the flag are still read from the same answer.
                    result = HSPResult.getResult(DOMAIN, answer);
                    lastCertDate = (String) answer.get("lastCertDate");
                    // Only a Boolean true counts; a missing key, or a string "true", leaves the
                    // value false.
                    value = Boolean.TRUE.equals(answer.get(flag));
                } catch (Exception e) {
                    Log.e(TAG, "Failure to check the certification", e);
                    // Any exception, from the request or from reading the answer such as a missing
                    // resultCode, ends as NETWORK_ERROR with a null date and a false flag.
                    result = HSPResult.getResult(DOMAIN, NETWORK_ERROR, "there is something wrong with Network");
                }
                final HSPResult fResult = result;
                final String fDate = lastCertDate;
                final boolean fValue = value;
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onCheckResult(fResult, fDate, fValue);
                    }
                });
            }
        });
    }

    /**
     * Internal form of both public callbacks, letting one checkAuth serve both checks; the
     * adapters below pass the three values through unchanged.
     */
    private interface AuthCB {
        void onCheckResult(HSPResult result, String lastCertDate, boolean value);
    }

    public static void checkIxrorioUserAuthValid(final HSPIxrorioCheckUserAuthValidCB callback) {
        // For this check the third value is the answer's isAdultCertTarget.
        checkAuth("/ixrorio/check", "isAdultCertTarget", new AuthCB() {
            public void onCheckResult(HSPResult result, String lastCertDate, boolean value) {
                callback.onCheckResult(result, lastCertDate, value);
            }
        });
    }

    public static void checkToastUserAuthValid(final HSPToastCheckUserAuthValidCB callback) {
        // Here the third value is the answer's isValid.
        checkAuth("/toast/check", "isValid", new AuthCB() {
            public void onCheckResult(HSPResult result, String lastCertDate, boolean value) {
                callback.onCheckResult(result, lastCertDate, value);
            }
        });
    }
}
