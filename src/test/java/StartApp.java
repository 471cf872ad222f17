import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.app.HhDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import server.ServerReplacement;

/**
 * The start command, `mvn test -Dtest=StartApp` (surefire's default includes skip this name): it
 * starts the server replacement, resolves the launcher activity from the manifest and runs it under
 * Robolectric, answers the consent dialog, grants each permission asked for as the system would when
 * the user allows it, and follows every activity that is started up to the main screen, printing
 * each one's name and writing a screenshot of each window to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final File SHOTS = new File("target/screenshots");
    private static final int MAX_SCREENS = 10;
    private int shot;

    @Test
    public void start() throws Exception {
        SHOTS.mkdirs();
        ServerReplacement server = ServerReplacement.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            server.pointAt(app);
            System.out.println("server replacement at " + server.baseUrl());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screens = 0; intent != null && screens < MAX_SCREENS; screens++) {
                intent = run(intent);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs one activity until it starts the next one, and returns that one's intent. */
    private Intent run(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("-> " + name + " (not in the build yet)");
            return null;
        }
        System.out.println("-> " + name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        ShadowActivity.PermissionsRequest answered = null;
        // the clock runs 100 ms a step, the server's answers arrive in real time meanwhile
        for (int step = 0; step < 200; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof HhDialog && dialog.isShowing()) {
                screenshot(dialog.getWindow().getDecorView(), "HhDialog");
                System.out.println("   consent dialog: accept");
                dialog.findViewById(R.id.tv_accept).performClick();
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("   permissions asked: " + Arrays.toString(request.requestedPermissions) + ": allow");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // the system's answer ends the pending request (an activity asks one at a time)
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
            Intent next = shadow.getNextStartedActivity();
            // the system's permission dialog: answered above
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                return next;
            }
        }
        screenshot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName() + "_20s");
        System.out.println("   stays (20 s later)");
        return null;
    }

    private void screenshot(View view, String name) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SHOTS, String.format("%02d_%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file.getPath());
    }
}
