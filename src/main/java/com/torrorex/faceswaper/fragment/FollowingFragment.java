/*
 * Shows the users that the user from the arguments follows, with a follow button on each row.
 * onViewCreated prepares the views, a request queue that calls back into this fragment and an
 * account listener on UserManager, then ensureAdapter starts the first load. Follow taps change
 * UserManager at once and queue a FollowRequest. Unfollowing instead waits for the
 * BottomActionDialog and runs in onConfirm. The listener keeps the rows in step with follow
 * events, adding or removing rows on the own list, and a failed request reverses the change for
 * pendingUser in handleMessage.
 */
package com.torrorex.faceswaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.adapter.FollowingListAdapter;
import com.torrorex.faceswaper.dialog.BottomActionDialog;
import com.torrorex.faceswaper.net.follow.FollowRequest;
import com.torrorex.faceswaper.net.follow.FollowRequest.FollowType;
import com.torrorex.faceswaper.net.follow.FollowResponse;
import com.torrorex.faceswaper.net.following.FollowingRequest;
import com.torrorex.faceswaper.net.following.FollowingResponse;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.Iterator;
import java.util.List;

/**
 * Serves as the row listener of the adapter, the confirmation listener of the dialog and the
 * callback of the request queue.
 */
public class FollowingFragment extends BaseFragment implements FollowingListAdapter.FollowingListActionListener, BottomActionDialog.ActionListener, HttpRequestQueue.HttpCallback {
    private RecyclerView recyclerView;
    private FollowingListAdapter adapter;
    LinearLayout emptyView, processView;
    TextView emptyText;
    private HttpRequestQueue requestClient;
    Context context;
    /**
     * Id whose followed users are listed; on the own list a login replaces it with the new
     * account's id.
     */
    int userId ;
    /**
     * Comes from the "isMy" argument; it decides whether follow events add and remove rows or only
     * change the rows' flags.
     */
    boolean isMine;
    /**
     * The row waiting for unfollow confirmation, read in onConfirm, or the row last followed; a
     * failed request undoes the change on it.
     */
    UserInfo pendingUser;

    /**
     * Added in onViewCreated and removed in onDestroyView.
     */
    AccountListener userStateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        userId = args.getInt("BUNDLE_USER_ID_KEY", 0);
        isMine = args.getBoolean("isMy", false);
        context = getActivity();
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        emptyText = (TextView)view.findViewById(R.id.tv_empty);
        emptyText.setText(isMine ? R.string.txt_empty_following : R.string.txt_empty_other_following);
        processView = (LinearLayout) view.findViewById(R.id.processView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Built only once per fragment instance and kept when the view is recreated.
        if (requestClient == null) {
            requestClient = new HttpRequestQueue();
            requestClient.setCallback(this);
        }
        userStateListener = new AccountListenerAdapter() {
            @Override
            public void onFollowRemoved(int toUserId) {
                // Events are ignored while the activity is finishing.
                if (getActivity().isFinishing()) return;
                if (adapter != null) {

                    List<UserInfo> followings = adapter.getUsers();
                    boolean isExist = false;
                    // Removal goes through it.remove(), so the walk stays valid while the own list
                    // drops the row.
                    Iterator<UserInfo> it = followings.iterator();
                    while (it.hasNext()) {
                        UserInfo u = it.next();
                        if (u.id == toUserId) {
                            // on the own list the user disappears, elsewhere only the state changes
                            if (isMine) {
                                it.remove();
                            } else {
                                u.following = false;
                            }
                            isExist = true;
                            break;
                        }
                    }
                    // The empty view and the count are updated even when no row matched. For
                    // example, an own list of 4 that loses one row shows 3 rows and stores a count
                    // of 3.
                    emptyView.setVisibility(followings.size() > 0 ? View.GONE : View.VISIBLE);
                    if (isExist) {
                        adapter.notifyDataSetChanged();
                    }
                    UserManager.getInstance().updateFollowingCount(userId, followings.size());
                }
            }

            @Override
            public void onFollowAdded(UserInfo user) {
                if (getActivity().isFinishing()) return;
                if (adapter != null) {
                    List<UserInfo> followings = adapter.getUsers();
                    boolean isExist = false;
                    for (UserInfo u : followings) {
                        if (u.id == user.id) {
                            u.following = true;
                            isExist = true;
                            break;
                        }
                    }

                    // A newly followed user is put at the top of the own list only; another user's
                    // list gains no rows here. For example, an own list of 2 becomes 3 rows with
                    // the new user first, and the stored count is 3.
                    if (!isExist) {
                        if (isMine) {
                            user.following = true;
                            followings.add(0, user);
                        }
                    }
                    emptyView.setVisibility(followings.size() > 0 ? View.GONE : View.VISIBLE);
                    // Redraws whether or not any row changed.
                    adapter.notifyDataSetChanged();

                    UserManager.getInstance().updateFollowingCount(userId, followings.size());

                }
            }

            @Override
            public void onLogin() {
                super.onLogin();
                if (getActivity().isFinishing()) return;
                // Unlike the followers list, every login reloads here; only the own list takes the
                // new account's id.
                if (isMine) {
                    UserInfo user = UserManager.getInstance().getUserInfo(context);
                    if (user != null && user.id > 0) {
                        userId = user.id;
                    }
                }
                ensureAdapter();
            }

            @Override
            public void onLogout() {
                super.onLogout();
                if (getActivity() == null || getActivity().isFinishing()) return;
                // Reloads the same userId; the viewer id in the request is read again.
                loadFollowing();
            }
        };
        UserManager.getInstance().addListener(userStateListener);
        ensureAdapter();
    }

