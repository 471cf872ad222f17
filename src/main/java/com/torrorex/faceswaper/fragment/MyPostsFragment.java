/*
 * Shows one user's posts in a two-column grid, lets the owner delete a post by long press, and
 * keeps the grid in step with account events. onViewCreated reads the user id and isMine from the
 * arguments, builds the views and a request queue whose callbacks are this fragment, registers an
 * AccountListener with UserManager and starts the first load. onRequestSuccess and onRequestFailed
 * only turn responses into Message objects for the base fragment's handler, and the view changes
 * happen in handleMessage. The listener is added in onViewCreated and removed in onDestroyView, so
 * those two calls must stay paired.
 */
package com.torrorex.faceswaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.activity.PostInfo2Activity;
import com.torrorex.faceswaper.adapter.UserCommunityAdapter;
import com.torrorex.faceswaper.dialog.BottomActionDialog;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.delete.DeletePostRequest;
import com.torrorex.faceswaper.net.delete.DeletePostResponse;
import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.protocol.userpost.UserPostRequest;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyPostsFragment extends BaseFragment implements UserCommunityAdapter.OnUserItemListener, BottomActionDialog.ActionListener, HttpRequestQueue.HttpCallback {

    private UserCommunityAdapter postAdapter;
    private RecyclerView recyclerView;
    private HttpRequestQueue httpClient;
    /* 是否是查看自己 */
    boolean isMine;
    int userId;
    LoadingDialog loadingDialog;
    /**
     * Set by onPostLongClick and read by onConfirm to choose which post to delete.
     */
    CommunityPost selectedPost;
    LinearLayout emptyView;
    TextView emptyText;
    /**
     * Progress indicator shown while the post list is loading.
     */
    LinearLayout processView;
    Context context;
    AccountListener accountListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_posts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // This is the user whose posts are listed. When isMine is set, onLogin may later
        // replace it with the logged-in user's id.
        userId = bundle.getInt("BUNDLE_USER_ID_KEY");
        isMine = bundle.getBoolean("isMy", false);

        context = getActivity();
        loadingDialog = new LoadingDialog(context, 0, 0);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        emptyText.setText(isMine ? R.string.txt_empty_my_post : R.string.txt_empty_other_post);
        processView = (LinearLayout) view.findViewById(R.id.processView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        postAdapter = new UserCommunityAdapter(context, new ArrayList<CommunityPost>(), this);
        recyclerView.setAdapter(postAdapter);
        // Created only once and bound to this fragment, so both list and delete results arrive in
        // onRequestSuccess or onRequestFailed.
        if (null == httpClient) {
            httpClient = new HttpRequestQueue();
            httpClient.setCallback(this);
        }

        accountListener = new AccountListenerAdapter() {
            @Override
            public void onPostPublished(CommunityPost post) {
                super.onPostPublished(post);
                // Stops work when the activity is closing or the adapter is not built yet.
                if (getActivity().isFinishing() || null == postAdapter)
                    return;
                List<CommunityPost> userPosts = postAdapter.getPostList();
                UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
                // A new post goes in only when the logged-in user owns this list; when another
                // user's posts are shown, a post you publish is ignored here.
                if (null == userInfo || userInfo.id != userId) return;
                // Index 0 puts the new post at the top of the grid.
                userPosts.add(0, post);
                postAdapter.notifyDataSetChanged();
                if (null != emptyView)
                    emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onPostRemoved(int postId) {
                super.onPostRemoved(postId);
                if (getActivity().isFinishing() || null == postAdapter)
                    return;
                List<CommunityPost> userPosts = postAdapter.getPostList();
                Iterator<CommunityPost> iterator = userPosts.iterator();
                boolean removed = false;
                while (iterator.hasNext()) {
                    CommunityPost commPost = iterator.next();
                    // Removes only the first post with a matching id, then stops.
                    if (commPost.id == postId) {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
                if (removed) {
                    postAdapter.notifyDataSetChanged();
                    if (userPosts.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                // Runs even when no post matched, so UserManager is given the current list size in
                // both cases.
                UserManager.getInstance().setPostCount(userId, userPosts.size());
            }

            @Override
            public void onLogin() {
                super.onLogin();
                // Only the own-posts view follows the new login; a list of another user keeps its
                // userId. An id of 0 or less is ignored and the old userId stays.
                if (isMine) {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
                    if (null != userInfo && userInfo.id > 0) {
                        userId = userInfo.id;
                    }
                }
                refreshPosts();
            }
        };

        UserManager.getInstance().addListener(accountListener);
        refreshPosts();
    }

    private void refreshPosts() {
        // onLogin also calls this, so it must do nothing until onViewCreated has built the
        // adapter.
        if (null != postAdapter) {
            requestPosts();
        }
    }

    /**
     * Shows progress and asks for the posts of userId. The logged-in user's id is read without a
     * null check, so a logged-in user must exist when this runs.
     */
    public void requestPosts() {
        processView.setVisibility(View.VISIBLE);
        UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
        // 10028 must match the cases in onRequestSuccess and onRequestFailed. The first id is
        // the requester and the last is the user whose posts are wanted.
        UserPostRequest listRequest = new UserPostRequest(userInfo.id, context, 0, 10028, userId);
        httpClient.addRequest(listRequest);
    }

    @Override
    public void onPostClick(int position, View view, CommunityPost communityPost) {
        // The intent carries only the position, which indexes the list handed to UserManager here,
        // so both must come from the same adapter list.
        UserManager.getInstance().setPostList(postAdapter.getPostList());
        Intent intent = new Intent(getActivity(), PostInfo2Activity.class);
        intent.putExtra("INTENT_POST_INFO_KEY", position);
        startActivity(intent);
    }

    @Override
    public void onPostLongClick(int position, CommunityPost communityPost) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
        // Deletion is offered only when the logged-in user owns the listed posts.
        if (null == userInfo || userInfo.id != userId)
            return;
        selectedPost = communityPost;
        new BottomActionDialog(context, getString(R.string.btn_del), this).show();
    }

    @Override
    public void onConfirm() {
        if (null == selectedPost)
            return;
        loadingDialog.show();
        // userId equals the logged-in user's id here, because onPostLongClick opened the dialog
        // only under that condition.
        DeletePostRequest request = new DeletePostRequest(context, userId, selectedPost.id);
        httpClient.addRequest(request);
    }

    @Override
    public void onRequestFailed(int requestId) {
        Message message = new Message();
        // 10028: 获取用户帖子, 10022: 删除帖子
        switch (requestId) {
            case 10028:
                handler.sendEmptyMessage(20054);
                break;
            case 10022:
                handler.sendEmptyMessage(20056);
                break;
        }
        if (handler != null)
            handler.sendMessage(message);
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        // If the response type does not match, what stays 0, which handleMessage has no case for,
        // so that message does nothing.
        Message message = new Message();
        switch (requestId) {
            case 10028:
                if (response instanceof PostListResponse) {
                    PostListResponse result = (PostListResponse) response;
                    message.what = 20055;
                    message.obj = result.posts;
                }
                break;
            case 10022:
                if (response instanceof DeletePostResponse) {
                    DeletePostResponse result = (DeletePostResponse) response;
                    message.what = 20057;
                    message.obj = result.postId;
                }
                break;
        }
        if (handler != null)
            handler.sendMessage(message);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages can arrive after the fragment has left its activity; they are dropped then.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        switch (msg.what) {
            case 20055:
                List<CommunityPost> newPosts = (List<CommunityPost>) msg.obj;
                // A null or empty result is treated as no posts: the grid is cleared, the empty
                // view is shown and the stored post count is left unchanged.
                if (newPosts != null && newPosts.size() > 0) {
                    postAdapter.getPostList().clear();
                    postAdapter.getPostList().addAll(newPosts);
                    postAdapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    UserManager.getInstance().setPostCount(userId, newPosts.size());
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    postAdapter.getPostList().clear();
                    postAdapter.notifyDataSetChanged();
                }
                processView.setVisibility(View.GONE);
                break;
            case 20054:
                processView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            case 20057:
                dismissLoading();
                ToastUtils.show(context, R.string.txt_del_success);
                // obj holds the boxed post id from the delete response.
                int postId = (Integer) msg.obj;
                // The grid is not changed here; removal from the adapter list happens in
                // onPostRemoved.
                UserManager.getInstance().removePost(postId);
                break;
            case 20056:
                dismissLoading();
                // The failure toast appears only while the fragment is marked visible to the user.
                if (getUserVisibleHint()) {
                    ToastUtils.show(context, R.string.txt_del_fail);
                }
                break;
        }
    }

    private void dismissLoading() {
        // Checks isShowing so a dialog that is already closed is not dismissed again.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UserManager.getInstance().removeListener(accountListener);
    }
}
