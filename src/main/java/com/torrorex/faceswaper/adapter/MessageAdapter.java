/*
 * Renders messages as rows with the sender's avatar and name, a phrase chosen by message type and
 * a formatted timestamp, and colors the text by status. onCreateViewHolder and onBindViewHolder
 * delegate to inflateViewHolder and bindMessageItem. bindMessageItem reads the message at the
 * position from the list given to the constructor. Row taps go to a MessageClickHandler with the
 * position and message captured at bind time.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.model.MessageInfo;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.view.CornerImageView;

import java.util.Date;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter{
    private Context context;
    MessageClickHandler listener;
    /**
     * Held by reference from the constructor and not null-checked; getItemCount calls size on it,
     * so it has to be non-null.
     */
    List<MessageInfo> messages;

    public MessageAdapter(Context context,List<MessageInfo> messages,MessageClickHandler listener){
        this.context = context;
        this.messages = messages;
        this.listener = listener;
    }

    public MessageViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message, viewGroup, false);
        MessageViewHolder viewHolder = new MessageViewHolder(itemView);
        return viewHolder;
    }

    public void bindMessageItem(MessageViewHolder holder, final int position){
        MessageInfo messageInfo = messages.get(position);
        String content = messageInfo.userName;
        holder.contentView.setText(content);
        // Appends a fixed query suffix to the avatar url; the tag stores the suffixed string, so
        // the equals check below compares full urls.
        String url = messageInfo.avatarUrl + "?imageView2/0/w/100";
        // Skips the load when this recycled row already shows the same url; equals compares text,
        // so equal urls held in different String objects still match.
        if (!url.equals(holder.avatarView.getTag(R.id.tag_url))) {
            holder.avatarView.setTag(R.id.tag_url, url);
            ImageLoader.getInstance().displayImage(url, holder.avatarView, ImageOptions.AVATAR);
        }
        // Types 1, 2 and 0 each select their own phrase; other types set no text in this step.
        if(messageInfo.type == 1){
            holder.optionView.setText(R.string.txt_like_me);
        }else if(messageInfo.type == 2){
            holder.optionView.setText(R.string.txt_follow_me);
        }else if(messageInfo.type == 0){
            holder.optionView.setText(R.string.txt_gift_me);
        }
        // Status 2 uses one text color for both the name and the phrase; every other status uses a
        // second color.
        if(messageInfo.status == 2){
            holder.contentView.setTextColor(0xFF575863);
            holder.optionView.setTextColor(0xFF575863);
        }else{
            holder.contentView.setTextColor(0xFFFF475D);
            holder.optionView.setTextColor(0xFFFF475D);
        }
        // The Date constructor reads time as milliseconds since the epoch; the pattern gives
        // month, day and four-digit year, then a 24-hour clock time.
        String time = DateUtil.formatDate(new Date(messageInfo.time),"MM/dd/yyyy HH:mm:ss");
        holder.timeView.setText(time);

        holder.rootLayout.setOnClickListener(new MessageClickListener(listener,position,messageInfo));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessageItem((MessageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        public CornerImageView avatarView;
        public TextView contentView;
        public TextView optionView;
        public TextView timeView;

        public RelativeLayout rootLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
            avatarView = (CornerImageView)itemView.findViewById(R.id.iv_head);
            contentView = (TextView)itemView.findViewById(R.id.tv_name);
            optionView = (TextView)itemView.findViewById(R.id.tv_option);
            timeView = (TextView)itemView.findViewById(R.id.tv_time);
        }
    }

    private class MessageClickListener implements View.OnClickListener{
        MessageClickHandler handler;
        int position;
        MessageInfo message;

        public MessageClickListener(MessageClickHandler handler,int position,MessageInfo message){
            this.handler = handler;
            this.position = position;
            this.message = message;
        }
        @Override
        public void onClick(View v) {
            // handler is not null-checked, so the listener given to the constructor has to be
            // non-null for taps to work.
            handler.onMessageClick(position, message);
        }
    }

    public interface MessageClickHandler{
        void onMessageClick(int position,MessageInfo message);
    }
}
