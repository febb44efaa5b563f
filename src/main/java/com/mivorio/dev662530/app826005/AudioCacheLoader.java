/*
 * Loads a download-cache map saved with Java serialization, one request at a time on the
 * IntentService's worker thread, and reports the outcome as a local broadcast whose action is
 * BROADCAST followed by the result word. The static read is also used by AudioCacheUpdater when no
 * map is registered under a file name, so both share its rule that a missing file gives null.
 */
package com.mivorio.dev662530.app826005;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a saved AudioCacheMap from the app's files dir, registers it with AudioCacheService under
 * its file name and answers LOADED, FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE are
 * echoed in every answer.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.mivorio.dev662530.app826005.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev662530.app826005.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev662530.app826005.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Returns null when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        // Resolves the name inside the app's private files dir, where AudioCacheSaver.write puts
        // it.
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // A file holding another type fails this cast with ClassCastException, which
            // onHandleIntent turns into ERROR.
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // An absent or empty name answers ERROR without touching any file.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // A receiver's filter must list the default category too, because every category of the
        // intent has to be in the filter for it to match.
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is only passed back, and is false when the request lacked it.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
