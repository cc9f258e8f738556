/*
 * Keeps one active audio cache map and drives helper services through intents and local
 * broadcasts. Download requests are checked against the map and handed to FileDownloader, whose
 * broadcasts update item status, the progress notification and the set of pending downloads.
 * Results for a download started under a different cache file are forwarded to AudioCacheUpdater.
 * Cache files are loaded and saved by AudioCacheLoader and AudioCacheSaver, whose result
 * broadcasts are matched against loadingFilename and savingFilename. A static registry of maps
 * keyed by filename lets those maps be reached by name, and a counter of active downloads keeps
 * the service in the foreground until the last one ends, at which point unsaved changes are saved.
 */
package com.mivorio.dev230101.app214428;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, and
     * exposed through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the private SharedPreferences file that holds the not-found markers, stored under
     * keys of the form "notfound_" + filename.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static, so it outlives any one service instance and is reachable from the static helpers. It
     * stays null until registerCache first creates it, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotification;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the active map belongs to. It is written into each download intent so
     * FileDownloaderReceiver can tell whether a result belongs to this file or must be forwarded.
     */
    String currentFilename = "";
    /**
     * A filename whose load waits for the running save. When a save ends, the saver receiver loads
     * it and clears it, and loadFile clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Filename of the save in flight, or empty. startSaver skips a second request for the same
     * name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. loadFile skips a repeat request for the same name,
     * and loader CANCELLED, ERROR and FILE_NOT_FOUND results for other names are ignored.
     */
    private String loadingFilename;
    /**
     * Millisecond timestamps compared by hasChangesSinceSave. Status changes and completed loads
     * advance lastChangeTime, and a SAVED broadcast advances lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When not null, it receives every status change after the local broadcast has gone out.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Attached to every map this service adopts. It turns the map's delete results into a DELETED
     * broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String srcUrl, String audioPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(srcUrl, audioPath);
            }
            else {
                String errorMsg = getString(R.string.unable_to_delete_file, audioPath);
                broadcastErrorMessage(srcUrl, errorMsg);
            }
        }
    };
    /**
     * The active map. onCreate attaches the status listener, and onDestroy sets it to null, which
     * is why the public accessors fall back to defaults when it is null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Attached as statusListener to the active map. Each status change moves lastChangeTime
     * forward, so the next saveIfChanged will save, and is then announced as a STATUS_CHANGE
     * broadcast carrying the status name and the URL.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public void setItemStatus(String srcUrl, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILE", srcUrl);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Forward to the external listener, if one is set
            if (externalListener != null) {
                externalListener.setItemStatus(srcUrl, status);
            }

        }
    };
    /**
     * URLs of downloads this service is tracking. It is created lazily and set back to null once
     * it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. startDownloadForeground adds one,
     * and finishActiveDownload removes one and clamps the count at zero.
     */
    private int activeDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns the text after the last '/'. If there is none, it returns the text after the last
     * '\\'. For example, "a/b/c.mp3" gives "c.mp3", "C:\\x\\y.ogg" gives "y.ogg", "track" is
     * returned unchanged, "dir/" gives "" and null gives "". When any '/' is present, backslashes
     * are not looked at, so "a\\b/c" gives "c".
     */
    static String fileNameOf(String srcUrl) {
        if (srcUrl == null) return "";
        int separatorPos = srcUrl.lastIndexOf('/');
        if (separatorPos < 0) {
            separatorPos = srcUrl.lastIndexOf('\\');
        }
        if (separatorPos >= 0) {
            srcUrl = srcUrl.substring(separatorPos + 1);
        }
        return srcUrl;
    }

    /**
     * The counter goes up before startForeground, so every call has to be balanced by exactly one
     * finishActiveDownload.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Forwards a finished download that belongs to another cache file to AudioCacheUpdater,
     * started as a foreground service, so that file can record the download. If any argument is
     * null or empty, nothing is sent.
     */
    private void sendSetDownloaded(String audioCacheFilename, String srcUrl, String cachePath, Intent broadcastIntentExtras) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || srcUrl == null || srcUrl.isEmpty() || cachePath == null || cachePath.isEmpty()) return;
        Intent updateIntent = new Intent("com.mivorio.dev230101.app214428.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (broadcastIntentExtras != null) {
            // All extras of the downloader broadcast are copied first, including the autoplay
            // ones. The three putExtra calls that follow then overwrite any same-named keys with
            // the explicit values.
            updateIntent.putExtras(broadcastIntentExtras.getExtras());
        }
        updateIntent.putExtra("com.mivorio.dev230101.app214428.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateIntent.putExtra("com.mivorio.dev230101.app214428.extra.KEY", srcUrl);
        updateIntent.putExtra("com.mivorio.dev230101.app214428.extra.PATH", cachePath);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Saves the active map under the given name. An empty or null name is ignored by startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * This and the two status setters below delegate to the active map, and do nothing once
     * onDestroy has cleared it.
     */
    public final void setItemProgress(String srcUrl, int progress) {
        if (cache != null) {
            cache.setProgress(srcUrl, progress);
        }
    }

    public final void setItemProgressStatus(String srcUrl, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(srcUrl, progress, status);
        }
    }

    public final void setItemStatus(String srcUrl, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(srcUrl, status);
        }
    }

    /**
     * Worked example: a change at 1000 and a save at 900 gives true. Both timestamps start at 0,
     * so a fresh service reports no changes.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastDownloaded(String srcUrl, String cachePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FROM_URI", srcUrl);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The map is registered under the filename before the saver starts, because the intent carries
     * only the filename and the map is reachable by name through the static registry. A repeat
     * request for the name already being saved is dropped, not queued, while a different name
     * replaces savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap newCache) {
        if (filename != null && filename.length() > 0 && newCache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, newCache);
                intent.putExtra("com.mivorio.dev230101.app214428.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A null map removes the entry for filename, and a null or empty filename is ignored. The
     * ConcurrentHashMap is created lazily on the first call with a usable name.
     */
    public static void registerCache(String filename, AudioCacheMap newCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (newCache != null) {
                    cacheMaps.put(filename, newCache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Builds a single builder lazily on the "audio_cache" channel created in onCreate, and reuses
     * it for the start notification and for every progress update. setOnlyAlertOnce stops those
     * updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * If no map is registered for filename, the active map is replaced by a fresh empty one, which
     * is registered, and the loader service is started; the file's data arrives later through the
     * loader broadcast. Otherwise the registered map is adopted with this service's listeners
     * attached, and with withPreviousUrl the old active entries are merged into it.
     * currentFilename is updated in both cases.
     */
    final void loadCache(String filename, boolean withPreviousUrl) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCache(filename, cache);
            loadFile(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            if (withPreviousUrl && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        else {
            return null;
        }
    }

    /**
     * Uses plain startService rather than a foreground start. Once started, the name is held in
     * loadingFilename until a loader result clears it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app214428.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * The ArraySet ignores duplicates, so adding a URL that is already pending has no effect.
     */
    private void addPendingDownload(String srcUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(srcUrl);
    }

    /**
     * Returns true without doing anything more if the URL is already pending. Otherwise it enters
     * the foreground first, and every path that does not start a download calls
     * finishActiveDownload to balance that. A cached entry whose file still exists is reported as
     * already in cache. A cached entry whose file is missing falls through to a fresh download.
     * When offline, or when the URL or map is unusable, it returns false.
     */
    public final boolean startDownload(String srcUrl, boolean overwriteIfCached, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(srcUrl)) {
            return true; // Already downloading
        }
        // The builder is shared with progress updates, so the content text is cleared of any file
        // name left from an earlier download.
        Notification notification = getDownloadNotificationBuilder().setContentText("").build();
        startDownloadForeground(notification);
        if (cache != null && srcUrl != null && srcUrl.length() > 0) {
            if (!overwriteIfCached && cache.isCached(srcUrl)) {
                String cachePath = cache.getPath(srcUrl);
                if ((new File(cachePath)).exists()) {
                    cache.setStatus(srcUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(srcUrl, cachePath);
                    finishActiveDownload();
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                cache.setStatus(srcUrl, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is acceptable here.
                dir.mkdirs();
                // The path is created and stored in the map first, and the intent then reads it
                // back from the map, so both agree on the same location.
                String filePath = cache.createPath(srcUrl);
                cache.setPath(srcUrl, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev230101.app214428.extra.FROM_URI", srcUrl);
                intent.putExtra("com.mivorio.dev230101.app214428.extra.TO_PATH", cache.getPath(srcUrl));
                intent.putExtra("com.mivorio.dev230101.app214428.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY", autoplay);
                // Stamps the cache file name that was active when the download started; the
                // downloader receiver compares it with currentFilename when results arrive.
                intent.putExtra("com.mivorio.dev230101.app214428.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev230101.app214428.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. overwriteIfCached only decides
                // whether the already-cached check above runs.
                intent.putExtra("com.mivorio.dev230101.app214428.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app214428.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Added only after the service start has been requested. The DOWNLOADING broadcast
                // adds the same URL again, which has no effect.
                addPendingDownload(srcUrl);
                return true;
            }
            else {
                finishActiveDownload();
                return false;
            }
        }
        else {
            finishActiveDownload();
            return false;
        }
    }

    private void broadcastAlreadyInCache(String srcUrl, String audioPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FROM_URI", srcUrl);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.TO_PATH", audioPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final String getCachePath() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * A new ServiceBinder wrapping this service is created on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * On Android O and later, the low-importance "audio_cache" channel has to exist before the
     * download notification can be posted on it. The cache is rebuilt if it is missing or is the
     * EMPTY instance. Each receiver is registered only if its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = statusBroadcaster;

        // Register for download broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214428.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app214428.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app214428.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app214428.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214428.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214428.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets savingFilename, so no earlier name can
                // block the next save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets loadingFilename for the same reason, so the next loadFile call is not
                // skipped.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a service that is being torn down.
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
            // savingFilename is cleared before saveIfChanged runs below, so startSaver's duplicate
            // check cannot skip the final save.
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

        // Must run before cache is set to null, because startSaver needs the map; registering it
        // keeps it reachable by filename after this service drops its reference.
        saveIfChanged();

        if (cache != null) {
            // The map stays in the static registry, so its listeners are detached to stop it
            // calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save. An empty
     * currentFilename is ignored by startSaver.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only make sure the service is running. LOAD_CACHE only starts the loader;
     * the active map switches when the LOADED broadcast arrives. START_NOT_STICKY means the system
     * does not recreate the service to redeliver commands after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app214428.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev230101.app214428.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
            // Worked example: with no FILENAME extra and currentFilename "a.cache", "a.cache" is
            // saved. If both are empty, startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The save runs when ONLY_IF_CHANGED is absent or false, or when there are unsaved
            // changes.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev230101.app214428.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev230101.app214428.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev230101.app214428.AudioCache.action.DOWNLOAD")) {
            String srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY_INTENT");
            // The return value is not used, and each branch of startDownload balances its own
            // foreground count.
            startDownload(srcUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev230101.app214428.AudioCache.action.DELETE")) {
            String srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
            deleteItem(srcUrl);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Expects a non-null filename. An empty name always gives false, and so does a name that was
     * never marked.
     */
    static boolean isNotFoundMarked(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            return settings != null && settings.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Merges the cache map registered under filename into the current cache, deletes the
     * file from internal storage if it exists, marks it as not found and unregisters the map.
     *
     * @param filename Name of the cache file to merge and delete.
     * @return True if a cache map was registered under filename, otherwise false.
     */
    private boolean mergeAndDelete(String filename) {
        // The current file is excluded because its map is the one that survives the merge.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap mapInstance = getCache(filename);
            if (mapInstance != null) {
                mapInstance.deleteListener = deleteListener;
                mapInstance.statusListener = statusBroadcaster;
                // The loaded file's map takes in the active entries, then becomes the active map
                // and is registered under currentFilename. As a result, the entries of both files
                // live on under the current name.
                if (mapInstance != cache && cache != null) {
                    mapInstance.mergeFrom(cache);
                }
                cache = mapInstance;
                registerCache(currentFilename, cache);
                // getFileStreamPath resolves the name inside the app's internal files directory.
                // The deletion runs asynchronously and its outcome is ignored.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                            // The result is ignored
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(filePath);
                }
                markNotFound(this, filename);
                // Removes only the old name's registry entry; the merged map remains registered
                // under currentFilename.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * apply() writes the flag asynchronously, and a later isNotFoundMarked for the same name
     * returns true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    final boolean isPendingDownload(String srcUrl) {
        return pendingDownloads != null && srcUrl != null && pendingDownloads.contains(srcUrl);
    }

    /**
     * Resets the set to null once it is empty, matching its lazy creation in addPendingDownload.
     */
    private void removePendingDownload(String srcUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(srcUrl);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Worked example: two downloads raise the count to 2. The first finish leaves 1, so the
     * service stays in the foreground. The second reaches 0, which saves any changes and calls
     * stopForeground(true), removing the notification.
     */
    private void finishActiveDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Both checks return false when there is no active map. They differ only in which map query
     * they use.
     */
    public final boolean hasItem(String srcUrl) {
        return cache != null ? cache.contains(srcUrl) : false;
    }

    public final boolean isItemCached(String srcUrl) {
        return cache != null ? cache.isCached(srcUrl) : false;
    }

    public final boolean downloadItem(String srcUrl) {
        return startDownload(srcUrl, false, false, null);
    }

    /**
     * Deletion is tried only while ConnectivityChecker reports availability and the item is
     * cached; otherwise the method returns false. It returns true before the asynchronous delete
     * finishes, and also when the stored path is empty. If the file is already gone, the entry is
     * reset without any broadcast.
     */
    public final boolean deleteItem(String srcUrl) {
        if (cache != null && srcUrl != null && srcUrl.length() > 0) {
            if (ConnectivityChecker.isAvailable()
                && cache.isCached(srcUrl))
            {
                final String path = cache.getPath(srcUrl);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    // After a successful delete, the entry stays in the map but is
                                    // marked as not downloaded and READY.
                                    cache.setDownloaded(srcUrl, false);
                                    cache.setStatus(srcUrl, CacheItem.Status.READY);
                                    broadcastDeleted(srcUrl, path);
                                }
                                else {
                                    String errorMsg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(srcUrl, errorMsg);
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    }
                    else {
                        cache.setDownloaded(srcUrl, false);
                        cache.setStatus(srcUrl, CacheItem.Status.READY);
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * With no active map, this returns CacheItem.empty() instead of null, and the two path getters
     * below return an empty string.
     */
    public final CacheItem getItem(String srcUrl) {
        return cache != null ? cache.getItem(srcUrl) : CacheItem.empty();
    }

    public final String getItemPath(String srcUrl) {
        return cache != null ? cache.getPath(srcUrl) : "";
    }

    public final String getItemFile(String srcUrl) {
        return cache != null ? cache.getFile(srcUrl) : "";
    }

    /**
     * The retained flag is stored as the map's downloaded flag.
     */
    public final void setItemRetained(String srcUrl, boolean retained) {
        if (cache != null) {
            cache.setDownloaded(srcUrl, retained);
        }
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an empty FILE and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers pass a source URL as filename on the delete and download paths, so FILE holds
     * whichever key the caller used.
     */
    final void broadcastErrorMessage(String filename, String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.ERROR_MESSAGE", errorMsg);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String srcUrl, String cachePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FROM_URI", srcUrl);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.TO_PATH", cachePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A plain LOADED result is acted on only for currentFilename. loadCache then adopts whatever
     * map is now registered under that name and, if it differs from the active map, merges the
     * active entries into it. With MERGE_AND_DELETE, a LOADED result goes to mergeAndDelete, and
     * LOADED is announced only when a registered map was found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFilename)) {
                            loadCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                // CANCELLED, FILE_NOT_FOUND without the merge flag, and ERROR are handled only for
                // the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.MERGE_AND_DELETE", false)) {
                    // For a merge load whose file is missing, the name is only marked as not
                    // found; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Only results for the save in flight are handled. Every outcome clears savingFilename and
     * starts any queued load, and only SAVED moves lastSaveTime forward, so hasChangesSinceSave
     * stays false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214428.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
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
     * Handles results of the SET_DOWNLOADED requests sent by sendSetDownloaded. SAVED fires the
     * autoplay intent if one was requested and announces DOWNLOADED. All three outcomes release
     * the foreground count, but only for URLs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.KEY");
                if (srcUrl != null && srcUrl.length() > 0) {
                    String cachePath = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // Ignored
                            }
                        }
                    }

                    if (isPendingDownload(srcUrl))
                    {
                        removePendingDownload(srcUrl);
                        broadcastDownloaded(srcUrl, cachePath);
                        finishActiveDownload();
                    }
                    else
                    {
                        broadcastDownloaded(srcUrl, cachePath);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.KEY");
                if (srcUrl != null && srcUrl.length() > 0)
                {
                    if (isPendingDownload(srcUrl))
                    {
                        removePendingDownload(srcUrl);
                        finishActiveDownload();
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.KEY");
                if (srcUrl != null && srcUrl.length() > 0)
                {
                    if (isPendingDownload(srcUrl))
                    {
                        removePendingDownload(srcUrl);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the result was started under the active cache file. Each event
     * updates the active map only if the result is current or the map already contains the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String srcUrl;
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.mivorio.dev230101.app214428.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
                if (srcUrl != null && srcUrl.length() > 0) {
                    if (isCurrent || cache.contains(srcUrl)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.TO_PATH");
                        cache.setStatus(srcUrl, CacheItem.Status.DOWNLOADING);
                        // Also tracks downloads that were not started through startDownload. These
                        // are the ones that later reach finishActiveDownload through
                        // isPendingDownload.
                        addPendingDownload(srcUrl);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev230101.app214428.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FROM_URI", srcUrl);
                        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev230101.app214428.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
                if (srcUrl != null && srcUrl.length() > 0) {
                    if (isCurrent || cache.contains(srcUrl)) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.TO_PATH");
                        cache.setDownloaded(srcUrl, true);
                        cache.setStatus(srcUrl, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214428.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // Ignored
                                }
                            }
                        }
                        // Computed before removePendingDownload, because the removal would make
                        // isPendingDownload false.
                        boolean isFinished = isCurrent || isPendingDownload(srcUrl);
                        removePendingDownload(srcUrl);
                        broadcastDownloaded(srcUrl, path);
                        if (isFinished) {
                            finishActiveDownload();
                        }
                    }
                    // Runs whether or not the active map was updated. Worked example: a download
                    // started under "a" finishes after the switch to "b", so it goes to the
                    // updater for "a". If "b" holds the URL, the pending entry was already removed
                    // above. If not, the URL stays pending until the updater's SAVED, CANCELLED or
                    // ERROR result releases it.
                    if (!isCurrent) {
                        String cachePath = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.TO_PATH");
                        sendSetDownloaded(audioCacheFilename, srcUrl, cachePath, intent);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.FileDownloader.broadcast.PROGRESS".equals(action)) {
                srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
                if (srcUrl != null && srcUrl.length() > 0)
                {
                    if (isCurrent || cache.contains(srcUrl)) {
                        // Missing extras default to 0. Worked example: a TO_PATH ending in
                        // "song.mp3" with 5000 of 20000 bytes shows "song.mp3" and a determinate
                        // bar a quarter full.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214428.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214428.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.TO_PATH");
                        String filename = path != null ? fileNameOf(path) : "";
                        downloadNotification = getDownloadNotificationBuilder();
                        Notification notification = downloadNotification.setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.FileDownloader.broadcast.CANCELLED".equals(action)) {
                srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
                if (srcUrl != null && srcUrl.length() > 0) {
                    if (isCurrent || cache.contains(srcUrl)) {
                        cache.setStatus(srcUrl, CacheItem.Status.CANCELLED);
                        // The foreground count is released only for downloads of the current file
                        // or ones still pending, so results for untracked downloads do not lower
                        // it.
                        if (isCurrent || isPendingDownload(srcUrl)) {
                            removePendingDownload(srcUrl);
                            finishActiveDownload();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev230101.app214428.FileDownloader.broadcast.ERROR".equals(action)) {
                srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FROM_URI");
                if (srcUrl != null && srcUrl.length() > 0) {
                    if (isCurrent || cache.contains(srcUrl)) {
                        cache.setStatus(srcUrl, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the URL; otherwise the
                        // generic error broadcast is sent.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastErrorMessage(srcUrl, errorMsg);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(srcUrl)) {
                            removePendingDownload(srcUrl);
                            finishActiveDownload();
                        }
                    }
                }
            }
        }
    }

}
