/*
 * Exercises the profile editor across simulated process restarts. A logged-in user renames
 * themselves through the name dialog and picks an avatar from a fake gallery. After
 * restartProcess, a fresh editor must show both, so they were stored locally and on the server.
 * The same flow ends with logout, checked three ways: through a registered account listener,
 * through the login flag, and by a further restart that finds no stored name.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.AccountArea;

/** The profile editor: a new name and avatar stay after a restart; logout. */
@RunWith(RobolectricTestRunner.class)
public class EditorPersonalTest extends AppTest {
    /**
     * Starts every test from a freshly restarted process, so no user state carries over from an
     * earlier test.
     */
    @Before
    public void restart() throws Exception {
        restartProcess();
    }

    /** A gallery whose one picture is a small PNG file. */
    private Uri galleryPicture() throws Exception {
        // Writes a 40×40 blue PNG to the cache directory for the picker result to point at.
        final File file = new File(context.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri uri = Uri.parse("content://test.gallery/images/1");
        // Registers a cursor for the content URI. Every column index is 0 and getString always
        // returns the file path, so any column the screen looks up resolves to the PNG.
        shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                return 0;
            }

            @Override
            public String getString(int columnIndex) {
                return file.getPath();
            }

            @Override
            public void close() {
            }
        });
        return uri;
    }

    @Test
    public void newNameAndAvatarShownAfterRestartThenLogout() throws Exception {
        AccountArea.User stored = server.area(AccountArea.class).addUser("cy@example.org", "Cy", "pw");
        logIn(stored);

        ActivityController<EditorPersonalActivity> controller = Robolectric.buildActivity(EditorPersonalActivity.class).setup();
        final EditorPersonalActivity editor = controller.get();
        final TextView name = editor.findViewById(R.id.tv_name);
        assertEquals("Cy", name.getText().toString());

        editor.findViewById(R.id.layout_change_name).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.et_name).setText("Cyrus");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The rename is applied asynchronously, so the label is polled rather than read once.
        await(() -> "Cyrus".equals(name.getText().toString()));

        editor.findViewById(R.id.layout_head).performClick();
        // Tapping the avatar row starts an ACTION_PICK intent; its result is fed back with the
        // fake gallery URI.
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        // Waits first for the server user to get a head URL, then for the local user info to hold
        // the same URL.
        await(() -> stored.headUrl != null);
        await(() -> stored.headUrl.equals(UserManager.getInstance().getUserInfo(context).headUrl));
        // Tears the first editor down fully before the restart.
        controller.pause().stop().destroy();

        restartProcess();
        final EditorPersonalActivity again = Robolectric.buildActivity(EditorPersonalActivity.class).setup().get();
        assertEquals("Cyrus", again.<TextView>findViewById(R.id.tv_name).getText().toString());
        final ImageView head = again.findViewById(R.id.iv_head);
        // The avatar arrives asynchronously after the restart, so the test waits for a drawable.
        await(() -> head.getDrawable() != null);

        final int[] logouts = {0};
        UserManager.getInstance().addListener(new AccountListenerAdapter() {
            @Override
            public void onLogout() {
                logouts[0]++;
            }
        });
        // The tv_sign_up view triggers logout here, and the editor must finish.
        again.findViewById(R.id.tv_sign_up).performClick();
        assertTrue(again.isFinishing());
        // the other screens' listeners hear of the logout
        assertEquals(1, logouts[0]);
        assertFalse(UserManager.getInstance().isLogin());
        restartProcess();
        // After another restart the stored name is null, so logout also cleared the persisted user
        // info.
        assertNull(UserManager.getInstance().getUserInfo(context).name);
    }
}
