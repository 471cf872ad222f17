/*
 * Supplies a grid of share targets, one icon and label per ShareItem, with cells sized to fit
 * three across the screen.
 */
package com.torrorex.faceswaper.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswaper.app.R;
import com.torrorex.faceswaper.util.ScreenUtil;

import java.util.List;

public class ShareAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater inflater;
    private List<ShareItem> items;
    private int itemWidth;
    private int itemHeight;

    /**
     * The list is kept by reference, not copied.
     */
    public ShareAdapter(Context context, List<ShareItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        // three columns across the screen width minus 32dp of padding
        itemWidth = (ScreenUtil.getScreenWidth(context) - ScreenUtil.dp2px(context, 32.0F)) / 3;
        itemHeight = ScreenUtil.dp2px(this.context, 84.0F);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getShareItem(position);
    }

    public ShareItem getShareItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New cells are inflated once and tagged with their holder; recycled cells reuse it, so
        // findViewById runs only at inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_share_more, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            // Both sides use itemWidth, so cells are square.
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ShareItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.name.setText(item.name);
        return convertView;
    }

    /**
     * Caches the icon and label views of one inflated cell.
     */
    public class ViewHolder {
        ImageView icon;
        TextView name;

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
