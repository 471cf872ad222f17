/*
 * Shows a list of users as rows with an avatar, a name and a follow button, and reports taps to a
 * FollowingActionListener supplied by the host. The RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to inflateViewHolder and bindFollowItem. Binding reads the user
 * at the row's position from the users list and attaches fresh click listeners carrying that
 * position and user. The list starts empty and is replaced wholesale by setUsers, which also
 * triggers a full rebind; getUsers returns that same list object.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.view.CornerImageView;

import java.util.ArrayList;
import java.util.List;

public class FollowingAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<UserInfo> users;
    FollowingActionListener actionListener;
    /**
     * Id of the user whose own row hides the follow button; each UserInfo.id is compared against
     * it during binding.
     */
    int userId;

    public FollowingAdapter(Context context, FollowingActionListener actionListener,int userId){
        users = new ArrayList<UserInfo>();
        this.context = context;
        this.actionListener = actionListener;
        this.userId = userId;
    }

    public FollowingViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_following, viewGroup, false);
        FollowingViewHolder followingViewHolder = new FollowingViewHolder(itemView);
        return followingViewHolder;
    }

    public void bindFollowItem(FollowingViewHolder holder, final int position){
        final UserInfo userInfo = users.get(position);

        holder.nameView.setText(userInfo.name);
        // Appends a fixed query suffix to the avatar url; the suffixed string is what gets stored
        // in the tag and loaded, so the tag check below compares full suffixed urls.
        String url = userInfo.headUrl + "?imageView2/0/w/200";

        // Rows with no avatar url clear the image view and its tag, so a recycled row drops the
        // previous user's avatar.
        if(userInfo.headUrl != null){
            // Skips the load when this recycled row already shows the same url, so scrolling
            // doesn't fetch it again; equals compares content, so a different String object with
            // the same text still counts as a match.
            if(!url.equals(holder.avatarView.getTag(R.id.tag_url))){
                holder.avatarView.setTag(R.id.tag_url,url);
                ImageLoader.getInstance().displayImage(url, holder.avatarView, ImageOptions.AVATAR);
            }
        }else{
            holder.avatarView.setTag(R.id.tag_url,null);
            ImageLoader.getInstance().displayImage(null, holder.avatarView, ImageOptions.AVATAR);
        }

        if(userInfo.id == userId){
            holder.followButton.setVisibility(View.GONE);
        }else{
            holder.followButton.setVisibility(View.VISIBLE);
        }
        // The icon reflects the following flag as it stood at bind time; a later change to that
        // flag shows only after the row is rebound.
        holder.followButton.setImageResource(userInfo.following ? R.mipmap.btn_list_followed : R.mipmap.btn_list_follow);

        // New listeners are created on each bind so they carry this row's current position and
        // user rather than those of the user the view showed before it was recycled.
        holder.followButton.setOnClickListener(new FollowButtonClickListener(actionListener, position, userInfo));

        holder.rootLayout.setOnClickListener(new ItemClickListener(actionListener, position,userInfo));
    }

    public void setUsers(List<UserInfo> users) {
        // Keeps the caller's list itself, not a copy, so later edits to it by the caller show up
        // after the next notify call.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates FollowingViewHolder instances.
        bindFollowItem((FollowingViewHolder) viewHolder,position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public List<UserInfo> getUsers() {
        // Returns the live backing list; a caller that changes it has to notify the adapter for
        // the rows to follow.
        return users;
    }

    class FollowingViewHolder extends RecyclerView.ViewHolder {
        public CornerImageView avatarView;
        public TextView nameView;
        public ImageView followButton;
        public RelativeLayout rootLayout;

        public FollowingViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
            avatarView = (CornerImageView)itemView.findViewById(R.id.iv_head);
            nameView = (TextView)itemView.findViewById(R.id.tv_following_name);
            followButton = (ImageView)itemView.findViewById(R.id.iv_follow);
        }
    }

    class ItemClickListener implements View.OnClickListener {
        int position;
        UserInfo user;
        FollowingActionListener actionListener;

        public ItemClickListener(FollowingActionListener actionListener, int position,UserInfo user) {
            this.position = position;
            this.user = user;
            this.actionListener = actionListener;
        }

        @Override
        public void onClick(View v) {
            actionListener.onItemClick(position,user);
        }
    }

    class FollowButtonClickListener implements View.OnClickListener {
        int position;
        UserInfo user;
        FollowingActionListener actionListener;

        public FollowButtonClickListener(FollowingActionListener actionListener, int position,UserInfo user) {
            this.actionListener = actionListener;
            this.position = position;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            actionListener.onFollowClick(position,user);
        }
    }

    public interface FollowingActionListener {

        void onFollowClick(int position,UserInfo user);

        void onItemClick(int position,UserInfo user);
    }
}
