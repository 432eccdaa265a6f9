/*
 * Shows a translucent screen while requesting the permissions in PermissionsUtil.mPermissions. The
 * outcome goes to PermissionsUtil.mCallback as a "PERMISSION" result, then the activity finishes.
 * Both static fields must be set before launch. Below Android M the request is skipped and success
 * is reported at once.
 */
package com.ixrorio.hsp.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ResourceUtil;

public class GetPermissionsActivity extends Activity {
	private static final String TAG = GetPermissionsActivity.class.getSimpleName();
	/**
	 * Request code checked in onRequestPermissionsResult; results carrying any other code are
	 * ignored.
	 */
	private static final int MY_PERMISSION_REQUEST = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate " + PermissionsUtil.mPermissions);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] requestPermissions = PermissionsUtil.mPermissions.toArray(new String[PermissionsUtil.mPermissions.size()]);
			requestPermissions(requestPermissions, MY_PERMISSION_REQUEST);
		} else {
			Log.d(TAG, "low build target");
			PermissionsUtil.mCallback.onReceive(HSPResult.getSuccessResult(
					"PERMISSION"));
			finish();
		}
		Log.d(TAG, "requestPermissions after");
		// The translucent layout is the activity's only content while the system dialog is shown;
		// when it cannot be loaded, no content view is set.
		View popup = ResourceUtil.getLayout("hsp_auth_toast_facebook_mapping_translucent");
		if( popup == null ){
			onDestroy();
		}else{
			setContentView(popup);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult requestCode " + requestCode);
		switch (requestCode) {
			case MY_PERMISSION_REQUEST: {
				// A single denial reports result code 16401, and so does an empty grantResults
				// array, as when the request is cancelled.
				for(int permissionsResult : grantResults){
					if (permissionsResult != PackageManager.PERMISSION_GRANTED) {
						PermissionsUtil.mCallback.onReceive(HSPResult.getResult(
								"PERMISSION", 16401));
						finish();
						return;
					}
				}
				// Success is reported only when at least one result arrived and every result was
				// granted.
				PermissionsUtil.mCallback.onReceive(grantResults.length == 0 ? HSPResult.getResult(
						"PERMISSION", 16401) : HSPResult.getSuccessResult("PERMISSION"));
				finish();
			}
			default:
				break;
		}
	}
}
