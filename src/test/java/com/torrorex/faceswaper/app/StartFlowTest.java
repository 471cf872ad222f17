/*
 * Tests EvvActivity's consent gate. Launching it shows a ConsentDialog. Declining finishes the
 * activity without starting anything, and the next launch asks again. Accepting starts
 * LaunchActivity and finishes, and a later launch in the same process starts the splash without
 * showing a dialog. launch() and tap() both idle the main looper after acting, so the work the
 * click or creation posts has run before the test checks anything.
 */
package com.torrorex.faceswaper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.arcsoft.faceswap.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start of the app: the consent gate, the splash and its limit check. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private EvvActivity launch() {
        EvvActivity activity = Robolectric.buildActivity(EvvActivity.class).setup().get();
        // Dialogs shown from posted work appear only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs what the click posted, such as finishing or starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consent_declineEndsTheApp_andAsksAgainNextTime() {
        EvvActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog && dialog.isShowing());
        tap(dialog, R.id.tv_decline);
        assertTrue(activity.isFinishing());
        // A declined consent starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        launch();
        // A new dialog instance is showing, so declining was not remembered.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void consent_acceptOpensTheSplash_andIsRemembered() {
        EvvActivity activity = launch();
        tap(ShadowDialog.getLatestDialog(), R.id.tv_accept);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torrorex.faceswaper.app.LaunchActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Cleared so that a null getLatestDialog below means the second launch showed no dialog.
        ShadowDialog.reset();
        EvvActivity again = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("com.torrorex.faceswaper.app.LaunchActivity",
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertFalse(again.isDestroyed());
    }
}
