package com.mivorio.dev662530.app826005;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and the repeat and shuffle modes that
 * decide which track follows. The source names where the list comes from, for example
 * "Podcast33079/podcast_playlist_826005_662530_33079": the part before the last '/' is the
 * playlist's asset folder and module name, and the whole source is its id, so two lists built
 * from the same source are the same playlist (isSameAs).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    public static class Builder {
        public enum State { LOADING, CANCELLED, COMPLETE }

        public String source;
        public String title;
        public SortOrder order = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;
        public State state = State.COMPLETE;
        public List<AudioItem> items;
        public long timestamp;
        /** The class of the screen that builds the list. */
        String activityClassName;

        public Builder(Context context) {
            activityClassName = context != null ? context.getClass().getName() : "";
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    private static Random random;

    public final String id;
    public final String source;
    public final SortOrder order;
    public final String folder;
    public ShuffleMode shuffleMode;
    public final long timestamp;
    public RepeatMode repeatMode;
    public final String detailClassName;
    public final List<AudioItem> items;
    public final String title;
    public AudioService.State state = AudioService.State.Stopped;
    public final String activityClassName;
    public final String moduleName;
    private int currentIndex = -1;

    Playlist(Builder builder) {
        source = builder.source;
        id = source;
        int slash = source != null ? source.lastIndexOf('/') : -1;
        folder = slash > 0 ? source.substring(0, slash) : "";
        moduleName = folder;
        order = builder.order;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        detailClassName = builder.detailClassName;
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        title = builder.title;
        activityClassName = builder.activityClassName;
    }

    /**
     * Sets up the shared state that shuffling uses.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's track types hold a PODCAST item, which is expanded into episodes.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Podcast33079_track_types);
        return Arrays.asList(types).contains(AudioItem.Type.PODCAST.name());
    }

    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0, n = items.size(); i < n; i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns false, and leaves the current index, when the index is outside the list.
     */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves to the previous track. From the first track it wraps to the last one when all tracks
     * repeat, and stays on the first otherwise.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex = Math.min(currentIndex, count) - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves to the track that follows and returns false when there is none, leaving the index as
     * it was. When a track ends (AUTOMATIC) under ONE_TRACK it is played again; when the last
     * track ends or is skipped it wraps to the first only under ALL_TRACKS. Shuffle picks any
     * other track.
     */
    public boolean next(Advance advance) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            ensureInitialized();
            int index = random.nextInt(count - 1);
            currentIndex = (index >= currentIndex && currentIndex >= 0) ? index + 1 : index;
            return true;
        }
        if (currentIndex + 1 < count) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }
}
