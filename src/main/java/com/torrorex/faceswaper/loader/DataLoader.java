/*
 * One method, load: the context supplies resources and storage, the handler picks the thread of
 * the answer, and the listener receives the list.
 */
package com.torrorex.faceswaper.loader;

import android.content.Context;
import android.os.Handler;

import com.torrorex.faceswaper.listener.DataListener;

/** Loads the app's own music list off the main thread and answers through the handler's thread. */
public interface DataLoader {
    void load(Context context, Handler handler, DataListener listener);
}
