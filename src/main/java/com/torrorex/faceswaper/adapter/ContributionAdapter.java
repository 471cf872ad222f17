/*
 * Shows a ranking of UserInfo entries, each row with a rank marker, an avatar, a name and a
 * contribution number. Row taps report the row's user to OnContributionClickListener. All rows
 * share one fixed-height LayoutParams, 72dp in pixels, built on the first bind. The rank marker
 * comes from the row position: the first two rows get images and later rows get a number.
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
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.util.ScreenUtil;

import java.util.List;

public class ContributionAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<UserInfo> items;
    private OnContributionClickListener listener;
    /**
     * Created on the first bind and assigned to every row root.
     */
    private AbsListView.LayoutParams layoutParams;

    /**
     * 72dp converted to pixels once in the constructor.
     */
    private int itemHeight;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ContributionHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ContributionAdapter(Context context, List<UserInfo> items, OnContributionClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        itemHeight = ScreenUtil.dp2px(context, 72.0F);
    }

    public ContributionHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching; bindHolder then replaces the row's params
        // with the shared ones.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contribution, parent, false);
        return new ContributionHolder(root);
    }

    public void bindHolder(ContributionHolder holder, int position) {
        UserInfo item = items.get(position);

        if (layoutParams == null) {
            layoutParams =
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        }
        holder.rootLayout.setLayoutParams(layoutParams);

        holder.nameText.setText(item.name);
        holder.numText.setText(String.valueOf(item.contribution));
        // The avatar loads when the tag holds a different URL reference. A null headUrl clears
        // both the image and the tag, so a recycled row drops its old avatar.
        if (item.headUrl != null && holder.thumb.getTag(R.id.tag_url) != item.headUrl) {
            holder.thumb.setTag(R.id.tag_url, item.headUrl);
            ImageLoader.getInstance().displayImage(item.headUrl, holder.thumb, ImageOptions.AVATAR);
        } else if (item.headUrl == null) {
            holder.thumb.setTag(R.id.tag_url, null);
            ImageLoader.getInstance().displayImage(null, holder.thumb, ImageOptions.AVATAR);
        }


        // Each branch sets the visibility of both levelIcon and levelText, so a recycled row shows
        // only one marker. Position 0 shows iv_contribution_2 and position 1 shows
        // iv_contribution_3. Later rows show position + 2 as text, e.g. position 2 shows 4 and
        // position 5 shows 7.
        if (position ==0) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelText.setVisibility(View.GONE);
            holder.levelIcon.setImageResource(R.mipmap.iv_contribution_2);
        }
        else if (position ==1) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelText.setVisibility(View.GONE);
            holder.levelIcon.setImageResource(R.mipmap.iv_contribution_3);
        }
        else {
            holder.levelIcon.setVisibility(View.GONE);
            holder.levelText.setVisibility(View.VISIBLE);
            holder.levelText.setText(String.valueOf(position+2));
        }
        // A new listener is set per bind, so a tap reports the user now shown in this row.
        holder.rootLayout.setOnClickListener(new ContributionClickListener(item));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    private class ContributionClickListener implements View.OnClickListener {

        UserInfo contribution;

        ContributionClickListener(UserInfo contribution) {
            this.contribution = contribution;
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored while the listener is null.
            if (listener != null) {
                listener.onContributionClick(contribution);
            }
        }
    }

    /**
     * Views of one row, looked up once when the holder is made.
     */
    class ContributionHolder extends RecyclerView.ViewHolder {

        private LinearLayout rootLayout;
        private ImageView thumb;
        private ImageView levelIcon;
        public TextView levelText;
        public TextView nameText;
        public TextView numText;


        public ContributionHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.layout_root);
            thumb = (ImageView) itemView.findViewById(R.id.tv_thumb);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_level);
            levelText = (TextView) itemView.findViewById(R.id.tv_level);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }

    public interface OnContributionClickListener {
        void onContributionClick(UserInfo contribution);
    }
}
