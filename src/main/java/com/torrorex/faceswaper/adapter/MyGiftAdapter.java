/*
 * Displays a list of gifts as square grid cells with a thumbnail, a name and a count, sized so
 * that spanCount cells fill the screen width, and passes the tapped gift to a GiftSelectListener.
 * The create and bind callbacks delegate to inflateViewHolder and bindGiftItem. bindGiftItem reads
 * the gift at the position from the constructor's list.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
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
import com.torrorex.faceswaper.util.ScreenUtil;

import java.util.List;

public class MyGiftAdapter extends RecyclerView.Adapter{

    /**
     * Cells per row; itemSize is the screen width divided by it, e.g. 1080 px / 3 = 360 px, used
     * for both width and height.
     */
    public static final int spanCount = 3;

    private Context context;
    private List<Gift> gifts;
    private GiftSelectListener listener;

    private int itemSize;
    private android.widget.AbsListView.LayoutParams itemLayoutParams;

    public MyGiftAdapter (Context context, List<Gift> gifts, GiftSelectListener listener){
        this.context = context;
        this.gifts = gifts;
        this.listener = listener;
        itemSize = ScreenUtil.getScreenWidth(context) / spanCount;
    }

    public MyGiftViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_gift, viewGroup, false);
        MyGiftViewHolder giftViewHolder = new MyGiftViewHolder(itemView);
        return giftViewHolder;
    }

    /**
     * position has to be within the gifts list; the shared size is applied before the text and the
     * thumbnail.
     */
    public void bindGiftItem(MyGiftViewHolder holder, int position) {
        Gift gift = gifts.get(position);

        // Built once on the first bind and shared by every cell, as all cells are the same square
        // size.
        if (itemLayoutParams == null) {
            itemLayoutParams = new android.widget.AbsListView.LayoutParams(itemSize, itemSize);
        }

        holder.rootLayout.setLayoutParams(itemLayoutParams);

        holder.nameView.setText(gift.name);
        holder.countView.setText(String.valueOf(gift.count));

        if (gift.thumbUrl != null) {
            // The tag is compared by reference, so an equal url in a different String object
            // fetches again. A null thumbUrl clears the image view and tag.
            if (holder.thumbView.getTag(R.id.tag_url) != gift.thumbUrl) {
                holder.thumbView.setTag(R.id.tag_url, gift.thumbUrl);
                ImageLoader.getInstance().displayImage(gift.thumbUrl, holder.thumbView, ImageOptions.THUMBNAIL);
            }
        } else {
            holder.thumbView.setTag(R.id.tag_url, null);
            ImageLoader.getInstance().displayImage(null, holder.thumbView, ImageOptions.THUMBNAIL);
        }
        // A new listener on each bind ties the tap to the gift now shown in this recycled cell.
        holder.rootLayout.setOnClickListener(new GiftClickListener(gift));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return inflateViewHolder(viewGroup,position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindGiftItem((MyGiftViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return gifts == null ? 0 : gifts.size();
    }

    class MyGiftViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout rootLayout;
        public TextView nameView;
        private ImageView thumbView;
        public TextView countView;

        public MyGiftViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.layout_root);
            thumbView = (ImageView) itemView.findViewById(R.id.tv_thumb);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            countView = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }

    private class GiftClickListener implements View.OnClickListener {
        Gift gift;

        GiftClickListener(Gift gift) {
            this.gift = gift;
        }

        @Override
        public void onClick(View v) {
            // With no listener, taps are ignored.
            if (listener != null) {
                listener.onGiftClick(gift);
            }
        }
    }

    public interface GiftSelectListener{
        public void onGiftClick(Gift gift);
    }
}
