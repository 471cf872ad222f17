/*
 * Binds a list of users to rows holding an avatar, a name and a follow button, and forwards row
 * and button taps to a FollowingListActionListener. onCreateViewHolder and onBindViewHolder
 * delegate to inflateViewHolder and bindFollowItem. Binding pulls the user at the given position
 * from the users list, which starts empty and is swapped by setUsers with a full data-set refresh.
 * Each bind attaches new listeners carrying the position and user at that moment.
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

public class FollowingListAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<UserInfo> users;
    FollowingListActionListener actionListener;
    /**
     * Id of the viewing user; rows whose UserInfo.id equals it get no follow button.
     */
    int userId;
    public FollowingListAdapter(Context context, FollowingListActionListener actionListener,int userId){
        users = new ArrayList<UserInfo>();
        this.context = context;
        this.actionListener = actionListener;
        this.userId = userId;
    }

    public FollowingListViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_following, viewGroup, false);
        FollowingListViewHolder followingViewHolder = new FollowingListViewHolder(itemView);
        return followingViewHolder;
    }

    public void bindFollowItem(FollowingListViewHolder holder, final int position){
        final UserInfo userInfo = users.get(position);

        holder.nameView.setText(userInfo.name);

        // The tag is compared by reference, so the image reloads unless the tag holds the very
        // same String object as headUrl. headUrl is loaded as given, with no query suffix. When
        // headUrl is null and the tag is already null, nothing is loaded.
        if(holder.avatarView.getTag(R.id.tag_url) != userInfo.headUrl){
            holder.avatarView.setTag(R.id.tag_url, userInfo.headUrl);
            ImageLoader.getInstance().displayImage(userInfo.headUrl, holder.avatarView, ImageOptions.AVATAR);
        }
        // Visibility is set in both branches because a recycled row may still carry the hidden
        // state from a previous user.
        if(userInfo.id == userId){
            holder.followButton.setVisibility(View.GONE);
        }else{
            holder.followButton.setVisibility(View.VISIBLE);
        }
        // Both icons are set explicitly for the same recycling reason; the icon shows the
        // following flag as of this bind.
        if(userInfo.following){
            holder.followButton.setImageResource(R.mipmap.btn_list_followed);
        }else {
            holder.followButton.setImageResource(R.mipmap.btn_list_follow);
        }

        // Listeners are rebuilt on each bind so the position and user they report match the row's
        // current content.
        holder.followButton.setOnClickListener(new FollowButtonClickListener(actionListener, position, userInfo));

        holder.rootLayout.setOnClickListener(new ItemClickListener(actionListener, position,userInfo));
    }

    public void setUsers(List<UserInfo> users) {
        // The given list is kept by reference and every row is rebound; it has to be non-null,
        // since getItemCount calls size on it.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds since onCreateViewHolder only creates FollowingListViewHolder instances.
        bindFollowItem((FollowingListViewHolder) viewHolder,position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public List<UserInfo> getUsers() {
        return users;
    }

    class FollowingListViewHolder extends RecyclerView.ViewHolder {
        public CornerImageView avatarView;
        public TextView nameView;
        public ImageView followButton;
        public RelativeLayout rootLayout;

        public FollowingListViewHolder(View itemView) {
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
        FollowingListActionListener actionListener;

        public ItemClickListener(FollowingListActionListener actionListener, int position,UserInfo user) {
            this.actionListener = actionListener;
            this.position = position;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            // Reports the position captured at bind time along with the user object.
            actionListener.onItemClick(position,user);
        }
    }

    class FollowButtonClickListener implements View.OnClickListener {
        int position;
        UserInfo user;
        FollowingListActionListener actionListener;

        public FollowButtonClickListener(FollowingListActionListener actionListener, int position,UserInfo user) {
            this.position = position;
            this.user = user;
            this.actionListener = actionListener;
        }

        @Override
        public void onClick(View v) {
            actionListener.onFollowClick(position,user);
        }
    }

    public interface FollowingListActionListener {

        void onFollowClick(int position,UserInfo user);

        void onItemClick(int position,UserInfo user);
    }
}
