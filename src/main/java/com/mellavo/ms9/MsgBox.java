/*
 * Shows a blocking notice dialog whose only button ends the app's process. execute takes the
 * message text, then a Context; doInBackground builds the dialog, and onPostExecute, which
 * AsyncTask runs on the UI thread, creates and shows it.
 */
package com.mellavo.ms9;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class MsgBox extends AsyncTask<Object, Void, Void> {
	
	//Define message box builder. 
    AlertDialog.Builder builder_ = null;
    AlertDialog alert_ = null;
	
	@Override
	protected Void doInBackground(Object... params){
		
		builder_ = new AlertDialog.Builder( (Context)params[1] );
		builder_.setTitle("Notice").setMessage((String) params[0])
				.setPositiveButton(
						"Quit",
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});	
				
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
	
        alert_ = builder_.create();
	
		alert_.setCanceledOnTouchOutside(false);    
		// With both cancel paths turned off, Back and outside taps cannot dismiss the dialog, so
		// Quit is the only way out.
		alert_.setCancelable(false);

		alert_.show();
	}

}
