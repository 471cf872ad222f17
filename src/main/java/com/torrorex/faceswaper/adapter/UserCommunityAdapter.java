/*
 * Shows community posts as square RecyclerView cells, each with a photo loaded by URL through
 * ImageLoader and a badge for hot posts. The constructor sizes the cells from the screen width.
 * onBindViewHolder applies those sizes and attaches click and long-click listeners that capture
 * the position and the post. Both listeners forward to the OnUserItemListener given to the
 * constructor and call it without a null check, so one must be supplied.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.arcsoft.photo.faceswap.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.util.ScreenUtil;

import java.util.List;

public class UserCommunityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<CommunityPost> postList = null;
    private OnUserItemListener listener;
    /**
     * Cell side in pixels: half the screen width.
     */
    private int thumbSize;
    /**
     * Photo side in pixels: the cell side less 2dp on each side.
     */
    private int imageSize;

    public List<CommunityPost> getPostList() {
        return postList;
    }

    public interface OnUserItemListener {
        void onPostClick(int pos, View view, CommunityPost post);
        void onPostLongClick(int pos, CommunityPost post);
    }

    public UserCommunityAdapter(Context context, List<CommunityPost> postList, OnUserItemListener listener) {
        this.postList = postList;
        this.context = context;
        this.listener = listener;
        this.thumbSize = ScreenUtil.getScreenWidth(this.context) / 2;
        // For example, a 1080px screen at density 3 gives a thumbSize of 540 and an imageSize of
        // 540 - 6*2 = 528.
        this.imageSize = thumbSize - ScreenUtil.dp2px(this.context, 2.0f) * 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, because RecyclerView adds the view
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_community, parent, false);
        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserViewHolder userHolder = (UserViewHolder) holder;
        CommunityPost post = postList.get(position);
        // New layout params are made on each bind, so the cell is square whatever size the
        // recycled view held before.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(this.thumbSize, this.thumbSize);
        userHolder.rootLayout.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(this.imageSize, this.imageSize);
        userHolder.photoView.setLayoutParams(imgLayoutParams);
        userHolder.hotBadge.setVisibility(post.hot ? View.VISIBLE : View.GONE);
        // The cell width is appended as a query suffix, e.g. ?imageView2/0/w/540 for a 540px cell.
        String imgUrl = post.thumbUrl + "?imageView2/0/w/" + this.thumbSize;
        if (userHolder.photoView.getTag(R.id.tag_url) != imgUrl) {
            userHolder.photoView.setTag(R.id.tag_url, imgUrl);
            ImageLoader.getInstance().displayImage(imgUrl, userHolder.photoView, ImageOptions.GRID);
        }
        // Listeners are rebuilt on each bind so a recycled view reports its current position and
        // post.
        userHolder.rootLayout.setOnClickListener(new UserClickListener(listener, position, userHolder.photoView, post));
        userHolder.rootLayout.setOnLongClickListener(new UserLongClickListener(listener, position, post));
    }

    @Override
    public int getItemCount() {
        // postList must not be null. A null list throws here.
        return postList.size();
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public ImageView photoView;
        public ImageView hotBadge;

        public UserViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
            // The photo id is read from the Facebook SDK's R class, not the app's.
            photoView = (ImageView) itemView.findViewById(com.facebook.R.id.image);
            hotBadge = (ImageView) itemView.findViewById(R.id.iv_hot);
        }
    }

    /**
     * Passes the photo view, not the clicked root, to onPostClick.
     */
    private class UserClickListener implements View.OnClickListener {
        OnUserItemListener listener;
        int position;
        CommunityPost post;

        UserClickListener(OnUserItemListener listener, int pos, View imgView, CommunityPost post) {
            this.listener = listener;
            this.position = pos;
            this.post = post;
            this.photo = imgView;
        }
        View photo;
        @Override
        public void onClick(View v) {
            this.listener.onPostClick(this.position, this.photo, this.post);
        }
    }

    private class UserLongClickListener implements View.OnLongClickListener {
        OnUserItemListener listener;
        int position;
        CommunityPost post;
        UserLongClickListener(OnUserItemListener listener, int pos, CommunityPost post) {
            this.listener = listener;
            this.position = pos;
            this.post = post;
        }

        @Override
        public boolean onLongClick(View v) {
            this.listener.onPostLongClick(this.position, post);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
