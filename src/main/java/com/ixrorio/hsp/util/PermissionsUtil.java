package com.ixrorio.hsp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.List;

/**
 * Checks and requests the game's run-time permissions; GetPermissionsActivity asks the user.
 */
public class PermissionsUtil {
    public interface HSPPermissionCB {
        void onReceive(HSPResult result);
    }

    /** What GetPermissionsActivity asks for, and whom it tells. */
    static List<String> mPermissions;
    /**
     * Only one request is held; a second request before the first is answered replaces its list
     * and callback.
     */
    static HSPPermissionCB mCallback;

    /** Whether every permission of the list is granted. */
    public static boolean checkPermissions(List<String> permissions) {
        Context context = ResourceUtil.getContext();
        // An empty list counts as all granted.
        for (String permission : permissions) {
            // Checks this process's pid and uid, so the app's own grants.
            if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(List<String> permissions, HSPPermissionCB callback) {
        mPermissions = permissions;
        mCallback = callback;
        Activity activity = ResourceUtil.getActivity();
        // Started from an activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
        activity.startActivity(new Intent(activity, GetPermissionsActivity.class));
    }
}
