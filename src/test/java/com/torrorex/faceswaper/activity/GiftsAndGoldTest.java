/*
 * Covers spending gold on gifts and earning it on the gold screen, against the test server's
 * account and gift areas. Each test logs in a fresh user and registers goldListener. Its
 * onGoldChanged entries go into one calls list together with the dialog's select and sent
 * callbacks, so the order of events can be compared as a single string. openGiftMenu copies the
 * server's gold into the local user before showing the dialog. shareApp completes a share by
 * answering the started-for-result intent with RESULT_OK. The listener is removed after each test
 * because UserManager is a shared instance.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.dialog.GiftMenuDialog;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.Gift;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordRequest;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.AccountArea;
import server.GiftArea;

/** Sending gifts with gold, and earning gold on the gold screen: the daily share reward. */
@RunWith(RobolectricTestRunner.class)
public class GiftsAndGoldTest extends AppTest {
    private AccountArea accounts;
    /**
     * Plain activity that hosts the gift dialog and records the activity the dialog starts.
     */
    private Activity host;
    private AccountArea.User me;
    /**
     * Event log; for example, a successful gift leaves [select Cake, gold 2, sent Cake].
     */
    private final List<String> calls = new ArrayList<>();
    private final AccountListenerAdapter goldListener = new AccountListenerAdapter() {
        @Override
        public void onGoldChanged(int gold) {
            calls.add("gold " + gold);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        accounts = server.area(AccountArea.class);
        me = accounts.addUser("ann@example.org", "Ann", "secret");
        logIn(me);
        UserManager.getInstance().addListener(goldListener);
    }

    @After
    public void removeListener() {
        UserManager.getInstance().removeListener(goldListener);
    }

    private GiftMenuDialog openGiftMenu(AccountArea.User owner) throws Exception {
        // Sets the local user's gold to the server's value, so the balance the dialog starts from
        // matches the server.
        UserInfo user = UserManager.getInstance().getUserInfo(host);
        user.gold = me.gold;
        // Post id 7 is passed so that sent gifts can be read back from that post's barrage
        // records.
        GiftMenuDialog dialog = new GiftMenuDialog(host, user, owner.id, 7,
                gift -> calls.add("select " + gift.name), gift -> calls.add("sent " + gift.name));
        dialog.show();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        // Waits until all four gifts from the server are listed.
        await(() -> list.getAdapter().getItemCount() == 4);
        return dialog;
    }

    @Test
    public void giftWithEnoughGold_movesItsPriceToTheOwner_andShowsInTheirGiftsAndThePostsBarrage() throws Exception {
        // Worked numbers: 12 gold minus the Cake's price of 10 leaves 2, and the owner, starting
        // at 0, ends with 10.
        me.gold = 12;
        AccountArea.User owner = accounts.addUser("bob@example.org", "Bob", "secret");
        GiftMenuDialog dialog = openGiftMenu(owner);
        // each gift shows its own picture
        assertEquals(4, AppDownloadTest.pictureColors((RecyclerView) dialog.findViewById(R.id.recyclerView), R.id.tv_thumb).size());
        AppDownloadTest.row((RecyclerView) dialog.findViewById(R.id.recyclerView), 2).performClick();
        await(() -> calls.contains("sent Cake"));

        // Order matters: first the selection, then the gold change, then the sent callback.
        assertEquals("[select Cake, gold 2, sent Cake]", calls.toString());
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_gold)).getText().toString());
        assertEquals(host.getString(R.string.txt_give_gift_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, me.gold);
        assertEquals(10, owner.gold);
        List<GiftArea.Item> received = server.area(GiftArea.class).received(owner.id);
        assertEquals(1, received.size());
        assertEquals("Cake", received.get(0).name);

        GiftRecordResponse barrage = (GiftRecordResponse) send(new GiftRecordRequest(host, 7));
        assertEquals(7, barrage.postId);
        Gift record = barrage.records.get(0);
        // The barrage record joins the sender's name, the gift name and a count of 1.
        assertEquals("Ann Cake 1", record.userName + " " + record.name + " " + record.count);
    }

    @Test
    public void giftWithoutEnoughGold_isRefused_andRechargeOpensTheEarnGoldScreen() throws Exception {
        // 3 gold is too little for the Car at row 3, so nothing is charged, no record exists and
        // only the select callback fires.
        me.gold = 3;
        AccountArea.User owner = accounts.addUser("bob@example.org", "Bob", "secret");
        GiftMenuDialog dialog = openGiftMenu(owner);
        AppDownloadTest.row((RecyclerView) dialog.findViewById(R.id.recyclerView), 3).performClick();
        await(() -> host.getString(R.string.txt_no_balance).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("[select Car]", calls.toString());
        assertEquals(3, me.gold);
        assertEquals(0, owner.gold);
        assertTrue(server.area(GiftArea.class).records().isEmpty());
        // The recharge link must start the earn-gold screen from the host activity.
        dialog.findViewById(R.id.tv_recharge).performClick();
        assertEquals(GoldExplainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    private GoldExplainActivity openGoldScreen() throws Exception {
        GoldExplainActivity gold = Robolectric.buildActivity(GoldExplainActivity.class).setup().get();
        TextView shareAppGold = (TextView) gold.findViewById(R.id.tv_share_app_num);
        // The +20 share-reward label is filled in once the screen has its task data, so waiting on
        // it means the screen is ready.
        await(() -> "+20".equals(shareAppGold.getText().toString()));
        return gold;
    }

    private void shareApp(GoldExplainActivity gold, int goldChanges) throws Exception {
        gold.findViewById(R.id.tv_share_app_accept).performClick();
        ShadowActivity shadow = shadowOf(gold);
        // Answers the share intent with RESULT_OK, as if the share had finished, then waits until
        // the listener has heard the given number of gold changes.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> calls.size() == goldChanges);
    }

    @Test
    public void sharingTheApp_isRewardedOnceADay() throws Exception {
        GoldExplainActivity gold = openGoldScreen();
        shareApp(gold, 1);
        assertEquals("20", ((TextView) gold.findViewById(R.id.tv_gold)).getText().toString());
        assertEquals(gold.getString(R.string.txt_today_earning, 20), ((TextView) gold.findViewById(R.id.tv_today)).getText().toString());

        // A second share on the same day still fires a gold change, but the balance stays 20 and
        // today's earning does not grow.
        shareApp(gold, 2);
        assertEquals("[gold 20, gold 20]", calls.toString());
        assertEquals(gold.getString(R.string.txt_today_earning, 20), ((TextView) gold.findViewById(R.id.tv_today)).getText().toString());

        // Moving the gift area's clock one day ahead makes the reward available again: 20 + 20 =
        // 40.
        server.area(GiftArea.class).clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1));
        shareApp(gold, 3);
        assertEquals(40, me.gold);
    }
}
