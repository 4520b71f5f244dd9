/*
 * Runs an Android service that keeps one active audio cache map in memory and relays the results
 * of separate loader, saver, downloader and updater services as its own local broadcasts. Clients
 * reach it through start-command actions or through the AudioCacheApi methods on the bound
 * instance. Each download request starts the file downloader and raises a foreground progress
 * notification. Each download end lowers an active-download count, and when the count reaches zero
 * the service saves any changed state and leaves the foreground. Four receivers are registered in
 * onCreate and removed in onDestroy. Cache maps are handed between components by file name through
 * a static registry.
 */
package com.mivorio.dev663676.app659629;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi  {

    /**
     * Static registry of cache maps keyed by file name, shared by every instance in the process.
     * It is created lazily by registerCache, so getCache returns null until something has been
     * registered.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * URIs of downloads this service is tracking. The field is set back to null whenever the set
     * becomes empty, so isPending and the receivers must test for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate. Every outgoing event and all four receivers go through this manager,
     * so nothing can be broadcast before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only when the saver confirms a save of savingFilename. hasChanged compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set by every item status change and by each successful load or merge. A value newer than
     * lastSaveTime means the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Empty until selectFile or switchToFile picks a file. startSaver ignores empty names, so
     * nothing is saved before a file is chosen.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. A second saver for the same name is not started, and
     * saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight, or empty. It suppresses duplicate loadFile calls and
     * filters loader CANCELLED and ERROR results.
     */
    private String loadingFilename;
    /**
     * Name to load once the current save finishes, is cancelled or fails. loadFile clears it when
     * it starts that same name.
     */
    private String queuedFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started through showForeground. The receivers lower it and clamp it at
     * zero; reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Each call counts as one active download, so the notification is dropped only when the last
     * download ends. Reusing the same notification id replaces any notification already shown.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the download broadcasts, so listeners read both
     * the same way.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError, but includes the message and the file.
     * broadcastError sends an empty FILE and no message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every cache map this service adopts. A delete outcome becomes either a DELETED
     * broadcast or an ERROR carrying the localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, final String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Target of all AudioCacheApi reads and writes. It is replaced by switchToFile and
     * mergeCacheFile and set to null in onDestroy, which is why the API methods check for null.
     * statusListener is declared below this field and is still null when this initializer runs, so
     * onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);

    /**
     * Every item status change stamps lastChangeTime, so the next saveIfChanged writes the map.
     * The new state is broadcast under its enum name.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev663676.app659629.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev663676.app659629.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * Capacity used for maps created in switchToFile and onCreate. It matches the literal in the
     * currentCache initializer.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null map removes the entry for the name. A null or empty name does nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(fileName, cacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown name.
     * switchToFile treats null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    // Takes over the cache loaded from fileName, then deletes its file and marks it as not found.
    private boolean mergeCacheFile(String fileName) {
        // The steps below delete the named file, so the active file is refused.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFilename)) {
            return false;
        }
        // Only a map already registered under this name can be merged. Otherwise the method
        // returns false, and the loader receiver then sends no LOADED broadcast.
        AudioCacheMap map = getCache(fileName);
        if (map != null) {
            // The adopted map must report deletes and status changes to this service, or its
            // events would be lost.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The merge runs on the loaded map with the current map as its argument, so the loaded
            // map is the one that survives.
            if (map != currentCache && currentCache != null) {
                map.mergeFrom(currentCache);
            }
            // The merged map stays under the active file's name. Example: while on file A, merging
            // B registers the merged map under A, and B's entry is removed below.
            currentCache = map;
            registerCache(currentFilename, currentCache);
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                // The deletion result is ignored, because the name is marked below whatever the
                // outcome.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                    }
                });
                deleter.execute(path);
            }
            // Once marked, mergeCache will not ask the loader for this name again.
            markNotFound(this, fileName);
            if (fileName != null && fileName.length() > 0) {
                if (caches != null) {
                    // Dropping the entry makes getCache(fileName) return null, so a later switch
                    // to that name starts a fresh load.
                    caches.remove(fileName);
                }
            }
            return true;
        }
        return false;
    }

    // Remembers that a cache file was merged away, so it is not merged again.
    private static void markNotFound(final Context context, final String filename) {
        // Stores the boolean key "notfound_" plus the file name in the private "AudioCacheService"
        // preferences. apply() writes asynchronously, and nothing in this service clears the flag.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a missing key, so an unknown name is treated as
     * mergeable.
     */
    private static boolean isNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * The save is skipped while a save of the same name is in flight.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.mivorio.dev663676.app659629.extra.FILENAME", fileName);
            savingFilename = fileName;
            // Starts the saver through ContextCompat.startForegroundService, which uses
            // startForegroundService on API 26 and above.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each receiver field is null while that receiver is unregistered. onCreate and onDestroy use
     * this to register or unregister each receiver once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * All three outcomes are ignored unless they match savingFilename. Each matching outcome
     * clears savingFilename first, so a new saver may start, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev663676.app659629.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime. After a cancel or an error,
                    // hasChanged stays true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev663676.app659629.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile clears queuedFilename itself when it starts that name. The
                        // explicit reset also covers the case where loadFile skips the name
                        // because it is already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcastError carries no file name, so ERROR listeners cannot tell which
                    // save failed.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A merge-and-delete load is started by mergeCache without setting
     * loadingFilename. A normal load is started by loadFile and is tracked by loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads are handled apart from loadingFilename. LOADED is broadcast only
                    // when mergeCacheFile actually adopted a registered map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCacheFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With newCache true, a map the loader registered under this name is
                        // adopted and the in-memory items are merged into it. If no map is
                        // registered, switchToFile creates an empty one, and its own loadFile call
                        // is skipped because loadingFilename still equals this name.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after switchToFile so that the loadFile call inside it cannot
                        // start a second load of the same file.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge file is only marked, so mergeCache stops retrying it. No
                    // error reaches listeners.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without marking the name, so a later mergeCache request
                // retries the file.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used when no specific message
     * exists.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With newCache false, as selectFile uses it after saving the old file, the old items are not
     * merged into the new file's map. With newCache true, they are. If no map is registered, an
     * empty map is installed and a load is requested, and the LOADED result later returns here
     * with newCache true.
     */
    private void switchToFile(String fileName, boolean newCache) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (newCache && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        // Set in both branches, after the map change. The loader receiver compares LOADED results
        // against this name.
        currentFilename = fileName;
    }

    /**
     * Ignores null, empty, and the name already loading. The loader is started with startService,
     * and its outcome returns through AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev663676.app659629.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Called by selectFile before switching away, so the outgoing file's map is written under its
     * own name.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        startSaver(currentFilename, currentCache);
    }

    /**
     * Each event carries the cache file name that was active when the download was requested. An
     * event is handled when that file is still current or the current map contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String file = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under file A finishes after a switch to B. currentFile
            // is false, so only a URI also present in B's map updates B, and the updater records
            // the result in A.
            boolean currentFile = file != null && file.equals(currentFilename);
            if ("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // DOWNLOADING adds the URI to the pending set but does not raise
                        // activeDownloads. Only showForeground raises the count.
                        addPending(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.TO_PATH");
                        // The flag is set true here and set false again by deleteCachedFile after
                        // a delete.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires the caller's PendingIntent. A CanceledException is
                        // swallowed, so a cancelled target does not stop the bookkeeping that
                        // follows.
                        boolean startAutoplay = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
                        if (startAutoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the removal below, which would otherwise make isPending
                        // false.
                        boolean pending = currentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started by download() leave activeDownloads at 2.
                        // The first DOWNLOADED lowers it to 1 and keeps the notification. The
                        // second lowers it to 0, saves changes, and stopForeground(true) removes
                        // the notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded in that file.
                    if (!currentFile) {
                        // The updater gets the downloader's extras as well as the file, key and
                        // path. This also runs when the URI was found in the current map, so both
                        // files record the download.
                        final String toPath = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.TO_PATH");
                        requestUpdate(file, fromUri, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        // The long byte counts are cast to int for setProgress. The shared builder
                        // updates the same notification id that startForeground used.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev663676.app659629.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev663676.app659629.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.TO_PATH");
                        // Only the last path segment is shown as the notification text.
                        String desc = toPath != null ? getFileName(toPath) : "";
                        Notification notification = getNotificationBuilder().setContentText(desc)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Same release rule as DOWNLOADED. Pending status is checked before the
                        // URI is removed, and the count is lowered only for current-file or
                        // pending downloads.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // The downloader's own message is forwarded with the URI when one is
                        // present. Otherwise the generic ERROR without a file name is sent.
                        String msg = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE", msg).putExtra("com.mivorio.dev663676.app659629.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        // Same release rule as DOWNLOADED and CANCELLED: only current-file or
                        // pending downloads lower the active count.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent for finished downloads from both the downloader receiver and the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, since the field is null when empty. Adding a URI already
     * present has no effect.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * On API 26 and above, a notification posted with channel id "audio_cache" needs this channel.
     * The channel is low importance, hidden on the lock screen, and has no badge, lights or
     * vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced, so the service writes only into a map of
        // its own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // Attached here because statusListener was still null when the field initializer built
        // currentCache.
        currentCache.statusListener = statusListener;

        // Each receiver listens only for its own component's actions and is registered once per
        // instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets savingFilename from its initial null to empty when the saver receiver is
                // registered.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets loadingFilename from its initial null to empty when the loader receiver
                // is registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only keeps the service running. Unknown actions fall
     * through without effect. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev663676.app659629.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if (action.equals("com.mivorio.dev663676.app659629.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
            // Example: SAVE_CACHE without a FILENAME extra while "a" is current saves currentCache
            // under "a". With ONLY_IF_CHANGED, the save is skipped unless hasChanged is true.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                startSaver(filename, currentCache);
            }
        } else if (action.equals("com.mivorio.dev663676.app659629.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FILENAME");
            // LOAD_CACHE without a FILENAME extra reloads the current file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev663676.app659629.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.OVERWRITE", false);
            boolean startAutoplay = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not reported back to the sender.
            download(fromUri, overwrite, startAutoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev663676.app659629.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are removed first so that late results cannot change state. saveIfChanged still
     * needs currentCache, so the map is cleared only afterward. Detaching the listeners stops a
     * map left in the registry from calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms returns true. Both fields start at 0,
     * so a fresh service reports no change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under the current name. A save already in flight for that name is not duplicated,
     * because startSaver checks savingFilename.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Each bind returns a new ServiceBinder constructed over this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * False for a null URI and whenever the pending set is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public boolean containsItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.containsItem(fromUri);
        }
        return false;
    }

    @Override
    public boolean hasFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasFile(fromUri);
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public String getPartialPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPartialPath(fromUri);
        }
        return "";
    }

    /**
     * The same name does nothing. With no current name, the items gathered so far are merged into
     * the chosen file's map. Otherwise the current file is saved and the switch happens without
     * merging. An empty name is ignored.
     */
    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Skipped for names marked not found and for the current file. The loader runs with
     * MERGE_AND_DELETE, and its result is handled by the merge branches of
     * AudioCacheLoaderReceiver.
     */
    @Override
    public void mergeCache(final String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Like the other writers below, this forwards to the current map and does nothing after
     * onDestroy.
     */
    @Override
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setProgressState(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressState(fromUri, progress, state);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, state);
        }
    }

    @Override
    public void setFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already present on disk, or newly queued.
     * Returns false with no cache, an empty URI, or unavailable storage. In the last case the
     * notification is built but never shown.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean startAutoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            String filePath;
            // The else branch runs only when overwrite is false, hasFile is true and the file
            // exists. That means the third operand was evaluated, so filePath is assigned there.
            if (overwrite || !currentCache.hasFile(fromUri) || !new File(filePath = currentCache.getFilePath(fromUri)).exists()) {
                if (CacheSettings.isStorageAvailable()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    File targetDir = new File(currentCache.getDirectory());
                    // Creates the cache directory tree when it is missing, before a path is
                    // allocated inside it.
                    targetDir.mkdirs();
                    // The partial path is stored on the item first, and the downloader receives
                    // whatever getFilePath then returns.
                    String partialPath = currentCache.allocatePath(fromUri);
                    currentCache.setPartialPath(fromUri, partialPath);
                    String path = currentCache.getFilePath(fromUri);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", path);
                    // Audio is requested, and text/html is listed as unacceptable for the
                    // download.
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", startAutoplay);
                    // Tags the request with the active file name, so results arriving after a file
                    // switch can be routed by FileDownloaderReceiver.
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.mivorio.dev663676.app659629.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev663676.app659629.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // Raises activeDownloads before the downloader starts. Marking the URI pending
                    // afterward makes a repeated request return early at the top of this method.
                    showForeground(notification);
                    startService(intent);

                    addPending(fromUri);
                    return true;
                }
            } else {
                // An existing file is reported as ready through ALREADY_IN_CACHE, and autoplay
                // fires at once instead of waiting for a download.
                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                notifyAlreadyInCache(fromUri, filePath);
                if (startAutoplay && pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean downloadFile(String fromUri) {
        // Same as download without overwrite or autoplay.
        return download(fromUri, false, false, null);
    }

    private void notifyAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app659629.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev663676.app659629.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * updates status and lowers the active count.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev663676.app659629.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev663676.app659629.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev663676.app659629.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete has started or the file was already missing, before the deletion
     * result is known. The outcome arrives later as DELETED or ERROR through the callback.
     */
    @Override
    public boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (currentCache.hasFile(fromUri)) {
                    final String path = currentCache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        currentCache.setFlag(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            currentCache.setFlag(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives results of requestUpdate, where KEY is the download URI. SAVED always broadcasts
     * DOWNLOADED, but only pending keys lower the active count and may end the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev663676.app659629.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.PATH");
                    boolean startAutoplay = intent.getBooleanExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
                    // Autoplay extras arrive here only if the updater's broadcast includes them.
                    if (startAutoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the file, key and path are all non-empty. The downloader intent's extras
     * are copied first, and then the file, key and path overwrite any extras of the same names.
     */
    private void requestUpdate(final String file, final String key, final String path, Intent intent) {
        if (file != null && !file.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intentUpdate = new Intent("com.mivorio.dev663676.app659629.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        intentUpdate.putExtras(intent.getExtras());
                    }
                    intentUpdate.putExtra("com.mivorio.dev663676.app659629.extra.AUDIO_CACHE_FILENAME", file);
                    intentUpdate.putExtra("com.mivorio.dev663676.app659629.extra.KEY", key);
                    intentUpdate.putExtra("com.mivorio.dev663676.app659629.extra.PATH", path);
                    // Started through ContextCompat.startForegroundService, which uses
                    // startForegroundService on API 26 and above.
                    android.support.v4.content.ContextCompat.startForegroundService(this, intentUpdate);
                }
            }
        }
    }

    /**
     * Built once and reused, so every progress update changes the same ongoing notification.
     * Callers overwrite the content text each time; download() sets it to an empty string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "/music/a/song.mp3" gives "song.mp3". A path without '/' is split at the last '\\'.
     * A bare name is returned unchanged, and null gives an empty string.
     */
    private static String getFileName(String path) {
        String result = path;
        if (result == null) {
            return "";
        }
        int slash = result.lastIndexOf('/');
        if (slash < 0) {
            slash = result.lastIndexOf('\\');
        }
        if (slash >= 0) {
            result = result.substring(slash + 1);
        }
        return result;
    }

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

}
