/*
 * Reads one asset file's tags on a worker thread and passes the first four to the listener, or
 * four nulls when the retriever throws.
 */
package com.mivorio.dev710560.app877001;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. A file it cannot read gives no tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Four nulls keep onPostExecute's indexes 0 to 3 valid.
            return new String[4];
        } finally {
            // Runs whether or not reading worked, so the retriever is released and the asset's
            // descriptor closed.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // The descriptor is gone already.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
