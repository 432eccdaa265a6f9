/*
 * Singleton that picks one push backend when it is created and calls into it only through
 * reflection. The constructor probes for the Tencent register class and uses Tencent if it loads,
 * otherwise GCM. It then loads and stores the chosen class, and if that load fails, getInstance
 * throws. Each operation branches on pushType and invokes a static method of the stored class,
 * passing null as the receiver. Any reflection or invocation failure is rethrown as a
 * RuntimeException, so callers get no false return on those errors.
 */
package com.ixrorio.hsp.push;

import android.content.Context;

import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.util.Log;

import java.lang.reflect.Method;

public final class PushBroker {
    private static final String TAG = PushBroker.class.getSimpleName();
    
    private static PushBroker instance;

    /**
     * Only the field matching pushType is assigned; the other stays null.
     */
    private Class<?> mTCPushGCMClass;
    private Class<?> mTCPushTencentClass;

    /**
     * Fixed in the constructor and read by every operation to decide which stored class to call.
     */
    private HSPPushManager.PushType pushType;

    public static synchronized PushBroker getInstance() {
        if (instance == null) {
            instance = new PushBroker();
        }
        return instance;
    }

    /**
     * Any exception from Class.forName, not just ClassNotFoundException, switches the choice to
     * GCM.
     */
    private PushBroker() {
        boolean isExistTencentSDK = true;
        try {
            Class.forName("com.ixrorio.hsp.push.TCPushTencentRegister");
        }catch(Exception e) {
            isExistTencentSDK = false;
        }
        
        if(isExistTencentSDK) {
            pushType = HSPPushManager.PushType.TCPush_TENCENT;
        }else {
            pushType = HSPPushManager.PushType.TCPush_GCM;
        }
        
        // The exception leaves the constructor, so instance stays null and the next getInstance
        // call tries again from the start.
        if (!initTCPush(pushType)) {
            throw new RuntimeException("Push library init failed");
        }
    }

    /**
     * Returns false only when Class.forName throws; the log text names GCM even when the Tencent
     * load failed.
     */
    private boolean initTCPush(HSPPushManager.PushType pushType) {
        boolean retVal = false;

        try {
            // PUSH GCM
            if (pushType == HSPPushManager.PushType.TCPush_GCM) {
                mTCPushGCMClass = Class.forName("com.ixrorio.hsp.push.TCPushGCMRegister");
                retVal = true;
            } else if (pushType == HSPPushManager.PushType.TCPush_TENCENT) {
                mTCPushTencentClass = Class.forName("com.ixrorio.hsp.push.TCPushTencentRegister");
                retVal = true;
            }
        } catch (Exception e) {
            Log.i(TAG, "this is no TCPushGCM class" + e.getMessage());
        }

        return retVal;
    }

	boolean requestSubscription(Context context) {
		Log.d(TAG, "requestSubscription");
		
		boolean retVal = false;
		try {
			if (pushType == HSPPushManager.PushType.TCPush_GCM) {
				// getDeclaredMethod with no parameter types finds only a no-argument method, and
				// invoke(null) requires that method to be static.
				Method method  =  mTCPushGCMClass.getDeclaredMethod("requestSubscription");
				// The result is cast to Boolean and unboxed, so a null return causes a
				// NullPointerException that the catch turns into a RuntimeException.
				retVal = (Boolean) method.invoke(null);
				return retVal;

			} else if (pushType == HSPPushManager.PushType.TCPush_TENCENT) {
			
				Method method  =  mTCPushTencentClass.getDeclaredMethod("requestSubscription");
				retVal = (Boolean) method.invoke(null);
				return retVal;
			}
		} catch (Exception e) {
			// The original exception is logged by message only and is not attached as the cause of
			// the new RuntimeException.
			Log.e(TAG, "requestSubscription is occured exception." + e.getMessage());
			throw new RuntimeException("Push library requestSubscription failed");
		}
		
		return retVal;
	}
    /**
     * Follows the same dispatch as requestSubscription but does not log the failure before
     * rethrowing.
     */
    boolean requestUnsubscription(Context context) {
    	Log.d(TAG, "requestUnsubscription");
        boolean retVal = false;
        try {
            if (pushType == HSPPushManager.PushType.TCPush_GCM) {
                Method method  =  mTCPushGCMClass.getDeclaredMethod("requestUnsubscription");
                retVal = (Boolean) method.invoke(null);
            } else if (pushType == HSPPushManager.PushType.TCPush_TENCENT) {
            	
                Method method  =  mTCPushTencentClass.getDeclaredMethod("requestUnsubscription");
                retVal = (Boolean) method.invoke(null);
            }
        	
        } catch (Exception e) {
            throw new RuntimeException("Push library requestUnsubscription failed");
        }
        return retVal;
    }

    /**
     * The callback is handed straight to the backend's static method, so any result arrives
     * through it rather than a return value.
     */
    public void getAdPushAgreement(HSPMessage.HSPAlertAdPushAgreementCB callback) {
        try {
            // PUSH GCM
            if (pushType == HSPPushManager.PushType.TCPush_GCM) {
            	Method method  =  mTCPushGCMClass.getDeclaredMethod("getAdPushAgreement", com.ixrorio.hsp.HSPMessage.HSPAlertAdPushAgreementCB.class);
            	method.invoke(null, callback);
            	
            } else if (pushType == HSPPushManager.PushType.TCPush_TENCENT) {
                Method method  =  mTCPushTencentClass.getDeclaredMethod("getAdPushAgreement", com.ixrorio.hsp.HSPMessage.HSPAlertAdPushAgreementCB.class);
                method.invoke(null, callback);
            }
            else {
                Log.w(TAG, "getAdPushAgreement::Push library init failed.");
                // This exception is thrown inside the try, so the catch below replaces it with a
                // new one carrying the same message.
                throw new RuntimeException("getAdPushAgreement::Push library init failed");
            }
            
        } catch (Exception e) {
            throw new RuntimeException("getAdPushAgreement::Push library init failed");
        }
    }

    public void setAdPushAgreement(boolean adpush, boolean nightAdpush, boolean result, HSPMessage.HSPAlertAdPushAgreementCB callback) {
        try {
            // PUSH GCM
            if (pushType == HSPPushManager.PushType.TCPush_GCM) {
            	// The GCM backend receives all three flags along with the callback.
            	Method method  =  mTCPushGCMClass.getDeclaredMethod("setAdPushAgreement", boolean.class,boolean.class,boolean.class,HSPMessage.HSPAlertAdPushAgreementCB.class);
            	method.invoke(null, adpush, nightAdpush, result, callback);
            	
            } else if (pushType == HSPPushManager.PushType.TCPush_TENCENT) {
            	Method method  =  mTCPushTencentClass.getDeclaredMethod("getAdPushAgreement", com.ixrorio.hsp.HSPMessage.HSPAlertAdPushAgreementCB.class);
                method.invoke(null, callback);
            }
            else {
                Log.w(TAG, "setAdPushAgreement::Push library init failed");
                throw new RuntimeException("setAdPushAgreement::Push library init failed");
            }
            
        } catch (Exception e) {
            throw new RuntimeException("setAdPushAgreement::Push library init failed");
        }
    }

}
