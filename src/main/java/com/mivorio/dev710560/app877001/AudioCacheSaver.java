package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under the name in extra FILENAME to
 * that file, on a worker thread and in the foreground. Broadcasts SAVED, CANCELLED or ERROR, each
 * with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private volatile Cancellable task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void broadcast(String result, Intent intent) {
        Intent broadcast = new Intent("com.mivorio.dev710560.app877001.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it shows its notification at once, on the
        // channel AudioCacheService created.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a save still running on the worker thread.
        Cancellable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            broadcast("ERROR", intent);
        } else {
            Cancellable saveTask = new ProgressListener();
            task = saveTask;
            try {
                cacheMap.save(this, filename, saveTask);
                broadcast(saveTask.isCancelled() ? "CANCELLED" : "SAVED", intent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast("ERROR", intent);
            } finally {
                task = null;
            }
        }
        stopForeground(true);
    }
}
