package com.torrorex.faceswaper.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.net.community.CommunityRequest;
import com.torrorex.faceswaper.net.community.MessageResponse;
import com.torrorex.faceswaper.net.delete.DeletePostRequest;
import com.torrorex.faceswaper.net.delete.DeletePostResponse;
import com.torrorex.faceswaper.net.follow.FollowRequest;
import com.torrorex.faceswaper.net.follow.FollowRequest.FollowType;
import com.torrorex.faceswaper.net.follow.FollowResponse;
import com.torrorex.faceswaper.net.like.LikeRequest;
import com.torrorex.faceswaper.net.like.LikeResponse;
import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.net.report.ReportPostRequest;
import com.torrorex.faceswaper.net.report.ReportPostResponse;
import com.torrorex.faceswaper.request.follow.FollowPostsRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AccountArea;
import server.CommunityArea;

/** The community's rules on the server, through the app's request classes. */
@RunWith(RobolectricTestRunner.class)
public class CommunityServerTest extends AppTest {
    private CommunityArea community;
    private AccountArea.User ann, bob;

    @Before
    public void addUsers() {
        community = server.area(CommunityArea.class);
        ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
        bob = server.area(AccountArea.class).addUser("bob@example.com", "Bob", "pw");
    }

    private static CommunityPost post(int id) {
        CommunityPost post = new CommunityPost();
        post.id = id;
        return post;
    }

    @Test
    public void likeAndReportCountOncePerUser() throws Exception {
        CommunityArea.Post post = community.addPost(bob.id, "clip", "v", "t");
        send(new LikeRequest(context, ann.id, post(post.id)));
        LikeResponse like = (LikeResponse) send(new LikeRequest(context, ann.id, post(post.id)));
        assertEquals(1, like.post.likeCount);
        assertTrue(like.post.liked);
        assertEquals(2, ((LikeResponse) send(new LikeRequest(context, bob.id, post(post.id)))).post.likeCount);

        send(new ReportPostRequest(context, ann.id, post.id));
        assertEquals(1.0, ((ReportPostResponse) send(new ReportPostRequest(context, ann.id, post.id))).result);
        assertNull(send(new ReportPostRequest(context, 99, post.id)));
    }

    @Test
    public void followListHasOnlyFollowedUsersPostsAndUnfollowRemovesThem() throws Exception {
        AccountArea.User cy = server.area(AccountArea.class).addUser("cy@example.com", "Cy", "pw");
        community.addPost(bob.id, "bob's", "v", "t");
        community.addPost(cy.id, "cy's", "v", "t");
        FollowResponse check = (FollowResponse) send(new FollowRequest(context, ann.id, bob.id, FollowType.TYPE_CHECK));
        assertEquals(0, check.followStatus);
        FollowResponse add = (FollowResponse) send(new FollowRequest(context, ann.id, bob.id, FollowType.TYPE_ADD));
        assertEquals(FollowType.TYPE_ADD, add.type);
        assertEquals(1, add.result);
        assertEquals(0, ((FollowResponse) send(new FollowRequest(context, ann.id, ann.id, FollowType.TYPE_ADD))).result);

        PostListResponse list = (PostListResponse) send(new FollowPostsRequest(context, 10011, ann.id));
        assertEquals(1, list.posts.size());
        assertEquals("bob's", list.posts.get(0).title);
        assertEquals("Bob", list.posts.get(0).userName);

        assertEquals(1, ((FollowResponse) send(new FollowRequest(context, ann.id, bob.id, FollowType.TYPE_DEL))).result);
        assertEquals(0, ((FollowResponse) send(new FollowRequest(context, ann.id, bob.id, FollowType.TYPE_CHECK))).followStatus);
        assertTrue(((PostListResponse) send(new FollowPostsRequest(context, 10011, ann.id))).posts.isEmpty());
    }

    @Test
    public void onlyTheAuthorDeletesAPost() throws Exception {
        CommunityArea.Post post = community.addPost(bob.id, "clip", "v", "t");
        assertNull(send(new DeletePostRequest(context, ann.id, post.id)));
        assertEquals(post, community.post(post.id));
        assertEquals(post.id, ((DeletePostResponse) send(new DeletePostRequest(context, bob.id, post.id))).postId);
        assertNull(community.post(post.id));
    }

    @Test
    public void loggedActionsRaiseTheTargetsMessageBadge() throws Exception {
        assertEquals(0, ((MessageResponse) send(new CommunityRequest(context, bob.id))).newMessageFlag);
        send(new ActionLogRequest(context, ann.id, ann.name, bob.id, 0, 2));
        assertEquals(1, ((MessageResponse) send(new CommunityRequest(context, bob.id))).newMessageFlag);
        assertFalse(((MessageResponse) send(new CommunityRequest(context, ann.id))).newMessageFlag == 1);
    }
}
