/*
 * Drives the app under Robolectric from its launcher activity to the main screen, against a local
 * server replacement, with a faked front camera and one seeded community post. start seeds the
 * server and feeds each returned intent back into run. run builds the activity, then steps the
 * looper clock while accepting the consent dialog, granting permission requests and watching for
 * the next started activity. The main screen ends the chain in showMainScreen, which taps through
 * its pages. screenshot draws each window, with any dialog over it, into numbered PNGs, using a
 * shot counter shared by all these steps.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.google.gson.JsonParser;
import com.torrorex.faceswaper.activity.MainFragmentActivity;
import com.torrorex.faceswaper.app.ConsentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import server.AccountArea;
import server.CommunityArea;
import server.ServerReplacement;
import server.StorageArea;

/**
 * The start command, `mvn test -Dtest=StartApp` (surefire's default includes skip this name): it
 * starts the server replacement, resolves the launcher activity from the manifest and runs it under
 * Robolectric, answers the consent dialog, grants each permission asked for as the system would when
 * the user allows it, and follows every activity that is started up to the main screen, printing
 * each one's name and writing a screenshot of each window to target/screenshots/. On the main screen
 * it closes the help, and opens the community page from the camera page's button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Relative to the working directory, which under Maven is the module folder.
     */
    private static final File SHOTS = new File("target/screenshots");
    /**
     * Caps the chain of activities so screens that keep starting one another cannot loop forever;
     * a null intent from run ends it sooner.
     */
    private static final int MAX_SCREENS = 10;
    /**
     * Shared across all activities, so files are numbered in the order taken and sort that way:
     * the first is 01_.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        SHOTS.mkdirs();
        // The server runs for the whole test and is stopped in finally even when a step throws.
        ServerReplacement server = ServerReplacement.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Pointed at before any activity is built, so every request the app makes reaches this
            // server.
            server.pointAt(app);
            System.out.println("server replacement at " + server.baseUrl());
            // the device's front camera, and one post in the community for the feed to show: a plain
            // cover, and a placeholder file for its video (Robolectric plays no video)
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Registers camera 0 as front-facing, so a camera lookup by facing finds one under
            // Robolectric.
            ShadowCamera.addCameraInfo(0, front);
            AccountArea.User ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
            // The media go through the same token-and-upload path the app's storage uses, so the
            // post holds URLs this server answers.
            server.area(CommunityArea.class).addPost(ann.id, "Ann's first clip",
                    store(server, "clip.mp4", new byte[1024]), store(server, "cover.png", cover()));
            // Resolved from the manifest's launcher entry; a null intent skips the loop entirely.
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
        // Launch and started intents here carry an explicit component, which names the class to
        // build.
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("-> " + name + " (not in the build yet)");
            // An activity class that is not on the classpath ends the chain rather than failing
            // the test.
            return null;
        }
        System.out.println("-> " + name);
        // setup takes the activity through create, start, resume and making it visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Runs tasks already posted to the main thread before the first screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        // When the consent dialog is already up, the plain shot is skipped, as the loop below
        // takes one with the dialog over the window.
        if (!(ShadowDialog.getLatestDialog() instanceof ConsentDialog && ShadowDialog.getLatestDialog().isShowing())) {
            screenshot(activity, null, activity.getClass().getSimpleName());
        }
        // The main screen is the chain's end; it is explored here instead of waiting for another
        // activity.
        if (activity instanceof MainFragmentActivity) {
            showMainScreen(activity);
            return null;
        }
        // Remembers the request last answered, since getLastRequestedPermission keeps returning
        // the same one on later steps and it must be granted only once.
        ShadowActivity.PermissionsRequest answered = null;
        // the clock runs 100 ms a step, the server's answers arrive in real time meanwhile
        for (int step = 0; step < 200; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof ConsentDialog && dialog.isShowing()) {
                screenshot(activity, dialog, activity.getClass().getSimpleName() + "_ConsentDialog");
                System.out.println("   consent dialog: accept");
                // Pressing accept runs the dialog's own click handling, as a user tap would.
                dialog.findViewById(R.id.tv_accept).performClick();
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("   permissions asked: " + Arrays.toString(request.requestedPermissions) + ": allow");
                // Granting first makes later permission checks pass; the dispatched result then
                // reaches the activity's permission callback with every permission granted.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // the system's answer ends the pending request (an activity asks one at a time)
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
            // Each call takes the next started intent from the queue, so a skipped permission
            // intent is not seen again.
            Intent next = shadow.getNextStartedActivity();
            // the system's permission dialog: answered above
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                return next;
            }
        }
        // Nothing was started within the 20 s of looper time, so the last state is captured and
        // the chain ends.
        screenshot(activity, null, activity.getClass().getSimpleName() + "_20s");
        System.out.println("   stays (20 s later)");
        return null;
    }

    /** The main screen: the help closed by a tap, then the community page opened by its button. */
    private void showMainScreen(Activity activity) throws Exception {
        System.out.println("   help: tap to close");
        activity.findViewById(R.id.layout_main_help).performClick();
        // 10 steps give the tap's layout changes 1 s of looper time before the shot.
        settle(10);
        screenshot(activity, null, "MainFragmentActivity_camera");
        System.out.println("   camera page: community button");
        activity.findViewById(R.id.iv_community).performClick();
        // the feed's posts arrive from the server in real time
        settle(30);
        screenshot(activity, null, "MainFragmentActivity_community");
        // The feed guide is closed only when it shows; otherwise the community shot is the last
        // one.
        View guide = activity.findViewById(R.id.layout_guide);
        if (guide.getVisibility() == View.VISIBLE) {
            System.out.println("   feed guide: tap to close");
            guide.performClick();
            settle(10);
            screenshot(activity, null, "MainFragmentActivity_feed");
        }
    }

    /** A post's cover: a plain picture, sky over grass. */
    private static byte[] cover() {
        // 90x160 is a portrait 9:16 picture: the whole is first painted sky blue, then the clip
        // limits the green to rows 100 to 160.
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF4A90C8);
        canvas.clipRect(0, 100, 90, 160);
        canvas.drawColor(0xFF5A9A3C);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Stores a file in the server's storage, as the upload SDK does, and answers its URL. */
    private static String store(ServerReplacement server, String key, byte[] bytes) throws Exception {
        String token;
        // The "\A" delimiter reads the whole response as one token, which is then parsed as JSON
        // for its token field.
        try (Scanner in = new Scanner(new URL(server.baseUrl() + "app/gettoken.php").openStream(), "UTF-8")) {
            token = new JsonParser().parse(in.useDelimiter("\\A").next()).getAsJsonObject().get("token").getAsString();
        }
        HttpURLConnection upload = (HttpURLConnection) new URL(server.baseUrl() + "storage?key=" + key + "&token=" + token).openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(bytes);
        }
        // Reading the response sends the body and waits for the upload to finish; an HTTP error
        // status throws here.
        upload.getInputStream().close();
        // The URL comes from the storage area itself, so it matches what the app would fetch.
        return server.area(StorageArea.class).url(key);
    }

    /**
     * Each step advances the looper 100 ms and sleeps 20 ms of real time, so settle(30) gives 3 s
     * of looper time and about 0.6 s for the server.
     */
    private static void settle(int steps) throws Exception {
        for (int step = 0; step < steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The activity's window, with the dialog (if any) dimming it and centred over it, as shown. */
    private void screenshot(Activity activity, Dialog dialog, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size; it is skipped without using up a shot number.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // 0x99 alpha is about 60% black over the activity, standing in for the dialog's dim.
            canvas.drawColor(0x99000000);
            // Centres the dialog; at this config's 360x640 dp and xhdpi the window is 720x1280 px,
            // so a 600 px wide dialog sits 60 px from the left.
            canvas.translate((view.getWidth() - window.getWidth()) / 2f, (view.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Two-digit numbering plus a name, for example 03_MainFragmentActivity_camera.png.
        File file = new File(SHOTS, String.format("%02d_%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file.getPath());
    }
}
