/*
 * Lets the user pick a background music track. It lists tracks from a local loader followed by
 * tracks from a server list, plays a track when its row is tapped, downloads online tracks, and on
 * confirm stores the chosen track's path in UserManager. The loader, the HTTP queue and the
 * downloader call back into this activity, and those callbacks post numbered messages that
 * handleMessage applies to musicList and the adapter. musicList is the list the adapter shows; it
 * is rebuilt from localMusicList plus onlineMusicList, and selectedIndex points into it. Playback
 * goes through the shared MusicPlayer, with currentPath remembering the last track started.
 */
package com.torrorex.faceswaper.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.adapter.MusicEditAdapter;
import com.torrorex.faceswaper.listener.DataListener;
import com.torrorex.faceswaper.loader.DataLoader;
import com.torrorex.faceswaper.loader.DataLoaderImpl;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.request.music.MusicListRequest;
import com.torrorex.faceswaper.request.music.MusicListResponse;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.download.Downloader;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.spoledge.aacplayer.MusicPlayer;
import com.spoledge.aacplayer.PlayerCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditMusicActivity extends BaseActivity implements View.OnClickListener,
        MusicEditAdapter.MusicActionListener, DataListener, Downloader.DownloadListener,
        HttpRequestQueue.HttpCallback, PlayerCallback {

    private ImageView backButton;
    private ImageView confirmButton;
    RecyclerView recyclerView;
    MusicEditAdapter adapter;
    DataLoader musicSource;

    private HttpRequestQueue httpManager;
    private Downloader downloader;

    /**
     * Set by startPlaying; stopPlaying stops whatever path this holds.
     */
    private String currentPath;
    /**
     * musicList is the instance handed to every adapter, so it is cleared and refilled in place.
     * The two source lists are kept so that a server reply can be appended after the local tracks.
     */
    List<MusicItem> musicList, localMusicList, onlineMusicList;
    /**
     * Stays -1 until a row is tapped for play; confirm refuses to close while it is -1.
     */
    int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_music);
        backButton = (ImageView) findViewById(R.id.iv_left);
        confirmButton = (ImageView) findViewById(R.id.iv_right);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, notifyDataSetChanged redraws play and download states without
        // animating them.
        recyclerView.setItemAnimator(null);
        musicSource = new DataLoaderImpl();

        musicList = new ArrayList<>();
        localMusicList = new ArrayList<>();
        onlineMusicList = new ArrayList<>();

        adapter = new MusicEditAdapter(context, musicList, this);
        recyclerView.setAdapter(adapter);

        if (httpManager == null) {
            httpManager = new HttpRequestQueue();
            httpManager.setCallback(this);
        }

        if (downloader == null) {
            downloader = new Downloader();
            downloader.setListener(this);
        }

        loadMusicList();
    }


    /**
     * 从本地和服务器获取音乐列表
     */
    private void loadMusicList() {
        // The loader reports to onDataLoaded, which then starts the server request, so the local
        // tracks are in place before any online tracks are added.
        musicSource.load(context, handler, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

            case R.id.iv_right:
                if (selectedIndex == -1) {
                    ToastUtils.showLong(context, R.string.txt_toast_choose_music);
                } else {
                    UserManager.getInstance().setMusicPath(musicList.get(selectedIndex).path);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopPlaying();
    }

    @Override
    public void onMusicStop(int position, MusicItem item) {
        // Stores the selected row's path and closes, the same as confirm.
        UserManager.getInstance().setMusicPath(musicList.get(selectedIndex).path);
        finish();
    }

    @Override
    public void onMusicPlay(int position, MusicItem musicItem) {
        // The tapped row becomes the selection even when the tap stops playback.
        selectedIndex = position;

        // Rows are matched by id. The tapped row moves 0 to 1 (start), 1 to 2 (stop) and 2 to 1
        // (start again); a tapped row with id -1 is set to 0 and stops play. Every other row goes
        // back to 0. For example, tapping row A while B plays sets A to 1 and B to 0, and starts
        // the player on A's path.
        for (MusicItem mItem : musicList) {
            if (mItem.id == musicItem.id) {
                // 当前选中Item
                if (mItem.id == -1) {
                    mItem.playState = 0;
                    stopPlaying();
                } else {
                    if (mItem.playState == 0) {
                        mItem.playState = 1;
                        startPlaying(musicItem.path);
                    } else if (mItem.playState == 1) {
                        mItem.playState = 2;
                        stopPlaying();
                    } else if (mItem.playState == 2) {
                        mItem.playState = 1;
                        startPlaying(musicItem.path);
                    }
                }
            } else {
                // 其他Item
                mItem.playState = 0;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMusicDownload(int position, MusicItem item) {
        // State 1 marks the row as downloading. The file is written to the track path plus "_temp"
        // and renamed only when the download completes, so an unfinished file never sits at the
        // final path.
        item.downloadState = 1;
        adapter.notifyDataSetChanged();
        File file = new File(item.path + "_temp");
        // The track id comes back as arg1 in every download message.
        downloader.download(item.id, item.url, file.getAbsolutePath());
    }

    @Override
    public void onDataLoaded(List<MusicItem> list) {
        // Only the list update is skipped while finishing; the cache lookup and the server request
        // below still run.
        if (!isFinishing()) {
            localMusicList = list;
            musicList.clear();
            musicList.addAll(localMusicList);
            recyclerView.setAdapter(adapter = new MusicEditAdapter(context, musicList, this));
        }

        MusicListRequest request = new MusicListRequest(context);
        MusicListResponse response = request.getCache();
        // A cached server list with at least one track is shown at once by passing it to
        // onRequestSuccess, which ignores the request id. The fresh reply later replaces it
        // through the same path.
        if (response != null && response.musicList.size() > 0) {
            onRequestSuccess(10027, response);
        }
        httpManager.addRequest(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPlaying();
    }


    /**
     * Play controller of MusicPlayer
     */

    private void startPlaying(final String path) {
        currentPath = path;
        MusicPlayer.getInstance().startPlayer(path);
    }

    private void stopPlaying() {
        MusicPlayer.getInstance().stopPlayer(currentPath);
    }

    /**
     * Player callbacks leave all state unchanged; play state lives only in each item's playState.
     */
    @Override
    public void playerStarted() {
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {

    }

    @Override
    public void playerStopped(int reason) {

    }

    @Override
    public void playerException(Throwable t) {

    }

    @Override
    public void onRequestFailed(int requestId) {
        // Every failed request ends in the same generic toast.
        handler.sendEmptyMessage(40007);
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse httpResponse) {
        // The request id is not checked here; case 40008 keeps only MusicListResponse objects.
        Message message = new Message();
        message.what = 40008;
        message.obj = httpResponse;
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadStart(int id) {
    }

    @Override
    public void onDownloadComplete(int trackId, String path) {
        Message message = new Message();
        message.what = 40009;
        message.arg1 = trackId;
        message.obj = path;
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadProgress(int trackId, long downloadedSize, long progress) {
        Message message = new Message();
        message.what = 40010;
        message.arg1 = trackId;
        // The long progress is cast to int. 40010 has no case in handleMessage, so nothing is
        // drawn from it.
        message.arg2 = (int) progress;
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadError(int trackId, Downloader.DownloadError error) {
        Message message = new Message();
        message.what = 40011;
        message.arg1 = trackId;
        handler.sendMessage(message);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            case 40007:
                ToastUtils.show(context, R.string.txt_request_fail);
                break;

            case 40008:
                if (msg.obj instanceof MusicListResponse) {
                    MusicListResponse response = (MusicListResponse) msg.obj;
                    // An empty server list leaves the current rows as they are. Otherwise the rows
                    // become the local tracks followed by the online ones, a new adapter is set,
                    // and the combined list is stored in UserManager.
                    if (response.musicList.size() > 0) {
                        onlineMusicList = response.musicList;
                        musicList.clear();
                        musicList.addAll(localMusicList);
                        musicList.addAll(onlineMusicList);
                        recyclerView.setAdapter(adapter = new MusicEditAdapter(context, musicList, this));
                        UserManager.getInstance().setMusicList(musicList);
                    }
                }
                break;

            case 40009:
                int id = msg.arg1;
                String path = (String) msg.obj;
                File originalFile = new File(path);
                // Only a path ending in "_temp" is renamed, for example "/music/song_temp" to
                // "/music/song". The row moves to state 2 only if the rename succeeds; otherwise
                // it stays at 1.
                if (path.endsWith("_temp")) {
                    String newPath = path.replace("_temp", "");
                    File renameFile = new File(newPath);
                    if (originalFile.exists() && originalFile.renameTo(renameFile)) {
                        // Only the first row with this id is updated.
                        for (MusicItem item : musicList) {
                            if (item.id == id) {
                                item.downloadState = 2;
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 40011:
                ToastUtils.show(context, R.string.txt_download_fail);
                // The failed track's row goes back to state 0 and the list is redrawn.
                int trackId = msg.arg1;
                for (MusicItem item : musicList) {
                    if (item.id == trackId) {
                        item.downloadState = 0;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }
}
