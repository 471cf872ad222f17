/*
 * Shows the users who follow the user whose id arrives in the arguments, with a follow button on
 * each row. onViewCreated wires the views, creates one HttpRequestQueue that calls back into this
 * fragment, and registers an account listener with UserManager before ensureAdapter starts the
 * first load. Network results are turned into handler messages in onRequestSuccess and
 * onRequestFailed, and handleMessage applies them to the list. A follow tap sends a FollowRequest
 * and updates UserManager at once. The listener's follow callbacks mark the matching row, and a
 * failed request reverses the UserManager change through pendingUser.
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
import com.torrorex.faceswaper.adapter.FollowingAdapter;
import com.torrorex.faceswaper.net.follow.FollowRequest;
import com.torrorex.faceswaper.net.follow.FollowRequest.FollowType;
import com.torrorex.faceswaper.net.follow.FollowResponse;
import com.torrorex.faceswaper.net.followers.FollowersRequest;
import com.torrorex.faceswaper.net.followers.FollowersResponse;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.List;

/**
 * Acts as the row listener of its own adapter and as the callback of its request queue, so row
 * taps and network results all land in this one instance.
 */
public class FollowersFragment extends BaseFragment implements FollowingAdapter.FollowingActionListener, HttpRequestQueue.HttpCallback {
    private RecyclerView recyclerView;
    private FollowingAdapter adapter;
    LinearLayout emptyView, processView;
    TextView emptyText;
    private HttpRequestQueue requestClient;
    Context context;
    /**
     * Id of the user whose followers are listed, read from the arguments; on the own list a login
     * replaces it with the new account's id.
     */
    int userId;
    /**
     * Comes from the "isMy" argument; it picks the empty-list text and decides whether a login
     * switches the list to the new account.
     */
    boolean isMine;
    /**
     * The row tapped last in onFollowClick. The action log for a follow success is queued only
     * while its id matches the response, and a failed request reverses the UserManager change for
     * it.
     */
    public UserInfo pendingUser;

    /**
     * Registered in onViewCreated and removed in onDestroyView, so each created view holds one
     * registration.
     */
    AccountListener userStateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_followers, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Falls back to 0 when the argument is absent.
        userId = args.getInt("BUNDLE_USER_ID_KEY", 0);
        isMine = args.getBoolean("isMy", false);

