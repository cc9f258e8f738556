/*
 * Runs on an IntentService worker thread, so the file read stays off the main thread. A successful
 * read puts the map into AudioCacheService's registry under the same file name, and only a
 * successful read does so. The outcome then goes out through LocalBroadcastManager, which only
 * reaches receivers in this process.
 */
package com.mivorio.dev230101.app214428;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME in the background and registers its map with AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action starts as LOADED and changes only when the load throws.
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.FILENAME");
        String action = "com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.LOADED";
        try {
            // If load throws, registerCache is skipped and nothing is registered for this file
            // name.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the general one or it would never run.
            action = "com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev230101.app214428.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        // A receiver's IntentFilter must list every category the intent carries, so the filters
        // that receive this have to include DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.FILENAME", filename);
        // The request's flag is passed through unchanged and defaults to false, so the receiver
        // decides what to do with the registered map.
        broadcastIntent.putExtra("com.mivorio.dev230101.app214428.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev230101.app214428.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
