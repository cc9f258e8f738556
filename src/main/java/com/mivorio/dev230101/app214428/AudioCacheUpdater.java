package com.mivorio.dev230101.app214428;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it was started under, when that file is no longer
 * the current one. SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered one, else the file's) and saves the file, then broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev230101.app214428.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.AUDIO_CACHE_FILENAME");
            String srcUrl = intent.getStringExtra("com.mivorio.dev230101.app214428.extra.KEY");
            String action = "com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = AudioCacheMap.load(this, filename);
                }
                cache.setPath(srcUrl, intent.getStringExtra("com.mivorio.dev230101.app214428.extra.PATH"));
                cache.setDownloaded(srcUrl, true);
                cache.save(this, filename);
                action = "com.mivorio.dev230101.app214428.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }
}
