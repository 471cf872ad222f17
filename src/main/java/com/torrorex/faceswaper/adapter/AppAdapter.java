/*
 * Shows a list of AppInfo entries as RecyclerView rows. Each row has a name, an icon loaded
 * through ImageLoader, a count and a download button whose look depends on whether the app is
 * installed. Every row gets the same fixed height: 72dp is converted to pixels in the constructor
 * and wrapped in one LayoutParams object, which is created on the first bind and reused for all
 * rows. Taps on the download button pass that row's AppInfo to the OnAppClickListener given at
 * construction.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.model.AppInfo;
import com.torrorex.faceswaper.util.ScreenUtil;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<AppInfo> apps;
    private OnAppClickListener listener;
    /**
     * One instance is shared by every row root; bindHolder builds it lazily from itemHeight.
     */
    private AbsListView.LayoutParams layoutParams;
    /**
     * Row height in pixels, from 72dp through ScreenUtil.dp2px, computed once per adapter.
     */
    private int itemHeight;

    public AppAdapter(Context context, List<AppInfo> apps, AppAdapter.OnAppClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
        itemHeight = ScreenUtil.dp2px(context, 72.0F);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AppHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AppHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row has no parent-derived layout params; bindHolder
        // assigns the shared ones on every bind.
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_app, null);
        return new AppAdapter.AppHolder(convertView);
    }

    public void bindHolder(AppAdapter.AppHolder holder, int position) {
        AppInfo app = apps.get(position);
        holder.nameText.setText(app.name);
        if (layoutParams == null) {
            layoutParams =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        }
        String iconUrl = app.iconUrl;
        // Skips reloading when this view already shows the same icon URL. A null URL clears the
        // previous icon.
        if (iconUrl == null || !iconUrl.equals(holder.thumb.getTag(R.id.tag_url))) {
            holder.thumb.setTag(R.id.tag_url, iconUrl);
            ImageLoader.getInstance().displayImage(iconUrl, holder.thumb, ImageOptions.AVATAR);
        }
        holder.numText.setText(String.valueOf(app.count));

        // Both branches set the background and the text, so a recycled row never keeps the other
        // state: installed rows get the downloaded image with empty text, others get the download
        // image and label.
        if (app.installed) {
            holder.downloadText.setBackgroundResource(R.mipmap.btn_explain_downloaded);
            holder.downloadText.setText("");
        } else {
            holder.downloadText.setBackgroundResource(R.mipmap.btn_explain_download);
            holder.downloadText.setText(context.getString(R.string.txt_download));
        }
        holder.rootLayout.setLayoutParams(layoutParams);
        // A new listener is set on every bind, so a tap reports the AppInfo now bound to this view
        // rather than the one it first showed.
        holder.downloadText.setOnClickListener(new AppAdapter.AppClickListener(position, app));
    }

    private class AppClickListener implements View.OnClickListener {

        int position;
        AppInfo app;

        AppClickListener(int position, AppInfo app) {
            this.position = position;
            this.app = app;
        }

        @Override
        public void onClick(View view) {
            listener.onAppClick(app);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return apps == null ? 0 : apps.size();
    }

    class AppHolder extends RecyclerView.ViewHolder {

        LinearLayout rootLayout;
        ImageView thumb;
        TextView numText;
        TextView nameText;
        TextView downloadText;

        AppHolder(View itemView) {
            super(itemView);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.layout_root);
            thumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            downloadText = (TextView) itemView.findViewById(R.id.tv_download);
        }

    }

    public interface OnAppClickListener {
        void onAppClick(AppInfo app);
    }
}
