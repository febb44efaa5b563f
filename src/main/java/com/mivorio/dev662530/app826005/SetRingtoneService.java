package com.mivorio.dev662530.app826005;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Makes an item the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_* value): the file is copied into the matching public folder, entered in
 * the media store and set as the default. An asset is looked up under AUDIO_FOLDER; a remote item
 * is taken from the download cache, else fetched. Answers RINGTONE_SET or ERROR (with the
 * ERROR_MESSAGE extra), both carrying AUDIO_ITEM and RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev662530.app826005.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("No file to use");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, folder, type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            result.putExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AUDIO_ITEM, item);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the audio into the public folder of the type and enters it in the media store: from
     * API 29 the media store makes the file, before that it is written by path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = item.isRemote() ? URLUtil.guessFileName(item.uri, null, null) : new File(item.uri).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(contentUri, values);
            if (uri != null) {
                try {
                    copy(item, folder, getContentResolver().openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // A failed copy leaves no empty row behind.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            String path = new File(dir, name).getAbsolutePath();
            copy(item, folder, new FileOutputStream(path));
            values.put(MediaStore.MediaColumns.DATA, path);
            // An earlier entry for the same file is replaced.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = getContentResolver().insert(contentUri, values);
        }
        if (uri == null) {
            throw new IOException("Unable to add " + name + " to the media store");
        }
        return uri;
    }

    /**
     * An asset is looked up under the folder; a remote item is taken from the download cache, else
     * fetched.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (item.isLocalFile()) {
                in = new FileInputStream(item.uri);
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
                if (path != null && new File(path).exists()) {
                    in = new FileInputStream(path);
                } else {
                    connection = ConnectionHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
                    in = connection.getInputStream();
                }
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
