/*
 * Shows a list of music rows in a RecyclerView, each with a name, a state icon chosen from its
 * download and play state, and a select mark. onCreateViewHolder and onBindViewHolder hand off to
 * createHolder and bindItem, which fill a MusicViewHolder and attach a new MusicClickListener to
 * the row root. When a row is clicked, the listener reads the item's state, updates the shared
 * selectedPosition, and reports a download, choose or toggle to the OnMusicActionListener given to
 * the constructor, if there is one.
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

import com.arcsoft.photo.faceswap.R;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.util.ScreenUtil;

import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Held as given, not copied; getItemCount treats null as an empty list.
     */
    private List<MusicItem> musicList = null;
    private OnMusicActionListener actionListener = null;
    /**
     * Row whose select icon is shown; -1 means none. Only the click listener changes it, and the
     * adapter does not notify itself, so the mark moves only when rows are rebound.
     */
    private int selectedPosition = -1;
    private int itemWidth;
    private int itemHeight;
    private AbsListView.LayoutParams itemLayoutParams;

    public static interface OnMusicActionListener {
        public void onMusicDownload(int pos, MusicItem music);
        public void onMusicChosen(int pos, MusicItem music);
        public void onMusicToggle(int pos, MusicItem music);
    }

    public MusicListAdapter(Context context, List<MusicItem> musics, OnMusicActionListener actionListener) {
        this.context = context;
        this.musicList = musics;
        this.actionListener = actionListener;
        // Rows span the full screen width and are 72dp tall, converted to pixels once here.
        this.itemWidth = ScreenUtil.getScreenWidth(context);
        this.itemHeight = ScreenUtil.dp2px(context, 72.0f);
    }

    public MusicViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the item layout's own root size is not applied; bindItem
        // sets the row size instead.
        View layout = inflater.inflate(R.layout.item_music, null);
        return new MusicViewHolder(layout);
    }

    public void bindItem(MusicViewHolder holder, final int pos) {
        MusicItem music = musicList.get(pos);
        holder.nameText.setText(music.name);

        // Built on the first bind; the same instance is then given to every row.
        if (itemLayoutParams == null) {
            itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
        }

        // Set state image
        if (pos == 0) {
            // Row 0 gets the none icon first; the download-state branch below runs after it and
            // sets the icon again when downloadState is 0, 1 or 2.
            holder.stateIcon.setImageResource(R.mipmap.music_none);
            holder.nameText.setTextColor(0xff575863);
        }
        // Download state: 0 not downloaded, 1 downloading, 2 downloaded
        if (music.downloadState == 2) {
            // Only a downloaded item shows a play state: playState 1 gets the play icon with the
            // highlight colour, while 0 and 2 get the pause icon with the normal colour.
            if (music.playState == 0) {
                holder.stateIcon.setImageResource(R.mipmap.music_pause);
                holder.nameText.setTextColor(0xff575863);
            } else if (music.playState == 1) {
                holder.stateIcon.setImageResource(R.mipmap.music_play);
                holder.nameText.setTextColor(0xffff475d);
            } else if (music.playState == 2) {
                holder.stateIcon.setImageResource(R.mipmap.music_pause);
                holder.nameText.setTextColor(0xff575863);
            }
        } else if (music.downloadState == 0) {
            holder.stateIcon.setImageResource(R.mipmap.btn_music_download);
            holder.nameText.setTextColor(0xff575863);
        } else if (music.downloadState == 1) {
            holder.stateIcon.setImageResource(R.mipmap.btn_music_downloading);
            holder.nameText.setTextColor(0xff575863);
        }

        if (this.selectedPosition == pos) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        holder.rootLayout.setLayoutParams(itemLayoutParams);
        // A new listener per bind captures this position and item, so a recycled view reports the
        // item it now shows.
        holder.rootLayout.setOnClickListener(new MusicClickListener(pos, music));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MusicViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return this.musicList == null ? 0 : this.musicList.size();
    }

    private class MusicClickListener implements View.OnClickListener {
        int position;
        MusicItem music;

        MusicClickListener(int pos, MusicItem music) {
            this.position = pos;
            this.music = music;
        }

        @Override
        public void onClick(View v) {
            // A click on a downloaded item selects it. With playState 1 it toggles; otherwise it
            // is chosen, and a second click on row 0 while row 0 is already selected toggles first
            // and then also chooses. An item not yet downloaded asks for a download, and an item
            // being downloaded (state 1) ignores the click.
            if (this.music.downloadState == 2) {
                if (this.music.playState == 1) {
                    selectedPosition = position;
                    if (actionListener != null) {
                        actionListener.onMusicToggle(position, music);
                    }
                } else {
                    if (selectedPosition == 0 && position == 0) {
                        selectedPosition = 0;
                        if (actionListener != null) {
                            actionListener.onMusicToggle(position, music);
                        }
                    }
                    selectedPosition = position;
                    if (actionListener != null) {
                        actionListener.onMusicChosen(position, music);
                    }
                }
            } else if (this.music.downloadState == 0) {
                if (actionListener != null) {
                    actionListener.onMusicDownload(position, music);
                }
            }
        }
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        TextView nameText;
        ImageView stateIcon;
        ImageView selectIcon;

        MusicViewHolder(View layout) {
            super(layout);
            rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
            stateIcon = (ImageView) layout.findViewById(R.id.iv_state);
            selectIcon = (ImageView) layout.findViewById(R.id.iv_select);
            nameText = (TextView) layout.findViewById(R.id.tv_name);
        }
    }
}