        context = getActivity();
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        emptyText = (TextView)view.findViewById(R.id.tv_empty);
        emptyText.setText(isMine ? R.string.txt_empty_follower : R.string.txt_empty_other_follower);
        processView = (LinearLayout) view.findViewById(R.id.processView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The fragment instance keeps this field when its view is recreated, so only the first
        // view creation builds the queue and sets this fragment as its callback.
        if (requestClient == null) {
            requestClient = new HttpRequestQueue();
            requestClient.setCallback(this);
        }

        userStateListener = new AccountListenerAdapter() {
            @Override
            public void onFollowAdded(UserInfo userInfo) {
                // Account events that arrive while the activity is finishing are dropped.
                if (getActivity().isFinishing()) return;
                updateFollowState(userInfo.id, FollowType.TYPE_ADD);
            }

            @Override
            public void onFollowRemoved(int toUserId) {
                if (getActivity().isFinishing()) return;
                updateFollowState(toUserId, FollowType.TYPE_DEL);
            }

            @Override
            public void onLogin() {
                super.onLogin();
                if (getActivity().isFinishing()) return;
                // Another user's follower list keeps its id after a login; only the own list takes
                // the new account's id and reloads.
                if (isMine) {
                    UserInfo user = UserManager.getInstance().getUserInfo(context);
                    if (user != null && user.id > 0) {
                        userId = user.id;
                    }

                    ensureAdapter();
                }
            }

            @Override
            public void onLogout() {
                super.onLogout();
                if (getActivity() == null || getActivity().isFinishing()) return;
                // Reloads the same userId; loadFollowers reads the viewer id again for the
                // request.
                loadFollowers();
            }

        };
        UserManager.getInstance().addListener(userStateListener);
        ensureAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The adapter is built once, with the id of the user logged in at that moment. Later calls
     * keep that adapter, hand it to the current (possibly recreated) list view and always trigger
     * a reload.
     */
    private void ensureAdapter() {
        if (recyclerView != null) {
            if (adapter == null) {
                UserInfo currentUser = UserManager.getInstance().getUserInfo(context);

                int myUserId = 0;
                if (currentUser != null) {
                    myUserId = currentUser.id;
                }
                adapter = new FollowingAdapter(context, this, myUserId);
            }
            recyclerView.setAdapter(adapter);
            loadFollowers();
        }
    }

    /**
     * Sets the following flag on the row whose id is toUserId and, only if such a row exists,
     * redraws and reports the list size as userId's follower count. No rows are added or removed
     * here. For example, with three rows and the second matching, the row is redrawn and a count
     * of 3 is reported, while no match changes nothing.
     */
    public void updateFollowState(int toUserId, FollowType type) {
        if (adapter != null) {
            List<UserInfo> followers = adapter.getUsers();
            boolean isExist = false;
            for (UserInfo u : followers) {
                if (u.id == toUserId) {
                    isExist = true;
                    if (type == FollowType.TYPE_ADD) {
                        u.following = true;
                    } else if (type == FollowType.TYPE_DEL) {
                        u.following = false;
                    }
                    // Ids are treated as unique, so the search stops at the first match.
                    break;
                }
            }

            if (isExist) {
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(followers.size() > 0 ? View.GONE : View.VISIBLE);
                UserManager.getInstance().updateFollowerCount(userId, followers.size());
            }


        }
    }

    /**
     * Shows the progress view and queues the request; the list changes only when the response
     * reaches handleMessage. The viewer id is 0 when no user info is stored.
     */
    public void loadFollowers() {
        UserInfo currentUser = UserManager.getInstance().getUserInfo(context);

        int myUserId = 0;
        if (currentUser != null) {
            myUserId = currentUser.id;
        }

        processView.setVisibility(View.VISIBLE);
        FollowersRequest request = new FollowersRequest(context, userId, myUserId);
        requestClient.addRequest(request);
    }



    @Override
    public void onRequestFailed(int requestId) {
        // Only posts a message to the handler, and handleMessage changes the views. Request ids
        // other than these two are ignored.
        switch (requestId) {

            // follow / unfollow request
            case 10024: {
                handler.sendEmptyMessage(20062);
                break;
            }

            // followers list request
            case 10028:
                handler.sendEmptyMessage(20068);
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
            case 10028:
                // A response of any other type posts nothing, so the progress view stays visible.
                if (response instanceof FollowersResponse) {
                    Message message = new Message();
                    message.what = 20069;
                    message.obj = response;
                    handler.sendMessage(message);
                }
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // follow / unfollow result
            case 20063:
                if (msg.obj instanceof FollowResponse) {
                    FollowResponse response = (FollowResponse) msg.obj;
                    // A follow with a result other than 1 shows no toast, while an unfollow shows
                    // a toast either way.
                    if (response.type == FollowType.TYPE_ADD) {
                        if (response.result == 1) {
                            ToastUtils.show(context, R.string.txt_follow_success);
                            // The action log is sent only while the confirmed user is still the
                            // one tapped last; a later tap on another row replaces pendingUser,
                            // and the log is skipped.
                            if (pendingUser != null && pendingUser.id == response.userId) {
                                UserInfo currentUser = UserManager.getInstance().getUserInfo(context);
                                if (currentUser != null) {
                                    ActionLogRequest logRequest = new ActionLogRequest(context, currentUser.id, currentUser.name, response.userId, 0, 2);
                                    requestClient.addRequest(logRequest);
                                }
                            }
                        }

                    } else if (response.type == FollowType.TYPE_DEL) {
                        if (response.result == 1) {
                            ToastUtils.show(context, R.string.txt_un_follow_success);
                        } else {
                            ToastUtils.show(context, R.string.txt_un_follow_fail);
                        }
                    }
                }
                break;

            // follow / unfollow failed: an error shows and the state set on the click is undone
            // (pendingUser's flag was flipped by updateFollowState)
            case 20062:
                ToastUtils.show(context, R.string.network_connacation_err);
                if (pendingUser != null) {
                    if (pendingUser.following) {
                        UserManager.getInstance().removeFollowing(pendingUser.id);
                    } else {
                        UserManager.getInstance().addFollowing(pendingUser);
                    }
                }
                break;

            // followers list failed: the progress view goes away
            case 20068:
                processView.setVisibility(View.GONE);
                break;

            // followers list loaded
            case 20069:
                if (msg.obj instanceof FollowersResponse) {
                    FollowersResponse result = (FollowersResponse) msg.obj;
                    List<UserInfo> userInfoList = result.users;

                    // Without an adapter nothing changes, not even the progress view.
                    if (adapter != null && adapter.getUsers() != null) {
                        if (userInfoList != null && userInfoList.size() > 0) {
                            // The adapter's own list is cleared and refilled in place, so the
                            // adapter shows the new rows without being replaced.
                            adapter.getUsers().clear();
                            adapter.getUsers().addAll(userInfoList);
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.GONE);
                            processView.setVisibility(View.GONE);
                            // For example, receiving 12 followers stores a follower count of 12
                            // for userId.
                            UserManager.getInstance().updateFollowerCount(userId, userInfoList.size());
                        } else {
                            adapter.getUsers().clear();
                            adapter.notifyDataSetChanged();

                            emptyView.setVisibility(View.VISIBLE);
                            processView.setVisibility(View.GONE);
                            // A null or empty result counts as zero followers.
                            UserManager.getInstance().updateFollowerCount(userId, 0);
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with addListener in onViewCreated, so each view's listener is removed together
        // with that view.
        UserManager.getInstance().removeListener(userStateListener);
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
        // Stored before the login check, so even a tap made while logged out becomes pendingUser.
        pendingUser = user;
        if (UserManager.getInstance().isLogin()) {
            UserInfo currentUser = UserManager.getInstance().getUserInfo(context);
            if (currentUser != null) {
                // The type is read from the flag before the UserManager call below, because
                // updateFollowState may set that flag to the new state.
                FollowType type = user.following ? FollowType.TYPE_DEL : FollowType.TYPE_ADD;
                FollowRequest request = new FollowRequest(context, currentUser.id, user.id, type);

                requestClient.addRequest(request);

                // The local state changes at once, without waiting for the server; a failure is
                // reversed in handleMessage.
                if (user.following) {
                    UserManager.getInstance().removeFollowing(pendingUser.id);
                } else {
                    UserManager.getInstance().addFollowing(pendingUser);
                }
            }
        } else {
            // A logged-out tap opens the login screen and sends no request.
            startActivity(new Intent(context, LoginActivity.class));
        }
    }
}
