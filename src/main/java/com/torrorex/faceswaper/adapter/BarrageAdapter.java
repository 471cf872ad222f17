/*
 * Shows gift messages in a RecyclerView and steps the list through them on a timer. setData
 * rewrites the item list to two hidden placeholder rows followed by the given gifts, refreshes,
 * and starts scrollRunnable. That runnable scrolls one position further every scrollDelay
 * milliseconds until it passes the last row. The scrolling flag blocks new data from the first
 * setData call until that run ends. Each visible row shows an avatar, user name, gift name, gift
 * icon and a count drawn from digit images, and taps go to the OnBarrageClickListener.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.model.Gift;

import java.util.List;

public class BarrageAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Gift> items;
    private OnBarrageClickListener listener;
    /**
     * Created on the constructing thread, so scrollRunnable runs on that thread's Looper.
     */
    private Handler handler;
    /**
     * True from setData until scrollRunnable finds no row left; while true, setData does nothing.
     */
    private boolean scrolling;
    /**
     * Milliseconds before the first scroll and between each later one.
     */
    private int scrollDelay = 1500;
    /**
     * Position the next scrollRunnable run scrolls to; setData resets it to 0.
     */
    private int scrollIndex = 0;
    RecyclerView recyclerView;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BarrageHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BarrageAdapter(Context context, List<Gift> items, OnBarrageClickListener listener, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.recyclerView = recyclerView;
        handler = new Handler();
    }

    /**
     * Each run scrolls to scrollIndex, advances it and reposts itself. With two placeholders and
     * three gifts (five rows) it visits 0 to 4 at 1.5 s steps, and the sixth run only clears
     * scrolling. An exception is printed and the run ends without reposting.
     */
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (scrollIndex < items.size()) {
                    recyclerView.scrollToPosition(scrollIndex++);
                    handler.postDelayed(this, scrollDelay);
                } else {
                    scrolling = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void setData(List<Gift> barrages) {
        if (!scrolling) {
            scrollIndex = 0;
            // items is the list passed to the constructor, so the caller's list is cleared and
            // refilled in place.
            items.clear();
            // two blank rows ahead of the real barrages
            Gift begin = new Gift();
            begin.id = -1;
            items.add(begin);
            Gift second = new Gift();
            second.id = -1;
            items.add(second);
            items.addAll(barrages);
            notifyDataSetChanged();
            // The first scroll happens one scrollDelay after the refresh.
            handler.postDelayed(scrollRunnable, scrollDelay);
            scrolling = true;
        }
    }

    public BarrageHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the row's XML layout params apply.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_barrage, parent, false);
        return new BarrageHolder(root);
    }

    public void bindHolder(BarrageHolder holder, int position) {
        Gift barrage = items.get(position);
        // Placeholder rows (negative id) are set INVISIBLE, which keeps their height while showing
        // nothing.
        if (barrage.id < 0) {
            holder.root.setVisibility(View.INVISIBLE);
        } else {
            holder.root.setVisibility(View.VISIBLE);
            // The suffix is appended before the null check; the result is used only when headUrl
            // is not null, and it is the value the tag stores.
            String headUrl = barrage.headUrl + "?imageView2/0/w/200";
            // Skips the load when this view's tag already holds the same suffixed URL.
            if (barrage.headUrl != null && !headUrl.equals(holder.head.getTag(R.id.tag_url))) {
                holder.head.setTag(R.id.tag_url, headUrl);
                ImageLoader.getInstance().displayImage(headUrl, holder.head, ImageOptions.AVATAR);
            } else if (barrage.headUrl == null) {
                // a recycled row drops the avatar it showed before, and any load still running for it
                holder.head.setTag(R.id.tag_url, null);
                ImageLoader.getInstance().displayImage(null, holder.head, ImageOptions.AVATAR);
            }
            holder.userName.setText(barrage.userName);
            holder.giftName.setText(barrage.name);

            // The gift icon follows the same tag pattern as the avatar; a null thumbUrl clears
            // both the icon and its tag.
            if (barrage.thumbUrl != null && holder.giftIcon.getTag(R.id.tag_url) != barrage.thumbUrl) {
                holder.giftIcon.setTag(R.id.tag_url, barrage.thumbUrl);
                ImageLoader.getInstance().displayImage(barrage.thumbUrl, holder.giftIcon, ImageOptions.THUMBNAIL);
            } else if (barrage.thumbUrl == null) {
                holder.giftIcon.setTag(R.id.tag_url, null);
                ImageLoader.getInstance().displayImage(null, holder.giftIcon, ImageOptions.THUMBNAIL);
            }
            // A count of 1 or less hides the number. Above 99 it shows 9 and 9. From 10 to 99 it
            // splits into digits, e.g. 47 gives 4 and 7. From 2 to 9 it hides the tens image and
            // shows one digit.
            if (barrage.count > 1) {
                holder.numLayout.setVisibility(View.VISIBLE);
                if (barrage.count > 99) {
                    holder.numTens.setVisibility(View.VISIBLE);
                    holder.numTens.setImageResource(R.mipmap.iv_barrage_9);
                    holder.numUnits.setImageResource(R.mipmap.iv_barrage_9);
                } else if (barrage.count > 9) {
                    int ten = barrage.count / 10;
                    int unit = barrage.count % 10;
                    holder.numTens.setVisibility(View.VISIBLE);
                    holder.numTens.setImageResource(getDigitRes(ten));
                    holder.numUnits.setImageResource(getDigitRes(unit));
                } else {
                    holder.numTens.setVisibility(View.GONE);
                    holder.numUnits.setImageResource(getDigitRes(barrage.count));
                }
            } else {
                holder.numLayout.setVisibility(View.GONE);
            }
            holder.root.setOnClickListener(new BarrageClickListener(barrage));
        }
    }

    /**
     * Maps a single digit from 0 to 9 to its image; any other value falls through to the 0 image.
     */
    private int getDigitRes(int num) {
        int res = R.mipmap.iv_barrage_0;
        switch (num) {
            case 0:
                res = R.mipmap.iv_barrage_0;
                break;
            case 1:
                res = R.mipmap.iv_barrage_1;
                break;
            case 2:
                res = R.mipmap.iv_barrage_2;
                break;
            case 3:
                res = R.mipmap.iv_barrage_3;
                break;
            case 4:
                res = R.mipmap.iv_barrage_4;
                break;
            case 5:
                res = R.mipmap.iv_barrage_5;
                break;
            case 6:
                res = R.mipmap.iv_barrage_6;
                break;
            case 7:
                res = R.mipmap.iv_barrage_7;
                break;
            case 8:
                res = R.mipmap.iv_barrage_8;
                break;
            case 9:
                res = R.mipmap.iv_barrage_9;
                break;
        }
        return res;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    private class BarrageClickListener implements View.OnClickListener {

        Gift barrage;

        BarrageClickListener(Gift barrage) {
            this.barrage = barrage;
        }

        @Override
        public void onClick(View view) {
            // A null listener makes taps do nothing.
            if (listener != null) {
                listener.onBarrageClick(barrage);
            }
        }
    }

    class BarrageHolder extends RecyclerView.ViewHolder {

        private ImageView head;
        public TextView userName;
        public TextView giftName;
        private ImageView giftIcon;
        private ImageView numTens;
        private ImageView numUnits;
        public LinearLayout numLayout;
        public LinearLayout root;


        public BarrageHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.layout_root);
            head = (ImageView) itemView.findViewById(R.id.iv_head);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            giftName = (TextView) itemView.findViewById(R.id.tv_gift_name);
            giftIcon = (ImageView) itemView.findViewById(R.id.iv_gift);
            numTens = (ImageView) itemView.findViewById(R.id.iv_num_ten);
            numUnits = (ImageView) itemView.findViewById(R.id.iv_num_bit);
            numLayout = (LinearLayout) itemView.findViewById(R.id.layout_num);
        }
    }

    public interface OnBarrageClickListener {
        void onBarrageClick(Gift barrage);
    }
}
