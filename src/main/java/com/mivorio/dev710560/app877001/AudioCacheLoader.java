package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its file (extra FILENAME) on a worker thread and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile Cancellable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, Intent intent) {
        Intent broadcast = new Intent("com.mivorio.dev710560.app877001.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running on the worker thread.
        Cancellable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
        AudioCacheMap cacheMap = new AudioCacheMap();
        Cancellable loadTask = new ProgressListener();
        task = loadTask;
        try {
            cacheMap.load(this, filename, loadTask);
            if (loadTask.isCancelled()) {
                broadcast("CANCELLED", intent);
            } else {
                AudioCacheService.registerCache(filename, cacheMap);
                broadcast("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        } finally {
            task = null;
        }
    }
}
