/*
 * Shows music tracks with a recommended track moved to the top and the selected track highlighted
 * and animated, and turns taps into play, stop or download requests on a MusicActionListener.
 * highlightTrack rebuilds displayedTracks from allTracks, sets each track's playState and
 * selectedPosition, then rebinds everything. bindMusicItem reads only displayedTracks, so rows
 * follow the order and state set by the last highlightTrack call. The constructor seeds
 * displayedTracks with the given tracks in their original order.
 */
package com.torrorex.faceswaper.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.AppConfig;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicEditAdapter extends RecyclerView.Adapter{

    private Context context;

    private List<MusicItem> allTracks;
    /**
     * A separate list from allTracks holding the same MusicItem objects, so a playState written
     * through one list is seen through the other.
     */
    private List<MusicItem> displayedTracks;

    /**
     * Index into displayedTracks of the highlighted row; -1 means none, since it matches no
     * position.
     */
    private int selectedPosition = -1;

    private int itemWidth;
    private int itemHeight;

    private android.widget.AbsListView.LayoutParams itemLayoutParams;

    private MusicActionListener listener;

    public MusicEditAdapter(Context context,List<MusicItem> tracks,MusicActionListener listener){
        this.context = context;
        this.allTracks = tracks;
        this.displayedTracks = new ArrayList<MusicItem>();
        displayedTracks.addAll(tracks);
        this.listener = listener;

        // Rows span the full screen width and are 72 dp tall.
        itemWidth = ScreenUtil.getScreenWidth(context);
        itemHeight = ScreenUtil.dp2px(context,72.0F);
    }

    /**
     * Rebuilds the order from allTracks on every call, so earlier moves don't accumulate.
     * recommendedIndex must be a valid index into AppConfig.musicFiles, and selectedTrack
     * must be non-null.
     */
    public void highlightTrack(int recommendedIndex,String selectedTrack){
        displayedTracks.clear();
        displayedTracks.addAll(allTracks);
        // move the recommended track to the top of the list
        for (int i = 0; i < displayedTracks.size(); i++) {
            // Matching uses only the file name taken from the track's path. Only the first match
            // moves, and the loop stops right after the move so no index shifts mid-scan.
            File file = new File(displayedTracks.get(i).path);
            String fileName = file.getName();
            if(AppConfig.musicFiles[recommendedIndex].equals(fileName)){
                MusicItem musicItem = displayedTracks.remove(i);
                displayedTracks.add(0, musicItem);
                break;
            }
        }
        // Every matching track gets playState 1, and the last match sets selectedPosition; if
        // nothing matches, selectedPosition keeps its previous value. Example: allTracks a.mp3,
        // b.mp3, c.mp3 with c.mp3 recommended and b.mp3 selected gives c, a, b and
        // selectedPosition 2.
        for (int i = 0; i < displayedTracks.size(); i++) {
            String trackName = new File(displayedTracks.get(i).path).getName();
            if(selectedTrack.equals(trackName)){
                selectedPosition = i;
                displayedTracks.get(i).playState = 1;
            }else {
                displayedTracks.get(i).playState = 0;
            }
        }
        notifyDataSetChanged();
    }

    public MusicViewHolder inflateViewHolder(ViewGroup group, int viewType) {
        // Inflated without a parent, so layout params declared on the XML root are not applied;
        // bindMusicItem sets sized params on the layout_root view instead.
        View view = LayoutInflater.from(context).inflate(R.layout.item_music_edit,null);
        MusicViewHolder holder = new MusicViewHolder(view);
        return holder;
    }

    public void bindMusicItem(MusicViewHolder holder, int position) {
        MusicItem musicItem = displayedTracks.get(position);
        // Splits the track name on " - ": "X - Y" shows X as the title and Y as the name, a name
        // with no separator becomes the title with an empty name, and "X - Y - Z" drops Z.
        String[] names = musicItem.name.split(" - ");
        holder.titleView.setText(names[0]);
        if (names.length > 1) {
            holder.nameView.setText(names[1]);
        } else {
            holder.nameView.setText("");
        }

        // The badge goes on whichever row is at position 0, which after highlightTrack is the
        // recommended track when one matched.
        holder.recommendView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        if (itemLayoutParams == null) {
            itemLayoutParams = new android.widget.AbsListView.LayoutParams(itemWidth, itemHeight);
        }

        // download state: 2 downloaded, 0 not downloaded, 1 downloading
        if (musicItem.downloadState == 2) {
            // Play states 0 and 2 both show the static icon; only state 1 shows the animated
            // drawable and starts it.
            if (musicItem.playState == 0) {
                holder.stateView.setImageResource(R.mipmap.music_pause);
            } else if (musicItem.playState == 1) {
                holder.stateView.setImageResource(R.drawable.anim_music_play);
                Drawable drawable = holder.stateView.getDrawable();
                // getDrawable returns what setImageResource just loaded; the instanceof check on
                // its own already excludes null.
                if (drawable != null && drawable instanceof AnimationDrawable) {
                    AnimationDrawable avd = (AnimationDrawable) holder.stateView.getDrawable();
                    avd.start();
                }
            } else if ((musicItem.playState == 2)) {
                holder.stateView.setImageResource(R.mipmap.music_pause);
            }
        } else if (musicItem.downloadState == 0) {
            holder.stateView.setImageResource(R.mipmap.btn_music_download);
        } else if (musicItem.downloadState == 1) {
            holder.stateView.setImageResource(R.mipmap.btn_music_downloading);
        }

        // Every bind sets the background, so a recycled row drops a highlight left over from its
        // previous position.
        holder.rootLayout.setBackgroundColor(selectedPosition == position ? 0x80FF475D : 0x00000000);
        holder.rootLayout.setLayoutParams(itemLayoutParams);
        holder.rootLayout.setOnClickListener(new MusicItemClickListener(position, musicItem));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindMusicItem((MusicViewHolder) viewHolder,position);
    }

    @Override
    public int getItemCount() {
        return displayedTracks == null ? 0 : displayedTracks.size();
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView nameView;
        ImageView recommendView;
        ImageView stateView;
        RelativeLayout rootLayout;

        MusicViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
            stateView = (ImageView) itemView.findViewById(R.id.iv_state);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            recommendView = (ImageView) itemView.findViewById(R.id.iv_recommend);
        }
    }

    private class MusicItemClickListener implements View.OnClickListener {
        MusicItem track;
        int position;

        MusicItemClickListener(int position, MusicItem track) {
            this.position = position;
            this.track = track;
        }

        @Override
        public void onClick(View view) {
            // selectedPosition changes here without any notify call, so the highlight moves only
            // when the rows are next rebound.
            if (track.downloadState == 2) {
                if (track.playState == 1) {
                    selectedPosition = position;
                    if (listener != null) {
                        listener.onMusicStop(position, track);
                    }
                } else {
                    selectedPosition = position;
                    if (listener != null) {
                        listener.onMusicPlay(position, track);
                    }
                }
            } else if (track.downloadState == 0) {
                // Only a track that is not downloaded requests a download; a track in state 1 or
                // any other state ignores the tap.
                if(listener != null){
                    listener.onMusicDownload(position,track);
                }
            }
        }
    }

    public interface MusicActionListener{

        void onMusicStop(int position,MusicItem track);

        void onMusicPlay(int position,MusicItem track);

        void onMusicDownload(int position,MusicItem track);
    }
}
