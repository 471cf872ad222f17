package com.torrorex.faceswaper.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's dialogs as the user meets them: which tap reaches the caller, and what closes them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private <D extends Dialog> D show(D dialog) {
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomActionDialog_actionConfirms_cancelDoesNot() {
        BottomActionDialog.ActionListener listener = () -> calls.add("confirm");
        BottomActionDialog dialog = show(new BottomActionDialog(activity, "Delete", listener));
        assertEquals("Delete", ((TextView) dialog.findViewById(R.id.tv_action)).getText().toString());
        tap(dialog, R.id.tv_cancel);
        assertFalse(dialog.isShowing());
        assertTrue(calls.isEmpty());

        dialog = show(new BottomActionDialog(activity, "Delete", listener));
        tap(dialog, R.id.tv_action);
        assertFalse(dialog.isShowing());
        assertEquals("[confirm]", calls.toString());
    }

    @Test
    public void bottomTipsDialog_eachActionReachesItsCallback_firstHiddenForOthersPosts() {
        BottomTipsDialog.ActionListener listener = new BottomTipsDialog.ActionListener() {
            @Override public void onAction1() { calls.add("delete"); }
            @Override public void onAction2() { calls.add("report"); }
        };
        BottomTipsDialog notMine = show(new BottomTipsDialog(activity, "Delete", "Report", false, listener));
        assertEquals(View.GONE, notMine.findViewById(R.id.tv_action_1).getVisibility());
        assertEquals(View.GONE, notMine.findViewById(R.id.view_action_1_line).getVisibility());
        tap(notMine, R.id.tv_action_2);
        assertFalse(notMine.isShowing());

        BottomTipsDialog mine = show(new BottomTipsDialog(activity, "Delete", "Report", true, listener));
        tap(mine, R.id.tv_action_1);
        assertFalse(mine.isShowing());
        assertEquals("[report, delete]", calls.toString());
    }

    /** Clear messages, delete a file, unlock by share: OK goes to the caller, cancel only closes. */
    @Test
    public void confirmDialogs_okReachesCaller_cancelCloses() {
        View.OnClickListener ok = v -> calls.add(activity.getResources().getResourceEntryName(v.getId()));
        Dialog[] dialogs = {
                new ClearMessageDialog(activity, ok),
                new DeleteTipsDialog(activity, "Delete this video?", ok),
                new UnlockDialog(activity, ok)};
        for (Dialog dialog : dialogs) {
            show(dialog);
            tap(dialog, R.id.tv_ok);
            assertTrue(dialog.isShowing());
            tap(dialog, R.id.tv_cancel);
            assertFalse(dialog.isShowing());
        }
        assertEquals("[tv_ok, tv_ok, tv_ok]", calls.toString());
        assertEquals("Delete this video?",
                ((TextView) dialogs[1].findViewById(R.id.tv_tips)).getText().toString());
    }

    @Test
    public void loadingDialog_closesItselfAfterDefaultTimeout_andTellsTheListener() {
        LoadingDialog dialog = show(new LoadingDialog(activity, 7, 0,
                (d, id) -> calls.add("timeout " + id)));
        assertEquals(activity.getString(R.string.txt_loading),
                ((TextView) dialog.findViewById(R.id.tv_process)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoadingDialog.DEFAULT_TIMEOUT / 2));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoadingDialog.DEFAULT_TIMEOUT / 2));
        assertFalse(dialog.isShowing());
        assertEquals("[timeout 7]", calls.toString());

        LoadingDialog closed = show(new LoadingDialog(activity, 8, 0,
                (d, id) -> calls.add("timeout " + id)));
        closed.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoadingDialog.DEFAULT_TIMEOUT));
        assertEquals("[timeout 7]", calls.toString());
    }
}
