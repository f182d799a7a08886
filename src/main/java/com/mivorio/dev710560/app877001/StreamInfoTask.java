package com.mivorio.dev710560.app877001;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. A file it cannot read gives no tags.
 */
public class StreamInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
