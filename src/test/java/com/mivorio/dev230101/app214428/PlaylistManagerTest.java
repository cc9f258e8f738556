/*
 * Tests the playlist service by running each intent synchronously through onHandleIntent on a
 * freshly built service, then idling. setUp writes list.json, a one-track playlist, into app
 * storage and clears the static current playlist that persists between tests. It also records the
 * five playlist broadcasts. Outcomes are checked through the status that readStatus returns from
 * shared preferences, the broadcast suffix sequence, and the static current playlist.
 */
package com.mivorio.dev230101.app214428;

import static com.mivorio.dev230101.app214428.AndroidHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name, as
     * built by action and in setUp.
     */
    private static final String PREFIX = Audio20787_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.mivorio.dev230101.app214428.PlaylistManager.extra.";

    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        reset();
        // The current playlist is static, so without this a playlist loaded by an earlier test
        // would be visible here.
        Audio20787_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // Mode 0 is MODE_PRIVATE, which replaces any earlier list.json. getFileStreamPath later
        // resolves this same file.
        try (OutputStream out = app().openFileOutput("list.json", 0)) {
            out.write(("{\"id\":\"p1\",\"key\":\"k1\",\"baseUrl\":\"http://127.0.0.1/\",\"title\":\"Talks\","
                    + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"first\",\"type\":\"mp3\"}]}")
                    .getBytes("UTF-8"));
        }
    }

    private Audio20787_PlaylistManager handle(Intent intent) throws Exception {
        Audio20787_PlaylistManager manager = Robolectric.buildService(Audio20787_PlaylistManager.class, intent).create().get();
        // onHandleIntent is called directly, so the work finishes on the test thread before idle
        // delivers the broadcasts.
        manager.onHandleIntent(intent);
        idle();
        return manager;
    }

    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, app(), Audio20787_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(int titlesResId) {
        // Framework string arrays serve as ready-made resources. Files, descriptions and types
        // always use the same array, so passing a different titles array gives arrays of unequal
        // length.
        return action("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
    }

    private PlaylistStatus status() {
        return Audio20787_PlaylistManager.readStatus(app());
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        handle(Audio20787_PlaylistManager.createLoadIntent(app(), "list.json"));

        assertEquals(PlaylistStatus.FRESH, status());
        Intent loaded = last(broadcasts, "PLAYLIST_LOADED");
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist.Track track = Audio20787_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        assertEquals(asList("a.mp3", "A", "first", "mp3"), asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        handle(Audio20787_PlaylistManager.createLoadIntent(app(), "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last(broadcasts, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported as ERROR_LOADING on the ERROR broadcast, not as
        // PLAYLIST_NOT_LOADED.
        handle(Audio20787_PlaylistManager.createLoadIntent(app(), ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", last(broadcasts, "ERROR").getStringExtra(EXTRA + "STATUS"));

        // Without the max-age extra, a file older than 24 hours is stale
        File file = app().getFileStreamPath("list.json");
        // 25 * 3600 * 1000 = 90000000 ms back-dates the file by 25 hours, one hour past the
        // 24-hour limit. The plain LOAD action below carries no max-age extra.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        handle(action("LOAD", "list.json"));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Audio20787_PlaylistManager.getCurrentPlaylist());
        assertEquals(asList("PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_NOT_LOADED"), names(broadcasts));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        handle(Audio20787_PlaylistManager.createLoadIntent(app(), "list.json"));

        // SAVE_AFTER_EXPANDING makes the one intent produce both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED, and write expanded.json.
        handle(expand(android.R.array.emailAddressTypes).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(broadcasts));
        assertEquals("p1", last(broadcasts, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] types = app().getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist expanded = Audio20787_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the very object handed to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals(asList("p1", "k1", "Talks", "http://127.0.0.1/"),
                asList(expanded.id, expanded.key, expanded.title, expanded.baseUrl));
        // Tracks come from the arrays: the count is the array length, not the loaded single track,
        // and track 1's file is array entry 1.
        assertEquals(types.length, expanded.tracks.size());
        assertEquals(types[1], expanded.tracks.get(1).file);
        assertTrue(app().getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandFailuresAreReported() throws Exception {
        // setUp cleared the current playlist, so expanding with nothing loaded fails.
        handle(expand(android.R.array.emailAddressTypes));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        // Arrays of different lengths
        handle(Audio20787_PlaylistManager.createLoadIntent(app(), "list.json"));
        handle(expand(android.R.array.phoneTypes));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("p1", last(broadcasts, "ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The failed expansion leaves the loaded one-track playlist unchanged.
        assertEquals(1, Audio20787_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void savesTheCurrentPlaylistForALaterLoad() throws Exception {
        handle(action("SAVE", "copy.json"));
        // Saving with no current playlist fails with ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", last(broadcasts, "ERROR").getStringExtra(EXTRA + "STATUS"));

        handle(Audio20787_PlaylistManager.createLoadIntent(app(), "list.json"));
        handle(action("SAVE", "copy.json"));
        assertEquals("copy.json", last(broadcasts, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the playlist forces the next load to rebuild it from copy.json rather than keep
        // the one already set.
        Audio20787_PlaylistManager.setCurrentPlaylist(null);

        handle(Audio20787_PlaylistManager.createLoadIntent(app(), "copy.json"));
        Playlist copy = Audio20787_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList("p1", "k1", "Talks"), asList(copy.id, copy.key, copy.title));
        assertEquals("a.mp3", copy.tracks.get(0).file);
    }

    @Test
    public void cancelStopsTheQueuedLoad() throws Exception {
        Intent load = Audio20787_PlaylistManager.createLoadIntent(app(), "list.json");
        Audio20787_PlaylistManager manager = Robolectric.buildService(Audio20787_PlaylistManager.class, load).create().get();

        // The cancel goes through onStartCommand before the load is handled, so the load ends as
        // CANCELLED_LOADING with only an ERROR broadcast.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(load);
        idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(asList("ERROR"), names(broadcasts));
        assertNull(Audio20787_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesTellTheStoredStatus() {
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // commit writes synchronously, so readStatus sees the stored name at once. Each
            // predicate is checked against every status; for example, EXPANDING counts as both
            // loading-or-expanding and saving-or-expanding.
            app().getSharedPreferences("com.mivorio.dev230101.app214428.Audio20787.PlaylistManager", 0)
                    .edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            assertEquals(stored == PlaylistStatus.EXPANDING, Audio20787_PlaylistManager.isExpanding(app()));
            assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                    Audio20787_PlaylistManager.isLoadingOrExpanding(app()));
            assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                    Audio20787_PlaylistManager.isSavingOrExpanding(app()));
        }
    }
}
