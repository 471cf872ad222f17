/*
 * Bottom gift picker that lists priced gifts, shows the user's gold and sends the chosen gift to
 * the given source. onCreate builds the grid and calls loadGiftList, which shows any cached gift
 * list at once and queues a fresh request; picking a gift queues a send request. This class is the
 * queue's callback: it turns request ids into message codes for the inherited handler, and
 * handleMessage updates the list, gold and toasts. A gold listener is added to UserManager in show
 * and removed in dismiss.
 */
package com.torrorex.faceswaper.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.activity.GoldExplainActivity;
import com.torrorex.faceswaper.adapter.GiftPriceAdapter;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.Gift;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.giftlist.GiftListRequest;
import com.torrorex.faceswaper.net.giftlist.GiftListResponse;
import com.torrorex.faceswaper.net.sendgift.SendGiftRequest;
import com.torrorex.faceswaper.net.sendgift.SendGiftResponse;
import com.torrorex.faceswaper.util.ScreenUtil;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.torrorex.video.camera.util.CameraUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GiftMenuDialog extends BaseDialog implements View.OnClickListener, GiftPriceAdapter.GiftSelectListener, HttpRequestQueue.HttpCallback {

    private Activity activity;
    private OnGiftSelectListener selectListener;
    private OnGiftSentListener sentListener;

    private RelativeLayout rootLayout;
    private LinearLayout bottomLayout;
    private RecyclerView recyclerView;
    private TextView goldText;
    private TextView rechargeText;

    private UserInfo user;
    private int sourceType;
    private int sourceId;

    /**
     * The backing list shared with giftAdapter; it is filled in place, so the adapter shows new
     * items after notifyDataSetChanged.
     */
    private List<Gift> gifts;
    /**
     * Set when a gift is tapped and passed to sentListener once the send succeeds.
     */
    private Gift selectedGift;
    private GiftPriceAdapter giftAdapter;

    private HttpRequestQueue httpClient;
    private TransparentLoadingDialog loadingDialog;

    private AccountListener goldListener;

    public GiftMenuDialog(Activity activity, UserInfo user, int sourceType, int sourceId, OnGiftSelectListener selectListener, OnGiftSentListener sentListener) {
        super(activity, R.style.ShareDialog);
        this.activity = activity;
        this.user = user;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.selectListener = selectListener;
        this.sentListener = sentListener;

        gifts = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gift_menu);

        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        goldText = (TextView) findViewById(R.id.tv_gold);
        rechargeText = (TextView) findViewById(R.id.tv_recharge);

        rootLayout.setOnClickListener(this);
        rechargeText.setOnClickListener(this);

        // The bottom margin is the real display height minus ScreenUtil's height; e.g. 1920 real
        // against 1794 gives a 126 px margin. Without immersive support the two values match and
        // no margin is set.
        int height = ScreenUtil.getScreenHeight(activity);
        int screenHeight = height;
        if (CameraUtils.isImmersiveSupported()) {
            hideSystemUi();
            screenHeight = getRealScreenHeight();
        }
        // Keep the bottom panel clear of the hidden navigation bar area
        if (height != screenHeight) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, screenHeight - height);
            bottomLayout.requestLayout();
        }

        // The adapter gets the same gifts list object and this dialog as its selection listener.
        giftAdapter = new GiftPriceAdapter(activity, gifts, this);
        recyclerView.setAdapter(giftAdapter);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, GiftPriceAdapter.spanCount));
        loadingDialog = new TransparentLoadingDialog(activity);

        // loadGiftList must run here because it creates goldListener, which show registers right
        // after super.show(); Dialog.show runs onCreate on the first display, so the listener
        // exists by then.
        loadGiftList();
    }

    @Override
    public void show() {
        super.show();
        // 金币
        UserManager.getInstance().addListener(goldListener);
    }

    /**
     * The cached response goes through onRequestSuccess with the gift-list id, then the network
     * request is queued. handleMessage fills the list only while it is empty, so the first
     * response handled is used and later ones, such as a network reply after a cache hit, are
     * ignored.
     */
    private void loadGiftList() {
        goldText.setText(String.valueOf(user.gold));
        goldListener = new AccountListenerAdapter() {
            @Override
            public void onGoldChanged(int goldValue) {
                super.onGoldChanged(goldValue);
                goldText.setText(String.valueOf(goldValue));
            }
        };

        // One queue per dialog, created on the first load, with this dialog as the callback for
        // both gift-list and send-gift requests.
        if (null == httpClient) {
            httpClient = new HttpRequestQueue();
            httpClient.setCallback(this);
        }

        GiftListRequest request = new GiftListRequest(activity);
        GiftListResponse result = request.getCache();
        if (null != result) {
            onRequestSuccess(10034, result);
        }
        httpClient.addRequest(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_root:
                GiftMenuDialog.this.dismiss();
                break;
            case R.id.tv_recharge:
                // Opens the gold explanation screen with a recharge title; the dialog stays open.
                Intent intent = new Intent(activity, GoldExplainActivity.class);
                intent.putExtra("title", activity.getString(R.string.txt_recharge_for_gift));
                activity.startActivity(intent);
                break;
        }
    }

    @TargetApi(19)
    private void hideSystemUi() {
        // Hides the status and navigation bars and lets the layout extend under them;
        // IMMERSIVE_STICKY needs API 19, hence the TargetApi annotation.
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Calls Display.getRealMetrics through reflection to get the full display height including
     * system bars; returns 0 if the lookup or the call throws.
     */
    protected int getRealScreenHeight() {
        int screenHeight = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            final Class<?> clazz = Class.forName("android.view.Display");
            final Method method = clazz.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenHeight;
    }

    @Override
    public void onGiftSelected(Gift gift) {
        selectedGift = gift;
        selectListener.onGiftSelected(gift);

        loadingDialog.show();
        SendGiftRequest request = new SendGiftRequest(activity, user.id, sourceType, sourceId, gift.id);
        httpClient.addRequest(request);
    }

    @Override
    public void onRequestFailed(int requestId) {
        switch (requestId) {
            case 10034:
                handler.sendEmptyMessage(40019);
                break;
            case 10035:
                handler.sendEmptyMessage(40023);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse result) {
        // Successes become 40020 carrying a GiftListResponse or 40024 carrying a SendGiftResponse;
        // for any other id the message is still sent with what 0, which no case below handles.
        Message message = new Message();
        switch (requestId) {
            case 10034:
                message.what = 40020;
                message.obj = result;
                break;
            case 10035:
                message.what = 40024;
                message.obj = result;
                break;
        }
        handler.sendMessage(message);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Drops the message once the activity is finishing, so no toast or view update runs on a
        // closing screen.
        if (activity.isFinishing()) return;
        switch (msg.what) {
            case 40019:
                // 获取礼物列表失败
                ToastUtils.show(activity, R.string.txt_gift_menu_fail);
                break;
            case 40020:
                // 获取礼物列表成功
                if (gifts.size() == 0 && msg.obj instanceof GiftListResponse) {
                    GiftListResponse result = (GiftListResponse) msg.obj;
                    gifts.addAll(result.gifts);
                    giftAdapter.notifyDataSetChanged();
                }
                break;
            case 40023:
                // 赠送礼物失败
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                ToastUtils.show(activity, R.string.txt_give_gift_fail);
                break;
            case 40024:
                // 赠送礼物成功
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                if (msg.obj instanceof SendGiftResponse) {
                    SendGiftResponse sendGiftResult = (SendGiftResponse) msg.obj;
                    // A zero code carries the new gold and score, which are saved, pushed to
                    // UserManager and shown here before sentListener is told.
                    if (sendGiftResult.code == 0) {
                        // 赠送成功
                        ToastUtils.show(activity, R.string.txt_give_gift_success);

                        user.gold = sendGiftResult.gold;
                        user.score = sendGiftResult.score;
                        UserManager.getInstance().saveUserInfo(activity, user);
                        UserManager.getInstance().updateGold(user.gold);
                        goldText.setText(String.valueOf(user.gold));
                        sentListener.onGiftSent(selectedGift);
                    } else if (sendGiftResult.code == -2) {
                        // 金币不足
                        ToastUtils.show(activity, R.string.txt_no_balance);
                    } else {
                        // 其它错误
                        ToastUtils.show(activity, R.string.txt_error_unknown);
                    }
                }
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregisters the gold listener so UserManager stops updating this dialog's text after it
        // closes.
        UserManager.getInstance().removeListener(goldListener);
    }

    public interface OnGiftSelectListener {
        void onGiftSelected(Gift gift);
    }

    public interface OnGiftSentListener {
        void onGiftSent(Gift gift);
    }
}
