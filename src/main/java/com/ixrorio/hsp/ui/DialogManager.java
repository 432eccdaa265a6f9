/*
 * Shows and closes HSP's dialogs, and every action runs on the UI thread through UiThreadUtil.
 * Progress dialogs are kept in a list used as a stack, so they close newest first or all at once.
 * Alert dialogs go to ResourceUtil's current activity, not to a given one.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and closes the progress and alert dialogs of HSP on the current activity, on the UI
 * thread.
 */
public class DialogManager {
    /**
     * Touched only inside runnables posted to the UI thread, so it is read and changed from that
     * one thread.
     */
    private static final List<Dialog> mProgressDialogs = new ArrayList<Dialog>();

    public static void showProgressDialog(final Activity activity, final String message) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(message);
                // Not cancelable, so the back key cannot close it. It ends only through
                // closeProgressDialog or closeAllProgressDialog.
                dialog.setCancelable(false);
                dialog.show();
                mProgressDialogs.add(dialog);
            }
        });
    }

    /** Closes the newest progress dialog. */
    public static void closeProgressDialog() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing when no progress dialog is open, so an extra close, such as a
                // timeout after a manual close, is harmless.
                if (!mProgressDialogs.isEmpty()) {
                    mProgressDialogs.remove(mProgressDialogs.size() - 1).dismiss();
                }
            }
        });
    }

    public static void closeAllProgressDialog() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                for (Dialog dialog : mProgressDialogs) {
                    dialog.dismiss();
                }
                // Clears after the loop rather than removing inside it, which avoids changing the
                // list while iterating over it.
                mProgressDialogs.clear();
            }
        });
    }

    public static void showAlertDialogWithOkButton(final String message, final DialogInterface.OnClickListener okListener) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(ResourceUtil.getActivity())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .show();
            }
        });
    }

    public static void showAlertDialogWithOkCancelButton(final String message, final String okText,
            final DialogInterface.OnClickListener okListener, final String cancelText,
            final DialogInterface.OnClickListener cancelListener, final DialogInterface.OnCancelListener onCancelListener) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                // Cancel by back key or touch outside goes to onCancelListener, while the negative
                // button goes to cancelListener. A caller may pass the same object for both.
                new AlertDialog.Builder(ResourceUtil.getActivity())
                        .setMessage(message)
                        .setPositiveButton(okText, okListener)
                        .setNegativeButton(cancelText, cancelListener)
                        .setOnCancelListener(onCancelListener)
                        .show();
            }
        });
    }
}
