/*
 * Checks that callMsgBox shows a notice dialog with the given message and a Quit button, and then
 * ends the process by itself after a delay. It also checks that pressing Quit ends the process.
 * ShadowProcess records kills instead of performing them, so the test can watch for the first
 * kill, clear the record and check the button as well.
 */
package com.mellavo.ms9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.ixrorio.hsp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MsgBoxControllerTest {
    @Test
    public void showsTheNoticeAndEndsTheProcess() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears kill records left by earlier tests, so wasKilled reflects only this call.
        ShadowProcess.clearKilledProcesses();
        // Called on the UI thread, as a dialog helper usually is: the notice shows before the process ends.
        long start = System.currentTimeMillis();
        MsgBoxController.callMsgBox("Cheat tool found", activity);
        // The dialog can appear after callMsgBox returns, so the test waits for it.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Polls every 100 ms until the kill is recorded, and fails after 15 seconds.
        while (!ShadowProcess.wasKilled(Process.myPid())) {
            assertTrue("not ended", System.currentTimeMillis() - start < 15000);
            Thread.sleep(100);
        }
        // The kill comes no sooner than 9 seconds after the call, which is how long the notice
        // stays up before the process ends.
        assertTrue(System.currentTimeMillis() - start >= 9000);

        ShadowProcess.clearKilledProcesses();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Cheat tool found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The click handler runs on the main looper, so the looper is idled before the kill is
        // checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
