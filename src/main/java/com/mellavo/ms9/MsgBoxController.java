package com.mellavo.ms9;

import android.content.Context;
import android.util.Log;

public class MsgBoxController {
	/**
	 * Shows the notice, then ends the process after 9 seconds, whether or not Quit is pressed.
	 */
	static public void callMsgBox(String TextMessage, Context CurrentContext){

		MsgBox msgbox;
		msgbox = new MsgBox();
		msgbox.execute(TextMessage, CurrentContext);
		
		// The wait runs off the caller's thread, so a UI-thread caller still shows the dialog.
		new Thread(new Runnable() {
			public void run() {
				try{
					Thread.sleep(9000);
					//this code will shutdown the application. 
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				catch (InterruptedException e){
					// If the wait is interrupted, the process is left running.
					Log.e("AppGuard", e.toString());
				}
			}
		}).start();
	}
}
