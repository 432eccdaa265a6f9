/*
 * Static entry point whose methods mostly forward straight to AppProfiling, with state held in
 * static fields shared across the process. readAppSignature caches the app's first signing
 * certificate as text. The two start methods share the initialized flag, so only the first of them
 * to run reaches AppProfiling.timeCheck.
 */
package com.milevo.perftest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class perftestAPI{
	private static Activity currentActivity = null;
	
	private static Context appContext = null;
	private static String deviceInfo = "N/A";
	private static int statusCode = 0;
	private static String extraInfo = "";
	private static String appSignature = "N/A";
	public static int loadedCount = 0;
	public static int loadBatchSize = 0;
	
	public static final String VERSION = "1.0.3";
	
	public static final String TOAST_CLOUD_LOGCRASH_SERVER = "api-logncrash.cloud.pridalio.com:80";
	public static final String TOAST_CLOUD_LOGCRASH_SERVER_BETA = "beta-api-logncrash.cloud.pridalio.com:80";
	public static final String TOAST_CLOUD_LOGCRASH_SERVER_ALPHA = "10.161.241.68:80";
	
	public static final String DEFAULT_NELO_SERVER = "log-collector.example:80";
	public static final String JP_LINEGAME_NELO_SERVER = "log-collector-jp.example:10006";
	
	/**
	 * Looks up this package with GET_SIGNATURES and stores the character form of the first
	 * signature in appSignature. Returns false, leaving the previous value (initially "N/A"), if
	 * the package manager cannot find the package.
	 */
	public static boolean readAppSignature(Context appContext) {
		PackageManager pkg = appContext.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pkg.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		Signature[] sigs = packageInfo.signatures;
		appSignature = new String(sigs[0].toChars());	
		return true;
		
	}
	
	public static void checkMemory() {
		 AppProfiling.memCheck();
	}
	  

	  public static void checkCpu() {
	    AppProfiling.cpuCheck();
	  }
	  
	  public static void checkQuery() {
			 AppProfiling.queryCheck();
		}
	  
	  public static String maskString(String str) {
	     return AppProfiling.masking(str);
	  }
	  

	  
	  public static void startTimeCheck(String sKey, String cateN, String uuid, String token, Context ctx) {
	    // Check-and-set of initialized: a second call, or a later startTimeCheckWithTag call, does
	    // nothing. The server passed is the first server constant above.
	    if(!initialized) {
	    	initialized = true;
	    	AppProfiling.timeCheck(TOAST_CLOUD_LOGCRASH_SERVER, sKey, 0, cateN, 1, uuid, token, ctx);
	    }
	  }

      public static void runTimeTest(String sKey, String cateN, boolean clearBuffer) {
    	  AppProfiling.testTimeCheck(sKey, cateN, clearBuffer);   
      }
	  
	  public static void startTimeCheckWithTag(String server, String sKey, String cateN, String uuid, String token, Context ctx) {
		  if(!initialized) {
			  initialized = true;
			  // Same as startTimeCheck, but the caller chooses the server.
			  AppProfiling.timeCheck(server, sKey, 0, cateN, 1, uuid, token, ctx);
		  }
	  }
	  
	  public static void setSettingTime(final int settingTime) {
		  AppProfiling.settingTime(settingTime);
	  }
	  
      public static void runTimeTest2(String sKey, String cateN, boolean clearBuffer) {
    	  AppProfiling.testTimeCheck2(sKey, cateN, clearBuffer);   
      }
      
	  public static void setTestData(int t) {
		  AppProfiling.testData(t);
	  }
	  
	  /**
	   * Public and never reset in this class, so code outside it decides whether a start method
	   * can run again.
	   */
	  public static boolean initialized = false;
}
