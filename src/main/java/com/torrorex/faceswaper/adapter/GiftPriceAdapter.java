/*
 * Lays out gifts as fixed-size cells showing a thumbnail and a price, sized so that spanCount
 * cells fill the screen width, and reports the tapped gift to a GiftSelectListener. The
 * RecyclerView's create and bind callbacks delegate to inflateViewHolder and bindGiftItem.
 * bindGiftItem reads the gift at the position from the list passed to the constructor.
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

public class GiftPriceAdapter extends RecyclerView.Adapter {

    /**
     * Cells per row, used to derive itemWidth; for example a 1080 px wide screen gives 1080 / 4 =
     * 270 px per cell, with integer division dropping any remainder.
     */
    public static final int spanCount = 4;

    private Context context;
    private List<Gift> gifts;

    private int itemWidth;
    private int itemHeight;
    private android.widget.AbsListView.LayoutParams itemLayoutParams;
    private GiftSelectListener selectListener;

    public GiftPriceAdapter(Context context, List<Gift> gifts,GiftSelectListener selectListener) {
        this.context = context;
        this.gifts = gifts;
        this.selectListener = selectListener;

        itemWidth = ScreenUtil.getScreenWidth(context) / spanCount;
        // Fixed cell height of 64 dp, converted to pixels for this device.
        itemHeight = ScreenUtil.dp2px(context, 64.0F);
    }

    public GiftPriceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_price, parent, false);
        GiftPriceViewHolder holder = new GiftPriceViewHolder(view);
        return holder;
    }

    public void bindGiftItem(GiftPriceViewHolder viewHolder, int position) {
        Gift gift = gifts.get(position);

        viewHolder.priceView.setText(String.valueOf(gift.price));

        // A null thumbUrl leaves the image view and its tag as they were. Otherwise the tag check
        // is by reference, so only the identical String object skips a reload.
        if (gift.thumbUrl != null) {
            if (viewHolder.thumbView.getTag(R.id.tag_url) != gift.thumbUrl) {
                viewHolder.thumbView.setTag(R.id.tag_url, gift.thumbUrl);
                ImageLoader.getInstance().displayImage(gift.thumbUrl, viewHolder.thumbView, ImageOptions.THUMBNAIL);
            }
        }
        // One LayoutParams object is built lazily on the first bind and shared by every cell,
        // since all cells have the same size.
        if (itemLayoutParams == null) {
            itemLayoutParams = new android.widget.AbsListView.LayoutParams(itemWidth, itemHeight);
        }
        viewHolder.rootLayout.setLayoutParams(itemLayoutParams);
        viewHolder.rootLayout.setOnClickListener(new GiftClickListener(gift));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGiftItem((GiftPriceViewHolder) holder,position);
    }

    @Override
    public int getItemCount() {
        // Treats a null gift list as empty.
        return gifts == null ? 0 : gifts.size();
    }

    class GiftPriceViewHolder extends RecyclerView.ViewHolder {

        public TextView priceView;

        private ImageView thumbView;
        private LinearLayout rootLayout;

        public GiftPriceViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.layout_root);
            thumbView = (ImageView) itemView.findViewById(R.id.tv_thumb);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
        }
    }

    private class GiftClickListener implements View.OnClickListener{
        Gift gift;
        GiftClickListener(Gift gift){
            this.gift = gift;
        }
        @Override
        public void onClick(View view) {
            // With a null listener, taps do nothing.
            if(selectListener != null){
                selectListener.onGiftSelected(gift);
            }
        }
    }

    public interface GiftSelectListener{
        public void onGiftSelected(Gift gift);
    }
}
