/*
 * Follows one registered UI uri from registration to close. The factory builds an HSPUiUri from a
 * registered class name and a default query, and the launcher asks the game activity to start
 * HSPUiActivity. The view named by the uri is built with the merged parameters and then receives
 * the activity's lifecycle and result calls. RecordingView appends a line to the static calls list
 * when it is constructed and on each callback, so the final list shows both the order of the calls
 * and the parameters the view saw.
 */
package com.ixrorio.hsp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HSPUiLauncherTest {
    /**
     * Static because the test never holds the view instance, since the factory is given only its
     * class name. It is cleared before launch so that only the launch's calls are compared.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * Public, static and given a public HSPUiUri constructor: the shape it needs to be built from
     * the class name registered below.
     */
    public static class RecordingView extends ContentViewContainer {
        public RecordingView(HSPUiUri uri) {
            super(uri);
            // Gives the container something to show. ResourceUtil must already be initialized,
            // which is why the test calls initialize before registering.
            setView(new TextView(ResourceUtil.getContext()));
            // Records the parameters as the view sees them: size is 2 from the uri override, while
            // color keeps the registered red.
            calls.add("new " + uri.getParameter("color") + " " + uri.getParameter("size"));
        }

        @Override
        protected void onCreate() {
            calls.add("onCreate");
        }

        @Override
        public void onResume() {
            calls.add("onResume");
        }

        @Override
        public void onPause() {
            calls.add("onPause");
        }

        @Override
        public void onClose() {
            calls.add("onClose");
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("onActivityResult " + requestCode + " " + resultCode);
        }
    }

    @Test
    public void registeredViewOpensGetsItsLifecycleAndCloses() {
        Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        ResourceUtil.initialize(game);
        // Registers a class name and default parameters under a key. An unregistered key makes
        // getUiUri return null.
        HSPUiFactory.registerUiUri("test.view", RecordingView.class.getName(), "color=red&size=1");
        assertNull(HSPUiFactory.getUiUri("test.unknown"));
        HSPUiUri uri = HSPUiFactory.getUiUri("test.view");
        // Changing the returned uri must leave the registered defaults alone, as the last assert
        // checks.
        uri.setParameter("size", "2");
        calls.clear();

        assertTrue(HSPUiLauncher.getInstance().launch(uri));
        // launch only asks the game activity to start one, so the test takes that intent and
        // builds HSPUiActivity from it itself.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<HSPUiActivity> controller = Robolectric.buildActivity(HSPUiActivity.class, intent).setup();
        HSPUiActivity shown = controller.get();
        // While the view is shown, ResourceUtil points at HSPUiActivity; after destroy it points
        // back at the game.
        assertEquals(shown, ResourceUtil.getActivity());
        assertTrue(shown.findViewById(android.R.id.content) != null);
        // Appears in calls as onActivityResult 7 -1, because RESULT_OK is -1.
        shadowOf(shown).callOnActivityResult(7, Activity.RESULT_OK, null);

        // The device turns: the view stays shown.
        Configuration turned = new Configuration(shown.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates an activity on a configuration change unless the activity handles
        // the change itself. The assertSame and the single onCreate in calls show it was kept.
        controller.configurationChange(turned);
        assertSame(shown, controller.get());
        assertFalse(shown.isFinishing());
        controller.pause();

        // closeAllView finishes the activity, and the calls list shows it ends with onClose on the
        // view.
        HSPUiLauncher.getInstance().closeAllView();
        assertTrue(shown.isFinishing());
        controller.stop().destroy();
        assertEquals(game, ResourceUtil.getActivity());
        // Construction with the merged parameters, then onCreate, onResume, the result, onPause
        // from controller.pause and finally onClose.
        assertEquals("[new red 2, onCreate, onResume, onActivityResult 7 -1, onPause, onClose]", calls.toString());
        // The registered defaults stay as they were for the next uri.
        assertEquals("1", HSPUiFactory.getUiUri("test.view").getParameter("size"));
    }
}
