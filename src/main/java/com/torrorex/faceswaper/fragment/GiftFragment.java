/*
 * Shows, in a grid, the gifts of the user whose id comes from the arguments. onViewCreated builds
 * a fresh list and adapter, creates the request queue once, and loads the list a single time. The
 * result comes back as a handler message, and handleMessage fills the grid and stores the total
 * gift count in UserManager. Tapping a gift asks the host UserInfoActivity to play that gift's
 * animation.
 */
package com.torrorex.faceswaper.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.adapter.MyGiftAdapter;
import com.torrorex.faceswaper.net.gift.GiftListRequest;
import com.torrorex.faceswaper.net.gift.GiftListResponse;
import com.torrorex.faceswaper.model.Gift;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class GiftFragment extends BaseFragment implements MyGiftAdapter.GiftSelectListener, HttpRequestQueue.HttpCallback {
    RecyclerView recyclerView;
    LinearLayout emptyView, processView;
    TextView emptyText;
    MyGiftAdapter adapter;
    /**
     * Backing list shared with the adapter. It is replaced with each created view, so the single
     * load from onViewCreated always starts from an empty list.
     */
    List<Gift> gifts ;

    private HttpRequestQueue requestClient;
    private Context context;

    int userId;
    boolean isMine;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        Bundle args = getArguments();

        userId = args.getInt("BUNDLE_USER_ID_KEY", 0);
        isMine = args.getBoolean("isMy", false);


        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        emptyView = (LinearLayout)view.findViewById(R.id.emptyView);
        emptyText = (TextView)view.findViewById(R.id.tv_empty);
        emptyText.setText(R.string.txt_empty_gift);
        processView = (LinearLayout)view.findViewById(R.id.processView);

        gifts = new ArrayList<>();
        adapter = new MyGiftAdapter(context, gifts, this);
        recyclerView.setAdapter(adapter);
        // The number of columns comes from the adapter's spanCount.
        recyclerView.setLayoutManager(new GridLayoutManager(context, MyGiftAdapter.spanCount));

        // Kept across recreated views; only the first view creation builds it and sets the
        // callback.
        if (requestClient == null) {
            requestClient = new HttpRequestQueue();
            requestClient.setCallback(this);
        }

        loadGifts();
    }

    public void loadGifts() {
        // The request carries only the listed user's id, not the viewer's id.
        processView.setVisibility(View.VISIBLE);
        GiftListRequest request = new GiftListRequest(context, userId);
        requestClient.addRequest(request);
    }

    @Override
    public void onRequestFailed(int requestId) {
        switch (requestId) {
            // gift list request
            case 10036: {
                // A failed load shows the empty view in place of the grid.
                Message m = new Message();
                m.what = 40021;
                handler.sendMessage(m);
            }
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10036:
                // The response is posted without a type check; handleMessage tests its type.
                Message m = new Message();
                m.what = 40022;
                m.obj = response;
                handler.sendMessage(m);
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // gift list failed
            case 40021:
                processView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            // gift list loaded
            case 40022:
                if (msg.obj instanceof GiftListResponse) {
                    GiftListResponse result = (GiftListResponse) msg.obj;
                    List<Gift> giftList = result.gifts;

                    if (adapter != null) {
                        if (giftList != null && giftList.size() > 0) {
                            // Received gifts are appended to whatever the list already holds.
                            gifts.addAll(giftList);
                            adapter.notifyDataSetChanged();
                            processView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            // The stored count is the sum of each gift's count, not the number of
                            // entries; for example, entries with counts 2 and 3 store 5.
                            int count = 0;
                            for (Gift g : gifts) {
                                count += g.count;
                            }
                            UserManager.getInstance().updateGiftCount(userId, count);
                        } else {
                            processView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            // A null or empty result shows the empty view and leaves the stored
                            // gift count unchanged.
                            gifts.clear();
                            adapter.notifyDataSetChanged();

                        }

                    }
                }
                break;
        }
    }

    @Override
    public void onGiftClick(Gift gift) {
        // The host must be a UserInfoActivity because the cast is unchecked; a host that is
        // finishing plays no animation.
        UserInfoActivity infoActivity = (UserInfoActivity)getActivity();
        if (infoActivity != null && !infoActivity.isFinishing()) {
            infoActivity.showGiftAnim(gift.id);
        }
    }
}
