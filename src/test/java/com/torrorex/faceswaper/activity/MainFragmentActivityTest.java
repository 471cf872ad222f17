/*
 * Drives the main pager screen through Robolectric. setUp prepares permissions, a camera and an
 * empty music list before each test, and open() starts the screen as the splash does and then
 * drains the main looper. The single test walks through the first-launch help, the switch between
 * the two pages and the double-back exit. It then opens a second screen to check whether the help
 * stays dismissed.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The main screen as the splash opens it: the pager of the community and camera pages. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Both permissions are granted up front, so the camera page starts without a permission
        // request interrupting the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Registers camera 0, so the camera page finds a device to open in the emulated
        // environment.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // An empty music list lets the screen start without loading any music.
        UserManager.getInstance().setMusicList(new ArrayList<MusicItem>());
    }

    private static MainFragmentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("FIRST_FRAGMENT", 0);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // Idling the main looper runs the work the screen posts during setup, so the pager and
        // help overlay are settled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensOnTheCamera_helpOnFirstLaunchOnly_pagesCallEachOther_backTwiceExits() {
        MainFragmentActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The intent asks for fragment 0, yet the screen is expected to land on page 1, the camera
        // page.
        assertEquals(1, pager.getCurrentItem());
        View help = activity.findViewById(R.id.layout_main_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());

        // the camera page's community button, then the community page's shoot button
        activity.findViewById(R.id.iv_community).performClick();
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.layout_add).performClick();
        assertEquals(1, pager.getCurrentItem());

        activity.onBackPressed();
        // The first back press only shows the exit toast and leaves the activity running; the
        // second press, right after, finishes it.
        assertEquals(activity.getString(R.string.pressagaintoexit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A freshly opened screen keeps the help hidden, so the earlier click must be remembered
        // beyond the first activity.
        assertEquals(View.INVISIBLE, open().findViewById(R.id.layout_main_help).getVisibility());
    }
}
