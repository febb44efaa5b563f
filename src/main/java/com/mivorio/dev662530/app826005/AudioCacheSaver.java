/*
 * Saves a registered download-cache map with Java serialization, in the form AudioCacheLoader.read
 * reads back, and reports SAVED or ERROR as a local broadcast. A service started with
 * startForegroundService must call startForeground soon after creation, so onCreate calls the
 * shared helper first. AudioCacheUpdater calls the same helper with its own id. onDestroy removes
 * the notification once the IntentService has worked through its queue of requests.
 */
package com.mivorio.dev662530.app826005;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files dir and
 * answers SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.mivorio.dev662530.app826005.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev662530.app826005.extra.FILENAME";
    private static final int NOTIFICATION_ID = 5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground, on the channel
     * AudioCacheService uses.
     */
    static void startForeground(Service service, int id) {
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not make a second one, so every call may repeat this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The channel id must match the one created above; versions before O ignore it.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        service.startForeground(id, notification);
    }

    /**
     * Overwrites the file in the app's private files dir. A map that cannot be serialized throws
     * NotSerializableException, which is an IOException. The stream is closed even when writing
     * fails.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(filename)));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When no map is registered under the name, the answer stays ERROR and no file is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even on ERROR, so the requester can tell which save failed.
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
