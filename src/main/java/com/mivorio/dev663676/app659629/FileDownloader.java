/*
 * Downloads a URI to a file on the IntentService worker thread, one request at a time, and reports
 * each stage through local broadcasts that carry the request's own extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Cancel requests are handled in onStartCommand on the main thread
 * before they are queued. A cancel either flags the running download through the volatile fields
 * and the ProgressListener, or waits in queuedCancels until a request for that URI starts.
 * onProgress returns the combined cancel flag on each progress report.
 */
package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These three fields are volatile because onStartCommand and onDestroy use them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String sourceUri;
    /**
     * Holds cancels for URIs that are not the current download, mapped to the cancel's timestamp.
     * A later cancel for the same URI replaces the earlier time.
     */
    private final java.util.Map<String, Long> queuedCancels = java.util.Collections.synchronizedMap(new java.util.HashMap<String, Long>());
    LocalBroadcastManager broadcastManager;
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was applied in onStartCommand; it is queued only so the service stops in turn.
        if ("com.mivorio.dev663676.app659629.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
        sourceUri = fromUri;
        timestamp = intent.getLongExtra("com.mivorio.dev663676.app659629.extra.TIMESTAMP", 0L);
        // Any queued cancel is removed here even when it is too old to apply. For example, a
        // cancel queued at 100 stops a request stamped 90, but not one stamped 120. This
        // assignment also clears a flag left over from an earlier request.
        Long cancelTime = queuedCancels.remove(fromUri);
        cancelled = cancelTime != null && cancelTime >= timestamp;
        String toPath = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev663676.app659629.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.OVERWRITE", true);

        // sourceUri may be null in this error broadcast.
        if ((fromUri == null) || (toPath == null)) {
            sendError(sourceUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled midway reports CANCELLED even though
        // downloadFile returned the file.
        if (cancelled) {
            sendCancelled(sourceUri, intent);
            return;
        }
        // A null result without a cancel means downloadFile has already sent an ERROR broadcast.
        if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", sourceUri);
            // The reported path is the resolved one; a directory target gets the guessed file name
            // appended.
            broadcast.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent intent) {

        if ((fromUri == null) || (toPath == null) || cancelled) {
            return null;
        }
        File file = new File(toPath);
        // A directory target such as /sdcard/dl becomes /sdcard/dl/<name guessed from the URL>.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // An existing file is returned untouched and is then reported as DOWNLOADED without any
        // transfer.
        if ((!overwrite) && (file.exists())) {
            return file;
        }

        // Keep Wi-Fi awake while the download runs.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // A lock that is not reference counted is released by one release call, however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquiring fails, the download still runs without the lock.
                    e.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", absolutePath);

            broadcastManager.sendBroadcast(broadcast);

            // Kept in a field so onStartCommand and onDestroy can flag this download's listener.
            listener = new ProgressListener(fromUri, new Intent(intent));

            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);

            // The file is returned even if a cancel stopped the transfer; onHandleIntent checks
            // the flag first.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // The isHeld check covers the case where acquire threw above.
            if ((wifiLock != null) && (wifiLock.isHeld()))
                wifiLock.release();
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Makes a running download stop at its next progress report, through onProgress.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals("com.mivorio.dev663676.app659629.FileDownloader.action.CANCEL"))) {
                String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                long cancelTime = intent.getLongExtra("com.mivorio.dev663676.app659629.extra.TIMESTAMP", 0L);
                // A zero on either side always counts as not older. If the running request is
                // stamped 200, a cancel stamped 150 is older and is queued instead.
                boolean notOlder = (cancelTime == 0L) || (timestamp == 0L) || (cancelTime >= timestamp);
                // A null URI cancels whatever is running, whatever its URI or time. An empty URI
                // is ignored.
                if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(sourceUri)) && (notOlder))) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                } else if (fromUri != null && fromUri.length() > 0) {
                    // Also reached when the URI matches the running download but the cancel is
                    // older, so it waits for a later request for that URI.
                    queuedCancels.put(fromUri, cancelTime);
                }
            }

        }
        // Every intent is enqueued, including CANCEL, and IntentService handles them in order.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts progress for one download and returns the cancel state to the download helper.
     */
    final class ProgressListener
            implements DownloadHelper.Listener {
        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;
        /**
         * Set by onStartCommand or onDestroy for the download that owns this listener.
         */
        boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but at least 2 MiB.
        @Override
        public final int getProgressInterval() {
            // For 100,000,000 total bytes this gives 5,000,000. For 10,000,000 it gives 500,000,
            // which is raised to 2,097,152. Before setTotalBytes is called, totalBytes is 0, so
            // the interval is 2,097,152.
            return Math.max((int) (0.05D * this.totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancelled listener sends no PROGRESS broadcast but still returns true.
            if (!this.cancelled) {

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev663676.app659629.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev663676.app659629.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcast);
            }
            // True if either this listener or the service has been flagged.
            return cancelled || FileDownloader.this.cancelled;
        }
    }
}
