package com.mivorio.dev662530.app826005;

import android.os.AsyncTask;

/**
 * Looks up a track's StreamInfo off the main thread and hands it to the callback, which gets
 * StreamInfo.empty() when nothing could be found. A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Callback {
        void onTrackInfo(StreamInfo info);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info != null ? info : StreamInfo.empty());
        }
    }
}
