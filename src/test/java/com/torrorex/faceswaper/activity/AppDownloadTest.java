/*
 * Checks the offered-apps screen end to end. The gold info answer's app list is handed to
 * UserManager, each listed app shows its own icon, and a download click toasts. A simulated
 * DownloadManager completion broadcast then leads to a gold notice and a server balance of 30.
 * Installing the package and resuming the screen brings a second notice with no further gold. The
 * listener records every onGoldChanged call into calls, and it is removed after each test so it
 * does not outlive the test in UserManager.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.api.GoldInfoApi;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.AccountArea;

/** An offered app downloaded and installed from the app list pays its gold once. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest extends AppTest {
    /**
     * Ordered record of gold notices, such as "gold 30". Tests compare its size and its text.
     */
    private final List<String> calls = new ArrayList<>();
    private final AccountListenerAdapter goldListener = new AccountListenerAdapter() {
        @Override
        public void onGoldChanged(int gold) {
            calls.add("gold " + gold);
        }
    };

    @After
    public void removeListener() {
        UserManager.getInstance().removeListener(goldListener);
    }

    /** The list's row as laid out now. */
    static View row(RecyclerView list, int row) {
        // Measures the list at exactly 1080 wide and at most 1920 high, then lays it out, so the
        // layout manager attaches row views. findViewByPosition returns null for a row outside
        // that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(row);
    }

    /** The colours at the middle of the rows' pictures (image view imageId), once every row shows one. */
    static Set<Integer> pictureColors(RecyclerView list, int imageId) throws Exception {
        // Awaits with a throwaway set until every row shows a bitmap, then makes a second pass to
        // collect the colours.
        await(() -> pictureColors(list, imageId, new HashSet<>()));
        Set<Integer> colors = new HashSet<>();
        pictureColors(list, imageId, colors);
        return colors;
    }

    /**
     * Adds each row's centre pixel to colors. Returns false at the first row whose picture is not
     * yet a bitmap, so await keeps waiting.
     */
    private static boolean pictureColors(RecyclerView list, int imageId, Set<Integer> colors) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Drawable picture = ((ImageView) row(list, i).findViewById(imageId)).getDrawable();
            // A null drawable also fails instanceof, so an empty image view counts as not loaded.
            if (!(picture instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap bitmap = ((BitmapDrawable) picture).getBitmap();
            // Only the centre pixel is read. Two icons with the same centre colour count once in
            // the set.
            colors.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        return true;
    }

    @Test
    public void installingAnOfferedApp_isRewardedOnce() throws Exception {
        // A plain activity serves as the request's context and as the way to the application's
        // registered receivers.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AccountArea.User me = server.area(AccountArea.class).addUser("ann@example.org", "Ann", "secret");
        logIn(me);
        UserManager.getInstance().addListener(goldListener);
        // the gold screen hands the server's app list on as it arrives
        UserManager.getInstance().setAppList(((GoldInfoApi.GoldInfoResponse) send(new GoldInfoApi.GoldInfoRequest(host))).appList);
        await(() -> UserManager.getInstance().getAppList().size() == 2);

        ActivityController<AppDownloadActivity> controller = Robolectric.buildActivity(AppDownloadActivity.class).setup();
        AppDownloadActivity apps = controller.get();
        RecyclerView list = (RecyclerView) apps.findViewById(R.id.rv_download);
        // Two rows with two distinct centre colours.
        assertEquals(2, pictureColors(list, R.id.iv_thumb).size());   // each offered app has its own icon
        row(list, 0).findViewById(R.id.tv_download).performClick();
        // The toast is read right after the click, without awaiting.
        assertEquals(apps.getString(R.string.txt_request_downloading), ShadowToast.getTextOfLatestToast());

        // the download completes (the installer opens), then the app is installed and the list shown again
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Copies each registered ApkInstallReceiver's download id into the broadcast, so the
        // broadcast names the download the app started. With several receivers, the last id wins.
        // The cast throws for any other receiver registered for this action.
        for (BroadcastReceiver receiver : shadowOf(host.getApplication()).getReceiversForIntent(complete)) {
            complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ((AppDownloadActivity.ApkInstallReceiver) receiver).downloadId);
        }
        host.getApplication().sendBroadcast(complete);
        await(() -> calls.size() == 1);
        // The server balance after the completion broadcast.
        assertEquals(30, me.gold);
        assertEquals(apps.getString(R.string.txt_download_app_give_gold, 30), ((TextView) apps.findViewById(R.id.tv_tips)).getText().toString());

        PackageInfo installed = new PackageInfo();
        // The package is installed under the name of the app the click selected.
        installed.packageName = apps.selectedApp.packageName;
        shadowOf(apps.getPackageManager()).installPackage(installed);
        // The pause and resume is what must bring the second gold notice.
        controller.pause().resume();
        await(() -> calls.size() == 2);
        // The second notice repeats 30 and the server balance stays 30, so the install pays
        // nothing beyond the first reward.
        assertEquals("[gold 30, gold 30]", calls.toString());
        assertEquals(30, me.gold);
        // The installed app's row shows no download label.
        assertEquals("", ((TextView) row(list, 0).findViewById(R.id.tv_download)).getText().toString());
    }
}
