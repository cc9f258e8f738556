/*
 * A Playlist holds header fields and an ordered track list and has two ways in. PlaylistLoader
 * reads a JSON file into its json field, and the Playlist(loader, context) constructor then builds
 * from that field. A loader made with a playlist writes it back through toJson. PlaylistExpander
 * fills a private Playlist from parallel arrays and hands it out from build only after a full
 * expansion. Both helpers keep their state in a volatile field, so a cancel from another thread is
 * seen at their next check.
 */
package com.mivorio.dev230101.app214428;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. {@link PlaylistLoader} reads and writes it as a JSON file in the
 * app's files, and {@link PlaylistExpander} builds it from parallel string arrays.
 */
class Playlist {

    String id;
    String key;
    String baseUrl;
    String title;
    String cacheDir;
    String extra;
    /**
     * Filled either by the loading constructor or by an expander, in source order.
     */
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    /**
     * Makes the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // json is set only by a load that reached parsing, so the loader must have reached LOADED
        // first; otherwise json is null here.
        JSONObject json = loader.json;
        id = json.optString("id", null);
        key = json.optString("key", null);
        baseUrl = json.optString("baseUrl", null);
        title = json.optString("title", null);
        cacheDir = json.optString("cacheDir", null);
        extra = json.optString("extra", null);
        // A missing or non-array "tracks" gives null, and the loop condition then adds no tracks.
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        // org.json removes a key when it is put with a null value, so a null field is left out of
        // the file and comes back as null through optString's fallback.
        return new JSONObject().put("id", id).put("key", key).put("baseUrl", baseUrl)
                .put("title", title).put("cacheDir", cacheDir).put("extra", extra)
                .put("tracks", array);
    }

    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from the main thread to stop a running load.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Set as soon as the file opens, before any bytes are read.
         */
        long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
            // A loader without a playlist can only load; save reads the playlist.
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file from the app's files.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // A missing file makes FileInputStream throw FileNotFoundException, which propagates
            // while the finally block marks the state FAILED.
            File file = context.getFileStreamPath(filename);
            try (InputStream in = new FileInputStream(file)) {
                lastModified = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, before the bytes are kept; a cancelled load returns
                    // without setting json, and the finally block leaves CANCELLED alone.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // The whole file is decoded as UTF-8 before parsing, and a parse error is rethrown
                // as IOException, so callers only handle one exception type.
                json = new JSONObject(bytes.toString("UTF-8"));
                state = LoadState.LOADED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exit that leaves the state RUNNING, such as a missing file, a read error or
                // bad JSON, becomes FAILED; LOADED and CANCELLED stay as they are.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist to the named file in the app's files, in the form load reads.
         */
        void save(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE replaces any earlier file, and a JSONException from toJson is
                // wrapped in the same way load wraps one.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED, FAILED }

        volatile ExpandState state = ExpandState.PENDING;
        String baseUrl;
        String title;
        String cacheDir;
        String extra;
        /**
         * Reachable only through build, which refuses an unfinished expansion.
         */
        private final Playlist playlist = new Playlist();

        /**
         * Only id and key are fixed now; the other header fields are copied in at build.
         */
        PlaylistExpander(String id, String key) {
            playlist.id = id;
            playlist.key = key;
        }

        /**
         * Makes a track of each index of the parallel arrays; arrays of different lengths fail.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            int count = files.length;
            // For example, 3 files with 2 titles gives FAILED before any track is added.
            if (titles.length != count || descriptions.length != count || trackTypes.length != count) {
                state = ExpandState.FAILED;
                return this;
            }
            for (int i = 0; i < count; i++) {
                // A cancel stops before the next track; tracks already added stay in the private
                // playlist, but build then returns null.
                if (isCancelled()) {
                    return this;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpandState.EXPANDED;
            return this;
        }

        /**
         * @return the expanded playlist, or null when expanding failed or was cancelled
         */
        Playlist build() {
            if (state != ExpandState.EXPANDED) {
                return null;
            }
            // The header fields are read at build time, so values set on the expander after expand
            // still count, and each call returns the same Playlist.
            playlist.baseUrl = baseUrl;
            playlist.title = title;
            playlist.cacheDir = cacheDir;
            playlist.extra = extra;
            return playlist;
        }

        void cancel() {
            // Meant to be called from another thread; the volatile state lets a running expand see
            // it at its next track.
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
