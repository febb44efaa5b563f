package com.mivorio.dev662530.app826005;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the selected one (SET_DOWNLOADED): the
 * entry KEY gets PATH, is pinned and DOWNLOADED, and the file AUDIO_CACHE_FILENAME is saved. The
 * map registered under that name is used when there is one, else the file is read. The answer,
 * SAVED or ERROR, carries all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev662530.app826005.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.mivorio.dev662530.app826005.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev662530.app826005.extra.";
    private static final int NOTIFICATION_ID = 6;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = AudioCacheLoader.read(this, filename);
                }
                if (map == null) {
                    map = new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
