/*
 * A background download service. Each start intent names a source URI and a target path, and the
 * IntentService worker thread handles them one at a time. The worker copies the URI into a file
 * through DownloadHelper, while a ProgressReporter relays byte counts. Every stage is sent as a
 * local broadcast carrying the request's extras. Cancel intents are matched in onStartCommand
 * against the current fromUri and timestamp, and set the volatile cancelled flags that the worker
 * and the reporter read.
 */
package com.mivorio.dev710560.app877001;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
        extends IntentService
{
    /**
     * The progress callback for one download, passed to DownloadHelper.copyToFile. Its cancelled
     * flag is written on the main thread by onStartCommand or onDestroy and read on the worker
     * thread.
     */
    final class ProgressReporter implements DownloadHelper.ProgressCallback
    {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;
    
        ProgressReporter(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }
    
        @Override
        public final int getBufferSize()
        {
            // The buffer is 5% of the total but at least 0x200000 (2,097,152) bytes. A
            // 100,000,000-byte total gives 5,000,000, while 10,000,000 gives 500,000 and so falls
            // back to 2,097,152. Before setTotalBytes is called the total is 0, which also gives
            // the minimum.
            return Math.max((int)(totalBytes * 0.05), 0x200000);
        }
    
        @Override
        public final boolean onProgress(long progressBytes)
        {
            // No progress broadcast is sent once cancelled, and the flag is returned to the
            // caller, with true meaning cancelled.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    // The request extras go in first, so the URI and byte counts put afterwards
                    // overwrite any extras with the same keys.
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev710560.app877001.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev710560.app877001.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    
        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    LocalBroadcastManager broadcastManager;
    /**
     * The reporter of the current download, replaced for each one; volatile because onStartCommand
     * and onDestroy reach it from the main thread.
     */
    volatile ProgressReporter progress;
    /**
     * The timestamp and URI of the current request, set by onHandleIntent and compared by
     * onStartCommand when a cancel arrives.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * The service-wide cancel flag, set by a matching cancel intent or onDestroy and checked by
     * onHandleIntent after downloadFile returns.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, named from the URI when toPath is a directory. Returns null on a
     * null argument or any IOException. When overwrite is false, an existing file is returned
     * untouched with no network access.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent)
    {
        if (fromUri != null && toPath != null) {
            File destFile = new File(toPath);
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            if (overwrite || !destFile.exists()) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);

                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    final String destPath = destFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", destPath);
                    broadcastManager.sendBroadcast(broadcast);
                    // A fresh reporter for each download holds a copy of the request intent for
                    // its progress broadcasts.
                    progress = new ProgressReporter(fromUri, new Intent(intent));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    // The content type is checked right after the connection opens, before any
                    // bytes are copied.
                    HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null)
                    {
                        if (unacceptableMimeTypes == null || !DownloadHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            DownloadHelper.copyToFile(connection, destFile, progress);
                        } else {
                            connection.disconnect();
                            // Thrown as an IOException subtype, so the catch below sends the ERROR
                            // broadcast and the method returns null.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), intent);
                    destFile = null;
                } finally {
                    // The lock is released on every path, including an IllegalArgumentException,
                    // which is not caught here.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            return destFile;
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev710560.app877001.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Both flags are set so a running copy sees the cancellation through onProgress.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents still reach this queue because onStartCommand passes every intent to
        // super, so they are dropped here.
        if ("com.mivorio.dev710560.app877001.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return; // handled in onStartCommand
        fromUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev710560.app877001.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app877001.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true when the extra is absent. timestamp defaults to 0, which
        // makes any cancel timestamp acceptable.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app877001.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null)
        {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // This is checked before the result, so a cancelled download reports CANCELLED even
            // when a file was returned.
            if (cancelled)
            {
                sendCancelledBroadcast(fromUri, intent);
                return;
            }
            if (result != null)
            {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev710560.app877001.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev710560.app877001.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev710560.app877001.extra.TO_PATH", result.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else
        {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if      (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev710560.app877001.FileDownloader.action.CANCEL"))
            {
                String theUri = intent.getStringExtra("com.mivorio.dev710560.app877001.extra.FROM_URI");
                long realTimestamp = intent.getLongExtra("com.mivorio.dev710560.app877001.extra.TIMESTAMP", 0L);
                // A cancel applies when either timestamp is 0 or the cancel is not older than the
                // request: against a running timestamp of 1000, 900 is ignored, while 1000 or 1500
                // applies.
                boolean timestampOK = (realTimestamp == 0L) || (timestamp == 0L) || (realTimestamp >= timestamp);
                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current fromUri and pass the timestamp check.
                if ((theUri == null) || ((theUri.length() > 0) && (theUri.equals(fromUri)) && (timestampOK)))
                {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
