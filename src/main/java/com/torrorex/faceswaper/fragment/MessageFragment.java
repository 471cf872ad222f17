/*
 * Lists one kind of message for the signed-in user, chosen by the type given to newInstance. Types
 * 0, 1 and 2 each pick an empty text, and a click opens a post for types 0 and 1 or a user profile
 * for any other type. onViewCreated builds the list, the adapter and a request queue, then calls
 * loadData. The queue's callbacks post to a Handler, which fills the shared item list or shows the
 * empty view, and in both cases hides the loading view.
 */
package com.torrorex.faceswaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.activity.PostInfo2Activity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.adapter.MessageAdapter;
import com.torrorex.faceswaper.request.messagelist.MessageListRequest;
import com.torrorex.faceswaper.request.messagelist.MessageListResponse;
import com.torrorex.faceswaper.model.MessageInfo;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment implements
        MessageAdapter.MessageClickHandler,
        HttpRequestQueue.HttpCallback {

    private HttpRequestQueue requestManager;
    RecyclerView messageList;
    LinearLayout emptyView;
    TextView emptyText;
    MessageAdapter messageAdapter;
    UserInfo currentUser;
    LinearLayout loadingView;
    /**
     * Shared with MessageAdapter. It is cleared and refilled in place, so notifyDataSetChanged
     * makes the adapter show the new contents.
     */
    List<MessageInfo> items;
    /**
     * Set only by newInstance and not stored in the arguments. An instance made with the
     * no-argument constructor therefore has type 0.
     */
    private int type;

    private Context context;

    /**
     * Depends on onViewCreated having run, because items, messageAdapter and emptyView are created
     * there.
     */
    public void showEmpty() {
        items.clear();
        messageAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_message_like, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        currentUser = UserManager.getInstance().getUserInfo(context);
        loadingView = (LinearLayout) view.findViewById(R.id.processView);
        messageList = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        items = new ArrayList<>();
        messageAdapter = new MessageAdapter(context, items, this);
        messageList.setAdapter(messageAdapter);
        LinearLayoutManager llmanager = new LinearLayoutManager(context);
        llmanager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setLayoutManager(llmanager);
        // The queue is created once per instance. If the view is created again, the existing queue
        // and callback are reused.
        if (requestManager == null) {
            requestManager = new HttpRequestQueue();
            requestManager.setCallback(this);
        }
        loadData();
    }

    public void loadData() {
        // Picks the empty text first. For example, type 2 shows the follow text, and a type other
        // than 0, 1 or 2 leaves the layout's text unchanged.
        if (type == 1) {
            emptyText.setText(R.string.txt_empty_message_like);
        } else if (type == 2) {
            emptyText.setText(R.string.txt_empty_message_follow);
        } else if (type == 0) {
            emptyText.setText(R.string.txt_empty_message_gifts);
        }
        currentUser = UserManager.getInstance().getUserInfo(context);
        // No request is sent when there is no user or the id is 0. The loading view then stays as
        // the layout set it, and the empty view is not changed.
        if (currentUser != null && currentUser.id != 0) {
            loadingView.setVisibility(View.VISIBLE);
            MessageListRequest request = new MessageListRequest(context, currentUser.id, type);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void onRequestFailed(int requestId) {
        // Only failures with request id 10029 are handled. They post 20095, which shows the empty
        // view and hides the loading view.
        switch (requestId) {
            case 10029:
                Message msg = new Message();
                msg.what = 20095;
                handler.sendMessage(msg);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10029:
                if (response instanceof MessageListResponse) {
                    MessageListResponse listResponse = (MessageListResponse) response;
                    Message msg = new Message();
                    msg.what = 20070;
                    // Only the message list is sent to the handler; the rest of the response is
                    // not used.
                    msg.obj = listResponse.messages;
                    handler.sendMessage(msg);
                }
                break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Stops when the activity is gone or finishing, so the views of a detached fragment
            // are never touched.
            if (getActivity() == null || getActivity().isFinishing()) return;
            switch (msg.what) {
                case 20070:
                    List<MessageInfo> infos = (List<MessageInfo>) msg.obj;
                    // A null or empty list shows the empty view but leaves the earlier items and
                    // adapter unchanged.
                    if (infos != null && infos.size() > 0) {
                        items.clear();
                        items.addAll(infos);
                        messageAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loadingView.setVisibility(View.GONE);
                    break;
                case 20095:
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void onMessageClick(int position, MessageInfo info) {
        // Types 0 and 1 open the post by its postId with "from" set to "message". Any other type
        // builds a UserInfo from the message's user fields, and "isMy" is true when that id
        // matches the current user.
        if (type == 1 || type == 0) {
            Intent intent = new Intent(context, PostInfo2Activity.class);
            intent.putExtra("from", "message");
            intent.putExtra("postid", info.postId);
            startActivity(intent);
        } else {
            UserInfo userInfo = new UserInfo();
            Intent intent = new Intent(context, UserInfoActivity.class);
            userInfo.id = info.userId;
            userInfo.name = info.userName;
            userInfo.headUrl = info.avatarUrl;
            intent.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
            intent.putExtra("isMy", userInfo.id == currentUser.id);
            startActivity(intent);
        }
    }

    /**
     * The type is assigned directly to the new instance and is not passed through setArguments.
     */
    public static MessageFragment newInstance(int i) {
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.type = i;
        return messageFragment;
    }
}
