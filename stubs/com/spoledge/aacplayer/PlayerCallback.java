// Stand-in for the AAC player's low-level decoder callback (started, PCM buffer state, stopped with
// a reason, exception), which EditMusicActivity implements. MusicPlayer plays through
// android.media.MediaPlayer, which has no such decoder events, and reports to its MusicCallback.
package com.spoledge.aacplayer;

public interface PlayerCallback {
    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    void playerStopped(int reason);

    void playerException(Throwable t);
}
