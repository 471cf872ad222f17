package com.torrorex.faceswaper.activity;

import static com.torrorex.faceswaper.activity.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.fragment.MessageFragment;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.message.MyFirebaseMessagingService;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.net.follow.FollowRequest;
import com.torrorex.faceswaper.net.like.LikeRequest;
import com.torrorex.faceswaper.request.messagelist.MessageListRequest;
import com.torrorex.faceswaper.request.messagelist.MessageListResponse;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.AccountArea;
import server.CommunityArea;
import server.ServerReplacement;

/** The messages screen against the server replacement, and pushed messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerReplacement server;
    private AccountArea.User ann, bob;

    @Before
    public void start() throws Exception {
        server = ServerReplacement.start();
        server.pointAt(context);
        ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
        bob = server.area(AccountArea.class).addUser("bob@example.com", "Bob", "pw");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void logIn(AccountArea.User user) {
        UserInfo info = new UserInfo();
        info.id = user == null ? 0 : user.id;
        UserManager.getInstance().saveUserInfo(context, info);
    }

    /** Sends requests as another user's app does, one after another. */
    private HttpResponse send(HttpRequest<?> request) throws Exception {
        final HttpResponse[] answer = {null};
        final boolean[] done = {false};
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.setCallback(new HttpRequestQueue.HttpCallback() {
            @Override
            public void onRequestFailed(int requestId) {
                done[0] = true;
            }

            @Override
            public void onRequestSuccess(int requestId, HttpResponse response) {
                answer[0] = response;
                done[0] = true;
            }
        });
        queue.addRequest(request);
        await(() -> done[0]);
        return answer[0];
    }

    /** Bob likes Ann's post, as the community feed does: the like, then its action log. */
    private CommunityArea.Post bobLikesAnnsPost() throws Exception {
        CommunityArea.Post post = server.area(CommunityArea.class).addPost(ann.id, "clip", "v", "t");
        CommunityPost liked = new CommunityPost();
        liked.id = post.id;
        send(new LikeRequest(context, bob.id, liked));
        send(new ActionLogRequest(context, bob.id, bob.name, ann.id, post.id, 1));
        return post;
    }

    private static RecyclerView list(MessageFragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void aLikeByAnotherUserShowsAsAMessageThatOpensThePost() throws Exception {
        CommunityArea.Post post = bobLikesAnnsPost();
        logIn(ann);
        final MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        await(() -> list(activity.likeFragment).getChildCount() == 1);
        View row = list(activity.likeFragment).getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(context.getString(R.string.txt_like_me), ((TextView) row.findViewById(R.id.tv_option)).getText().toString());

        row.findViewById(R.id.layout_root).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostInfo2Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(post.id, opened.getIntExtra("postid", 0));
    }

    @Test
    public void clearingATypeEmptiesItOnTheServerAfterTheScreenIsRecreated() throws Exception {
        bobLikesAnnsPost();
        send(new FollowRequest(context, bob.id, ann.id, FollowRequest.FollowType.TYPE_ADD));
        send(new ActionLogRequest(context, bob.id, bob.name, ann.id, 0, 2));
        logIn(ann);
        Intent followTab = new Intent(context, MessageActivity.class).putExtra("index", 2);
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, followTab).setup();
        controller.recreate();
        final MessageActivity activity = controller.get();
        await(() -> list(activity.followFragment).getChildCount() == 1 && list(activity.likeFragment).getChildCount() == 1);

        activity.findViewById(R.id.iv_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        await(() -> list(activity.followFragment).getAdapter().getItemCount() == 0);
        assertEquals(1, list(activity.likeFragment).getAdapter().getItemCount());
        assertTrue(((MessageListResponse) send(new MessageListRequest(context, ann.id, 2))).messages.isEmpty());
        assertEquals(1, ((MessageListResponse) send(new MessageListRequest(context, ann.id, 1))).messages.size());
    }

    /** Pushes one message to the service, as Firebase hands it over, and returns the notification's intent. */
    private Intent push(String json) {
        Intent message = new Intent(context, MyFirebaseMessagingService.class).putExtra("from", "fcm").putExtra("data", json);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(notifications).getNotification(2003).contentIntent).getSavedIntent();
    }

    @Test
    public void aPushedMessageOpensTheMessagesWhenLoggedInAndTheMainScreenOtherwise() throws Exception {
        final int[] badges = {0};
        UserManager.getInstance().addListener(new AccountListenerAdapter() {
            @Override
            public void onNewMessage() {
                badges[0]++;
            }
        });
        logIn(ann);
        Intent intent = push("{\"userid\":" + bob.id + ",\"type\":2,\"message\":\"Bob followed you\"}");
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("index", 0));
        await(() -> badges[0] == 1);

        logIn(null);
        intent = push("{\"type\":1,\"message\":\"Someone liked your video\"}");
        assertEquals(MainFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("FIRST_FRAGMENT", -1));
    }
}
