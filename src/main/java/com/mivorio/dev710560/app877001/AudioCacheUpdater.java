/*
 * Runs queued requests on a worker thread to mark one audio cache entry as downloaded and save the
 * map, reporting the outcome through local broadcasts. onStartCommand runs on the main thread: it
 * counts each request, shows a low-importance foreground notification on Android 8+, and cancels
 * the running load or save when a CANCEL action arrives. onHandleIntent then loads the named map
 * file, sets the path, downloaded flag and DOWNLOADED state for the key, saves the map, and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras copied. The shared task field
 * links the two threads, and pendingRequests decides when the notification can be removed.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * One fixed id is used for every startForeground call, so repeated starts update a single
     * notification rather than stacking new ones.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Must match the channel created in onCreate, or the notification built in onStartCommand
     * would have no channel on Android 8+.
     */
    private static String channelId = "audio_cache";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read and cancel it on the main thread.
     */
    private volatile Cancellable task;
    private LocalBroadcastManager broadcastManager;
    private boolean isForeground;
    /**
     * Counts requests started but not yet finished by onHandleIntent.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras, so receivers can tell which filename and key the result belongs
     * to.
     */
    private void sendCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(Intent intent) {
        // Send error broadcast
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set in onCreate, which runs before any intent is delivered, so the send helpers can rely
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels only used/needed for android 8+
        if (Build.VERSION.SDK_INT >= 26) {
            // Create notification channel
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Set its visibility
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            // Disable notification lights & vibration
            channel.enableLights(false);
            channel.enableVibration(false);

            // onCreate runs again whenever the service is recreated; registering an existing
            // channel id does not create a duplicate.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Flags any in-flight load or save as cancelled, so destroying the service does not leave
        // the task referenced.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }


    /**
     * In onHandleIntent(), specify the work that the service needs to complete, based on the Intent
     * that started the service. This is already performed on a separate thread, so we keep the execution
     * in this method, and NOT in onStartCommand() !!!
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The labeled block lets each outcome leave early with break handling, skipping the
        // fallback sendError but still reaching the pending-request bookkeeping below.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app877001.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Set file as downloaded
                String filename = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.AUDIO_CACHE_FILENAME");
                // If any of filename, key or path is missing or empty, control falls through to
                // sendError after these checks.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();

                            // Stored in task before loading, so a CANCEL handled in onStartCommand
                            // can reach this listener while load is still running.
                            Cancellable loadTask = new ProgressListener();
                            this.task = loadTask;
                            try {
                                cacheMap.load(this, filename, loadTask);
                                if (loadTask.isCancelled()) {
                                    sendCancelled(intent);
                                    task = null;
                                    break handling;
                                }
                                // A missing map file skips this line and continues, so the entry
                                // is added to the freshly constructed map and then saved.
                                task = null;
                            } catch (FileNotFoundException e) {
                                // A missing file is not an error here
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendError(intent);
                                task = null;
                                break handling;
                            }
                            cacheMap.setPath(key, path);
                            cacheMap.setDownloaded(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // Save the updated map
                            if (filename != null && filename.length() > 0) {
                                // A new listener for the save keeps the load's cancel state from
                                // carrying over.
                                Cancellable saveTask = new ProgressListener();
                                task = saveTask;
                                try {
                                    cacheMap.save(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    }
                                    task = null;

                                    Intent i = new Intent();
                                    // Success broadcast, sent only after save returned without
                                    // being cancelled.
                                    i.setAction("com.mivorio.dev710560.app877001.AudioCacheUpdater.broadcast.SAVED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);

                                    if (intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(i);
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save falls out of these blocks to the sendError
                                    // below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                sendError(intent);
            } else if ("com.mivorio.dev710560.app877001.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
        // Drops the notification once no queued request remains; the next start shows it again.
        if (pendingRequests.decrementAndGet() <= 0 && isForeground) {
            // For example, two SET_DOWNLOADED starts raise the count to 2; after the first is
            // handled it is 1 and the notification stays; after the second it is 0 and the
            // notification is removed.
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Shows the foreground notification and handles cancel requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Incremented for every start, including CANCEL and null intents, because each one also
        // passes through onHandleIntent, which decrements it.
        pendingRequests.incrementAndGet();
        if (intent != null) {
            // Show saving notification
            if (Build.VERSION.SDK_INT >= 26) {
                // Only on Android 8+ does the service go to the foreground; below that it runs
                // without a notification.
                NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
                mNotifyBuilder.setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("").setCategory("service")
                        .setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false);
                Notification notification = mNotifyBuilder.build();
                // Recorded so that onHandleIntent and onDestroy know a foreground notification
                // must be removed.
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Handled here on the main thread, because onHandleIntent takes one intent at a time
            // and would only see this request after the current load or save finished.
            if (action != null && action.equals("com.mivorio.dev710560.app877001.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                isForeground = false;
                // Stopping the service also runs onDestroy, which cancels the task a second time
                // if one is still set.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
