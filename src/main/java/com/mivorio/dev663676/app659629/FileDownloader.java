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
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String sourceUri;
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
    protected void onHandleIntent(Intent paramIntent) {
        // A cancel was applied in onStartCommand; it is queued only so the service stops in turn.
        if ("com.mivorio.dev663676.app659629.FileDownloader.action.CANCEL".equals(paramIntent.getAction()))
            return;
        String fromUri = paramIntent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
        sourceUri = fromUri;
        timestamp = paramIntent.getLongExtra("com.mivorio.dev663676.app659629.extra.TIMESTAMP", 0L);
        Long cancelTime = queuedCancels.remove(fromUri);
        cancelled = cancelTime != null && cancelTime >= timestamp;
        String toPath = paramIntent.getStringExtra("com.mivorio.dev663676.app659629.extra.TO_PATH");
        String acceptHeader = paramIntent.getStringExtra("com.mivorio.dev663676.app659629.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = paramIntent.getStringArrayListExtra("com.mivorio.dev663676.app659629.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = paramIntent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            sendError(sourceUri, this.getString(R.string.error_invalid_parameters), paramIntent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, paramIntent);
        if (cancelled) {
            sendCancelled(sourceUri, paramIntent);
            return;
        }
        if (file != null) {
            String sourceUri = this.sourceUri;
            String absolutePath = file.getAbsolutePath();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            if (paramIntent != null) {
                localIntent.putExtras(paramIntent.getExtras());
            }
            localIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", sourceUri);
            localIntent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent paramIntent) {

        if ((fromUri == null) || (toPath == null) || cancelled) {
            return null;
        }
        File localFile = new File(toPath);
        if (localFile.isDirectory()) {
            String str = URLUtil.guessFileName(fromUri, null, null);
            if (str == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            localFile = new File(localFile, str);
        }
        if ((!overwrite) && (localFile.exists())) {
            return localFile;
        }

        // Keep Wi-Fi awake while the download runs.
        WifiManager localWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock localWifiLock = localWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (localWifiLock != null) {
                localWifiLock.setReferenceCounted(false);
                try {
                    localWifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = localFile.getAbsolutePath();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADING");
            localIntent.addCategory("android.intent.category.DEFAULT");
            if (paramIntent != null) {
                localIntent.putExtras(paramIntent.getExtras());
            }
            localIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", absolutePath);

            broadcastManager.sendBroadcast(localIntent);

            listener = new ProgressListener(fromUri, new Intent(paramIntent));

            DownloadHelper.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, listener);

            return localFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), paramIntent);
        } finally {
            if ((localWifiLock != null) && (localWifiLock.isHeld()))
                localWifiLock.release();
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent paramIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (paramIntent != null) {
            localIntent.putExtras(paramIntent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendError(String fromUri, String message, Intent paramIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (paramIntent != null) {
            localIntent.putExtras(paramIntent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            if ((action != null) && (action.equals("com.mivorio.dev663676.app659629.FileDownloader.action.CANCEL"))) {
                String fromUri = paramIntent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                long ts = paramIntent.getLongExtra("com.mivorio.dev663676.app659629.extra.TIMESTAMP", 0L);
                boolean sameId = (ts == 0L) || (timestamp == 0L) || (ts >= timestamp);
                if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(sourceUri)) && (sameId))) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                } else if (fromUri != null && fromUri.length() > 0) {
                    queuedCancels.put(fromUri, ts);
                }
            }

        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    final class ProgressListener
            implements DownloadHelper.Listener {
        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but at least 2 MiB.
        @Override
        public final int getProgressInterval() {
            return Math.max((int) (0.05D * this.totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long paramLong) {
            this.totalBytes = paramLong;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent requestIntent = this.requestIntent;

                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.PROGRESS");
                localIntent.addCategory("android.intent.category.DEFAULT");
                if (requestIntent != null) {
                    localIntent.putExtras(requestIntent.getExtras());
                }
                localIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.mivorio.dev663676.app659629.extra.PROGRESS_BYTES", progressBytes);
                localIntent.putExtra("com.mivorio.dev663676.app659629.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(localIntent);
            }
            return cancelled || FileDownloader.this.cancelled;
        }
    }
}