    /**
     * Builds the adapter once, with the viewer id that is logged in at that moment, then attaches
     * it to the current list view and always reloads. It does nothing while there is no list view.
     */
    public void ensureAdapter() {
        if (recyclerView != null) {
            if (adapter == null) {
                UserInfo currentUser = UserManager.getInstance().getUserInfo(context);

                int myUserId = 0;
                if (currentUser != null) {
                    myUserId = currentUser.id;
                }
                adapter = new FollowingListAdapter(context, this, myUserId);
            }
            // a recreated view gets the adapter that survived with this fragment
            recyclerView.setAdapter(adapter);
            loadFollowing();
        }
    }

    /**
     * Shows progress and queues the list request; the viewer id is 0 when no user info is stored.
     */
    public void loadFollowing() {
        UserInfo currentUser = UserManager.getInstance().getUserInfo(context);

        int myUserId = 0;
        if (currentUser != null) {
            myUserId = currentUser.id;
        }

        processView.setVisibility(View.VISIBLE);
        FollowingRequest request = new FollowingRequest(context, userId, myUserId);
        requestClient.addRequest(request);
    }

    @Override
    public void onItemClick(int position, UserInfo user) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("INTENT_PERSONAL_INFO_KEY", user);
        UserInfo currentUser = UserManager.getInstance().getUserInfo(context);
        boolean me = currentUser != null && user.id == currentUser.id;
        intent.putExtra("isMy", me);

        startActivity(intent);
    }

    @Override
    public void onFollowClick(int position, UserInfo user) {
        if (UserManager.getInstance().isLogin()) {
            if (user.following) {
                // unfollowing is confirmed in a dialog first
                pendingUser = user;
                // The confirmation comes back through onConfirm, which reads pendingUser.
                new BottomActionDialog(context, getString(R.string.txt_un_follow), this).show();
            } else {
                UserInfo currentUser = UserManager.getInstance().getUserInfo(context);
                if (currentUser != null) {
                    pendingUser = user;
                    // The follow is applied to UserManager before the request is sent, so the row
                    // changes at once and a failure has to reverse it.
                    UserManager.getInstance().addFollowing(user);
                    FollowRequest request = new FollowRequest(context, currentUser.id, user.id, FollowType.TYPE_ADD);
                    requestClient.addRequest(request);
                }
            }

        } else {
            startActivity(new Intent(context, LoginActivity.class));
        }
    }

    @Override
    public void onConfirm() {
        // UserManager drops the follow first; the request is sent only when user info for the
        // viewer is stored.
        if (pendingUser != null) UserManager.getInstance().removeFollowing(pendingUser.id);

        UserInfo currentUser = UserManager.getInstance().getUserInfo(context);
        if (currentUser != null && pendingUser != null) {
            FollowRequest request = new FollowRequest(context, currentUser.id, pendingUser.id, FollowType.TYPE_DEL);
            requestClient.addRequest(request);
        }
    }

    @Override
    public void onRequestFailed(int requestId) {
        // Only posts a message; the toast and the list changes happen in handleMessage. Other
        // request ids are ignored.
        switch (requestId) {

            // follow / unfollow request
            case 10024: {
                handler.sendEmptyMessage(20062);
                break;
            }

            // following list request
            case 10027:
                handler.sendEmptyMessage(20066);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10024:
                if (response instanceof FollowResponse) {
                    Message message = new Message();
                    message.what = 20063;
                    message.obj = response;
                    handler.sendMessage(message);
                }
                break;
            case 10027:
                // A response of any other type posts nothing, which leaves the progress view
                // visible.
                if (response instanceof FollowingResponse) {
                    Message message = new Message();
                    message.what = 20067;
                    message.obj = response;
                    handler.sendMessage(message);
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Follow results (20063) get no handling in this class; a failed follow request does.
        switch (msg.what) {
            // follow / unfollow failed: an error shows and the change made on the tap is undone.
            // A followed row is still listed with its flag set; an unfollowed one was taken out
            // of the own list or had its flag cleared.
            case 20062:
                ToastUtils.show(context, R.string.network_connacation_err);
                if (pendingUser != null) {
                    // A follow is taken back only when both tests hold; any other state is treated
                    // as a failed unfollow and re-added.
                    if (pendingUser.following && adapter.getUsers().contains(pendingUser)) {
                        UserManager.getInstance().removeFollowing(pendingUser.id);
                    } else {
                        UserManager.getInstance().addFollowing(pendingUser);
                    }
                }
                break;

            // following list failed: the progress view goes away
            case 20066:
                processView.setVisibility(View.GONE);
                break;

            // following list loaded
            case 20067:
                if (msg.obj instanceof FollowingResponse) {
                    FollowingResponse result = (FollowingResponse) msg.obj;
                    List<UserInfo> userInfoList = result.users;

                    // Without an adapter nothing changes, and the progress view stays visible.
                    if (adapter != null && adapter.getUsers() != null) {
                        if (userInfoList != null && userInfoList.size() > 0) {

                            // The adapter's own list is refilled in place.
                            adapter.getUsers().clear();
                            adapter.getUsers().addAll(userInfoList);
                            adapter.notifyDataSetChanged();
                            processView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            // The stored following count of userId becomes the number of rows
                            // received.
                            UserManager.getInstance().updateFollowingCount(userId, userInfoList.size());
                        } else {
                            processView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            adapter.getUsers().clear();
                            adapter.notifyDataSetChanged();
                            // A null or empty response counts as zero followed users.
                            UserManager.getInstance().updateFollowingCount(userId, 0);
                        }

                    }
                }
                break;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the listener that was registered for this view.
        UserManager.getInstance().removeListener(userStateListener);
    }
}
