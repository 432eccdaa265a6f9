/*
 * Static wrappers over the native library loaded in the class initializer. Each wrapper forwards
 * to a native method and mostly discards its int result, returning a fixed true or false instead.
 * mExtraData is shared state: testData sets it and startPerfLib passes it as the retry argument.
 */
package com.milevo.perftest;

public class PerfLib{

	private static int mExtraData = 2;

	static {
		// Runs once, the first time the class is used, so every native method below is bound
		// before any call reaches it.
		System.loadLibrary("perftest");
	}

	public static boolean loadPerfLib(String RSAKey, String source, boolean option) {
		perfLoad(RSAKey, source, option);
		return true;
	}

	public static boolean unloadPerfLib(String RSAKey, String source, boolean option) {
		perfUnload(RSAKey, source, option);
		return true;
	}

	public static boolean checkPerf(){
		perfCheck();
		return true;
	}
	
	public static boolean startPerfLib(String category, String catid, long timeout, String zoneid, int say, String token, String uuid, Object tparam, String loadsource){
		// Until testData is called, retry is 2.
		perfStart(category, catid, timeout, zoneid, say, token, uuid, mExtraData, tparam, loadsource);
		return true;
	}

	public static long etcData(){
		return perfEtc();
	}
	
	public static boolean testPerf(){
		perfTest();
		return true;
	}

	public static boolean testQuery(){
		perfQuery();
		// Always false whatever perfQuery returns; testValue below does the same.
		return false;
	}
	
	public static boolean testValue(String str1, String target, String str2){
		perfValue(str1, target, str2);
		return false;
	}	
	
	public static void testData(int no){
		mExtraData = no;
	}
	
    public native static int perfStart(String category, String catid, long timeout, String zoneid, int say, String token, String uuid, int retry, Object tparam, String loadsource);
    public native static long perfEtc();
    public native static int perfData(int no);
    public native static int perfTest();
    public native static int perfQuery();
    public native static int perfCheck();
    public native static int perfValue(String str1, String target, String str2);
    public native static int perfLoad(String RSAKey, String source, boolean option);
    public native static void perfUnload(String RSAKey, String source, boolean option); 
    public native static String perfList(String source);
    public native static int perfSrcDelete(int cnt);
    public native static int perfCount(String source);
}
