/*
 * Runs playlist requests on the single worker thread of an IntentService, so EXPAND, SAVE and LOAD
 * never overlap and run in the order they were started. Callers share two static fields with the
 * worker: the playlist holder, which a caller seeds with source, modes and detail class before an
 * EXPAND and which EXPAND and a fresh LOAD replace, and the in-memory busy status. onStartCommand
 * marks the request busy on the calling side, onHandleIntent does the work, and each request ends
 * by storing a finished status and sending a local broadcast. toJson and fromJson are the file
 * format used by SAVE and LOAD.
 */
package com.mivorio.dev662530.app826005;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds, saves and loads the podcast screen's playlist, one request at a time, and hands it over
 * through a static holder (getPlaylist / setPlaylist):
 * <ul>
 * <li>EXPAND builds the list from the four track arrays named by the *_RES_ID extras. A PODCAST
 * item is an RSS feed: each of its items with an enclosure becomes a REMOTE item. The list that
 * the holder has when the request runs gives source, modes and detail class. It answers
 * PLAYLIST_EXPANDED, then saves when SAVE_AFTER_EXPANDING is set.</li>
 * <li>SAVE writes the holder's list as JSON to FILENAME in the app's files dir: PLAYLIST_SAVED.</li>
 * <li>LOAD reads it back: PLAYLIST_LOADED when the list is younger than MAX_AGE_MILLISECS (so 0
 * never loads; without the extra any age loads), else PLAYLIST_NOT_LOADED.</li>
 * </ul>
 * Failures answer ERROR with STATUS, the name of ERROR_EXPANDING, ERROR_SAVING or ERROR_LOADING.
 * The last finished status is kept in shared preferences, so it outlives the process; a busy
 * status is kept only in memory, so that work cut off with the process leaves none behind.
 */
public class Podcast33079_PlaylistManager extends IntentService {
    static final String PREFIX = "com.mivorio.dev662530.app826005.Podcast33079.PlaylistManager";
    static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    /**
     * Broadcast actions are this prefix plus PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR; extras are keyed EXTRA plus FILENAME, MAX_AGE_MILLISECS,
     * STATUS and so on.
     */
    static final String BROADCAST = PREFIX + ".broadcast.";
    static final String EXTRA = "com.mivorio.dev662530.app826005.PlaylistManager.extra.";

    private static final String PREFERENCES = "Podcast33079_PlaylistManager";
    /**
     * The preference value is a PlaylistStatus name, read back with valueOf in getStatus.
     */
    private static final String KEY_STATUS = "status";

    /**
     * Written by the worker thread and read by callers on other threads; volatile makes a new list
     * visible at once, but the Playlist object itself can still be changed by its holders.
     */
    private static volatile Playlist playlist;
    /** The request at work, or null when none is. */
    private static volatile PlaylistStatus workingStatus;

    public Podcast33079_PlaylistManager() {
        super("Podcast33079_PlaylistManager");
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The next EXPAND copies source, order, modes and both class names from this list, so it must
     * be set before the EXPAND request runs.
     */
    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * The start of this manager's action and broadcast names.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A LOAD of the file with no age limit (no MAX_AGE_MILLISECS), as AudioService sends it.
     */
    public static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33079_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * The busy status wins; otherwise the last finished status is read from preferences. For
     * example, with no request running and "SAVED" stored, this returns SAVED; with nothing
     * stored, or a name no longer in the enum, it returns IDLE.
     */
    public static PlaylistStatus getStatus(Context context) {
        PlaylistStatus busy = workingStatus;
        if (busy != null) {
            return busy;
        }
        String last = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_STATUS, null);
        try {
            return last != null ? PlaylistStatus.valueOf(last) : PlaylistStatus.IDLE;
        } catch (IllegalArgumentException e) {
            return PlaylistStatus.IDLE;
        }
    }

    /**
     * These checks read only the in-memory field, never preferences, so after a process restart
     * they are all false.
     */
    public static boolean isBusy(Context context) {
        return workingStatus != null;
    }

    public static boolean isExpanding(Context context) {
        return workingStatus == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return workingStatus == PlaylistStatus.SAVING;
    }

