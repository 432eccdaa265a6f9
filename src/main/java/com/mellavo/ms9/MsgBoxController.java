package com.mellavo.ms9;

import android.content.Context;
import android.util.Log;

public class MsgBoxController {
	static public void callMsgBox(String TextMessage, Context CurrentContext){

		MsgBox msgbox;
		msgbox = new MsgBox();
		msgbox.execute(TextMessage, CurrentContext);
		
		try{
			Thread.sleep(9000);
			//this code will shutdown the application. 
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (InterruptedException e){
			Log.e("AppGuard", e.toString());
		}
	}
}
