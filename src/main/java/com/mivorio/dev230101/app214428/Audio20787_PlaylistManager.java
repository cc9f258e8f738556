/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and records progress in a status field that is
 * mirrored to private SharedPreferences under the key "STATUS". A load reads a file through
 * Playlist.PlaylistLoader, may reject it by age, stores it in the static currentPlaylist and
 * broadcasts its id. An expand builds a new playlist from four resource string arrays plus fields
 * of currentPlaylist, replaces currentPlaylist and can then save it, while a save writes
 * currentPlaylist to a named file, so expand and save need a playlist to be loaded or set first. A
 * cancel is handled in onStartCommand on the main thread, which flips volatile flags and states
 * that the worker checks. Static helpers let other components read the persisted status without
 * binding to the service.
 */
package com.mivorio.dev230101.app214428;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist files
 * in a background thread.
 * <p>
 * The Intent should have the fields:
 * <ul>
 *     <li>action: {@link Audio20787_PlaylistManager#ACTION_LOAD}, {@link Audio20787_PlaylistManager#ACTION_EXPAND}
 *     or {@link Audio20787_PlaylistManager#ACTION_SAVE}</li>
 *     <li>extra {@link Audio20787_PlaylistManager#EXTRA_FILENAME}</li>
 * </ul><br>
 * When the service is finished loading, expanding or saving a playlist it will publish a local
 * broadcast Intent. When loading fails an extra field {@link #EXTRA_STATUS}
 * shows the result.
 * </p>
 * <p>To cancel loading or expanding the current playlist, send an Intent to the service with the
 * action {@link Audio20787_PlaylistManager#ACTION_CANCEL}.</p>
 * <p>Broadcasts are sent through {@link LocalBroadcastManager} so that they remain within the
 * application.</p>
 */
public class Audio20787_PlaylistManager extends IntentService {

    /**
     * The action and extra keys are private, so code outside this class gets a load intent from
     * createLoadIntent and cannot reference these constants by name.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, without the Audio20787
     * segment, so getPrefix does not build them.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When this extra is absent, onHandleIntent falls back to one day, while createLoadIntent
     * always sends 0 to turn the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev230101.app214428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each broadcast adds CATEGORY_DEFAULT, and an IntentFilter must list every category an intent
     * carries to match, so receivers' filters need that category.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.broadcast.ERROR";

    /**
     * Persisting the status under this name lets readStatus and the is... helpers answer from any
     * Context, even when no service instance exists.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager";

    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is the input for expand and save and is
     * also replaced through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio20787_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio20787_PlaylistManager");
    }

    /**
     * The returned intent is meant for startService; because maxAge is 0, loadPlaylist accepts the
     * file whatever its lastModified time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio20787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);       //  0 disables the age check
        return intent;
    }

    /**
     * Returns null for a stale, failed, cancelled or unreadable file and sets the matching status,
     * except on cancel, where status stays LOADING and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before load so the age is measured from when loading
                // began, not from when it finished.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // Skip if loading was cancelled or failed
                if (!playlistLoader.isCancelled() &&
                        playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    if (maxAge > 0) {
                        // Example: start 100,000,000, lastModified 20,000,000 and maxAge
                        // 86,400,000 give age 80,000,000, which passes; a lastModified after start
                        // gives a negative age and is also treated as stale.
                        long age = start - playlistLoader.lastModified;
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            // Returns null, so onHandleIntent sends PLAYLIST_NOT_LOADED with
                            // status STALE.
                            return playlist;
                        }
                    }
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or missing files would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is not
     * the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix matches the action, broadcast and preference names, but not the extra keys, which
     * omit the Audio20787 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev230101.app214428.Audio20787.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Wraps the playlist in a fresh loader and writes it, then broadcasts PLAYLIST_SAVED or an
     * error carrying ERROR_SAVING; a null or empty filename or a null playlist fails without
     * touching the file system.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here means onDestroy sees this save loader, and its status
            // != SAVING test keeps a running save from being marked cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field and preference are updated together so the worker's own broadcasts and other
     * components' readStatus calls see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Construct a local broadcast Intent
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast locally
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, which is acceptable because setStatus is only reached from the
     * worker-thread paths in onHandleIntent.
     */
    private void writeStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, letting receivers tell a cancel from a load, expand
     * or save error; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value written by any
     * instance, not only a running one.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so the broadcast helpers
        // can rely on broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless a save is in progress; the loader's
        // state is set directly, while the expander is stopped through cancel().
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; IntentService delivers intents here one after another, so a
     * cancel queued behind a long job would be seen too late, which is why onStartCommand handles
     * it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load,
                // including the empty-filename case until it is overwritten.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maxAge is 24 * 3600 * 1000 = 86,400,000 ms, one day.
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The cancel checks run before the null check, so a cancelled load is reported
                    // as CANCELLED_LOADING through BROADCAST_ERROR rather than as
                    // PLAYLIST_NOT_LOADED.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Has loading or expanding been cancelled?
                    if (cancelled ||
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Signal loading failed but not cancelled
                        Intent localIntent = new Intent();
                        // Reached when loading was not cancelled but produced nothing; the status
                        // extra then holds the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add the status and the filename
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcast locally
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Signal loading succeeded with the filename and playlist ID
                        if (playlist != null) {
                            // Construct a local broadcast Intent
                            Intent localIntent = new Intent();
                            // sets the general action to be performed (PLAYLIST_LOADED)
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            // Add the default category to the set of categories
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast locally
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field keeps one playlist for the whole expansion even
                // if setCurrentPlaylist is called meanwhile.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    String playlistID = loadedPlaylist.id;
                    // Each id defaults to 0 and must name a string-array resource, since
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // still leads to savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion started skips the expander and
                    // reports CANCELLED_EXPANDING with the loaded playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        // Returns a Resources instance for the application's package
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.key);
                            if (playlistExpander != null) {
                                // expand the playlist from resource string arrays
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copying these fields before expand keeps the base URL, title,
                                // cache directory and extra data of the loaded playlist in the
                                // built one.
                                playlistExpander.baseUrl = loadedPlaylist.baseUrl;
                                playlistExpander.title = loadedPlaylist.title;
                                playlistExpander.cacheDir = loadedPlaylist.cacheDir;
                                playlistExpander.extra = loadedPlaylist.extra;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Has expanding been cancelled or failed?
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist == null) {
                            // Signal expanding failed but not cancelled
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        } else {
                            // Signal expanding succeeded
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, before it replaces currentPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            // Replace the loaded playlist with the expanded playlist
                            // and broadcast an Intent with its ID in the extra data
                            if (playlist != null) {
                                // Construct a local broadcast Intent
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // reading it get the expanded playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Broadcast locally
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    // Without a loaded or set playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save always uses currentPlaylist; if none was loaded or set, savePlaylist
                // replaces SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * load or expand that is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, where
        // ACTION_CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