    /**
     * Keeps a finished status where it outlives the process and ends the busy one.
     */
    private void setStatus(PlaylistStatus finished) {
        // commit writes synchronously on the worker thread, and the busy status is cleared only
        // after it, so getStatus never falls back to the previous finished status in between;
        // callers broadcast after this, so receivers calling getStatus see the new value.
        getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_STATUS, finished.name()).commit();
        workingStatus = null;
    }

    /**
     * Unknown actions give null, which makes both onStartCommand and onHandleIntent skip the
     * request.
     */
    private static PlaylistStatus busyStatus(String action) {
        if (ACTION_EXPAND.equals(action)) {
            return PlaylistStatus.EXPANDING;
        } else if (ACTION_SAVE.equals(action)) {
            return PlaylistStatus.SAVING;
        } else if (ACTION_LOAD.equals(action)) {
            return PlaylistStatus.LOADING;
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked busy at once, so the screen sees it before the request runs.
        PlaylistStatus busy = intent != null ? busyStatus(intent.getAction()) : null;
        if (busy != null) {
            // Runs on the thread that delivers the start, before the request waits in the queue;
            // onHandleIntent sets the field again when the request really starts, because a
            // request finishing ahead of it clears it to null.
            workingStatus = busy;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        PlaylistStatus busy = busyStatus(action);
        if (busy == null) {
            return;
        }
        workingStatus = busy;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (ACTION_EXPAND.equals(action)) {
            try {
                // The holder is replaced only when expansion succeeds; on failure the previous
                // list stays.
                playlist = expand(intent);
                setStatus(PlaylistStatus.EXPANDED);
                broadcast("PLAYLIST_EXPANDED");
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                broadcastError(PlaylistStatus.ERROR_EXPANDING);
                // Returning here skips the save even when SAVE_AFTER_EXPANDING is set.
                return;
            }
            if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) {
                // EXPANDED has already been stored and broadcast; switching to SAVING keeps the
                // manager busy for the chained save, which then ends with SAVED or ERROR_SAVING,
                // so listeners get two broadcasts.
                workingStatus = PlaylistStatus.SAVING;
                save(filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            save(filename);
        } else {
            // Without the extra the limit is Long.MAX_VALUE, which no list age reaches. With
            // 3600000 and a list saved two hours ago, 7200000 >= 3600000 and the list is not
            // loaded.
            load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", Long.MAX_VALUE));
        }
    }

    //region Expanding

    private Playlist expand(Intent intent) throws IOException, XmlPullParserException {
        Resources resources = getResources();
        // A missing extra gives id 0, for which getStringArray throws Resources.NotFoundException,
        // reported as ERROR_EXPANDING.
        String[] files = resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        String[] types = resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        // The four arrays are read in parallel by index, so row i of each describes the same
        // track.
        if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
            throw new IllegalArgumentException("The track arrays differ in length");
        }

        List<AudioItem> items = new ArrayList<>();
        String title = null;
        for (int i = 0; i < files.length; i++) {
            // valueOf throws IllegalArgumentException for a name that is not an AudioItem.Type.
            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
            if (type == AudioItem.Type.PODCAST) {
                // A PODCAST row adds its feed's episodes in feed order instead of a row of its
                // own.
                String channelTitle = readFeed(files[i], items);
                // The first feed with a channel title names the list; a feed whose title is null
                // leaves the choice to a later feed.
                if (title == null) {
                    title = channelTitle;
                }
            } else {
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = type;
                items.add(item.build());
            }
        }

        // Read once into a local so that a setPlaylist during the build does not mix two lists'
        // settings. Without a holder list the source is null, so the new list has an empty folder
        // and a null id, and isSameAs is false against any other list.
        Playlist description = playlist;
        Playlist.Builder builder = new Playlist.Builder(null);
        if (description != null) {
            builder.source = description.source;
            builder.order = description.order;
            builder.shuffleMode = description.shuffleMode;
            builder.repeatMode = description.repeatMode;
            builder.detailClassName = description.detailClassName;
            builder.activityClassName = description.activityClassName;
        }
        builder.title = title;
        builder.items = items;
        // This time is what LOAD later compares with MAX_AGE_MILLISECS.
        builder.timestamp = System.currentTimeMillis();
        return builder.build();
    }

    /**
     * Adds the feed's items that have an enclosure and returns the channel's title. A document
     * without an RSS channel is no feed.
     */
    private static String readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
        HttpURLConnection connection = ConnectionHelper.openConnection(url,
                "application/rss+xml, application/xml, text/xml, */*", null, 30000, 60000);
        try {
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed tags arrive with their prefix in the name, such as
            // "itunes:duration", which is what the checks below compare against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            String channelTitle = null;
            boolean hasChannel = false;
            AudioItem.Builder item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new AudioItem.Builder();
                        item.type = AudioItem.Type.REMOTE;
                    } else if ("channel".equals(name)) {
                        hasChannel = true;
                    } else if (item == null) {
                        if ("title".equals(name) && channelTitle == null) {
                            channelTitle = parser.nextText().trim();
                        }
                    } else if ("enclosure".equals(name)) {
                        // An enclosure without a url attribute leaves the uri null, and the item
                        // is then dropped at its end tag.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    // Items without an enclosure URL, such as text-only posts, are left out; album
                    // takes the channel title known at this point.
                    if (item.uri != null && item.uri.length() > 0) {
                        item.album = channelTitle;
                        items.add(item.build());
                    }
                    item = null;
                }
            }
            // Checked only after the whole document has been read; the exception ends the whole
            // expansion as ERROR_EXPANDING.
            if (!hasChannel) {
                throw new XmlPullParserException("No RSS channel in " + url);
            }
            return channelTitle;
        } finally {
            // Disconnects on success and on any parse or read failure.
            connection.disconnect();
        }
    }

    /**
     * Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable.
     */
    static int parseDuration(String text) {
        // Each part shifts the total by 60: "1:02:03" gives ((1 * 60) + 2) * 60 + 3 = 3723 and
        // "45" gives 45, while "" or "1:xx" makes parseInt throw and gives 0.
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    //endregion

    //region Saving and loading

    private void save(String filename) {
        Playlist current = playlist;
        // No list or no file name stores ERROR_SAVING without touching any file.
        if (current == null || filename == null || filename.length() == 0) {
            broadcastError(PlaylistStatus.ERROR_SAVING);
            return;
        }
        try {
            // getFileStreamPath points into the app's files dir, and FileOutputStream replaces any
            // earlier contents of that file.
            Writer writer = new OutputStreamWriter(new FileOutputStream(getFileStreamPath(filename)), "UTF-8");
            try {
                writer.write(toJson(current).toString());
            } finally {
                // Closing flushes the writer, so a write error can surface here and is reported as
                // ERROR_SAVING.
                writer.close();
            }
            setStatus(PlaylistStatus.SAVED);
            broadcast("PLAYLIST_SAVED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcastError(PlaylistStatus.ERROR_SAVING);
        }
    }

    private void load(String filename, long maxAgeMillis) {
        // A missing or empty file name counts as nothing saved, answered as NOT_LOADED rather than
        // as an error.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            setStatus(PlaylistStatus.NOT_LOADED);
            broadcast("PLAYLIST_NOT_LOADED");
            return;
        }
        try {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                char[] buffer = new char[8192];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            // fromJson throws JSONException when a required key is absent, which is reported as
            // ERROR_LOADING.
            Playlist loaded = fromJson(new JSONObject(text.toString()));
            if (System.currentTimeMillis() - loaded.timestamp >= maxAgeMillis) {
                setStatus(PlaylistStatus.NOT_LOADED);
                broadcast("PLAYLIST_NOT_LOADED");
                return;
            }
            // A list that is too old leaves the holder unchanged. The loaded list starts with no
            // current index, since the file does not store one.
            playlist = loaded;
            setStatus(PlaylistStatus.LOADED);
            broadcast("PLAYLIST_LOADED");
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(PlaylistStatus.ERROR_LOADING);
        }
    }

    /**
     * Only settings and items are written; the current index and play state are not.
     * JSONObject.put with a null value stores no key, so null fields are left out and read back as
     * null by optString.
     */
    static JSONObject toJson(Playlist list) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("source", list.source);
        json.put("title", list.title);
        json.put("detailClassName", list.detailClassName);
        json.put("activityClassName", list.activityClassName);
        json.put("timestamp", list.timestamp);
        json.put("order", list.order.name());
        json.put("shuffleMode", list.shuffleMode.name());
        json.put("repeatMode", list.repeatMode.name());
        JSONArray items = new JSONArray();
        for (AudioItem item : list.items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("album", item.album);
            entry.put("albumTrack", item.albumTrack);
            entry.put("artist", item.artist);
            entry.put("date", item.date);
            entry.put("duration", item.duration);
            // Every item must have a type here, or name() throws.
            entry.put("type", item.type.name());
            items.put(entry);
        }
        json.put("items", items);
        return json;
    }

    /**
     * Required keys are timestamp, order, shuffleMode, repeatMode and items, plus uri and type in
     * each item; a missing one throws JSONException, while the other keys fall back to defaults.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.source = json.optString("source", null);
        builder.title = json.optString("title", null);
        builder.detailClassName = json.optString("detailClassName", null);
        // The default "" matches what Playlist.Builder(null) sets, so a missing key gives the same
        // value as a new list.
        builder.activityClassName = json.optString("activityClassName", "");
        builder.timestamp = json.getLong("timestamp");
        builder.order = Playlist.SortOrder.valueOf(json.getString("order"));
        builder.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray items = json.getJSONArray("items");
        builder.items = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = entry.getString("uri");
            item.title = entry.optString("title", null);
            item.description = entry.optString("description", null);
            item.album = entry.optString("album", null);
            item.albumTrack = entry.optString("albumTrack", null);
            item.artist = entry.optString("artist", null);
            item.date = entry.optString("date", null);
            item.duration = entry.optInt("duration", 0);
            item.type = AudioItem.Type.valueOf(entry.getString("type"));
            builder.items.add(item.build());
        }
        return builder.build();
    }

    //endregion

    private void broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // IntentFilter requires each category of the intent to be in the receiver's filter, so
        // receivers must list CATEGORY_DEFAULT; the broadcast stays within this process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(PlaylistStatus error) {
        // The error is stored first, which also ends the busy status, before the ERROR broadcast
        // goes out.
        setStatus(error);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATUS", error.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
