package com.mivorio.dev662530.app826005;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the current item of a playlist with a MediaPlayer: a remote item from the download cache
 * when it is cached there and streamed otherwise, an asset from the playlist's asset folder, a
 * local file, or a live stream. It holds audio focus and a notification while playing and tells
 * the screens what happens through local broadcasts: STATE_CHANGED, POSITION_CHANGED (every
 * second while playing), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocus, Focused }

    static final String ACTION = "com.mivorio.dev662530.app826005.audio.action.";
    static final String EXTRA = "com.mivorio.dev662530.app826005.extra.";
    static final String BROADCAST = "com.mivorio.dev662530.app826005.broadcast.";
    /** The shared download cache that the screens select. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /** Set by the screens; 2 for the podcast screens. Sent back in STATE_CHANGED. */
    int playerType;
    int currentIndex = -1;
    State state = State.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioFocusRequest focusRequest;
    private boolean updateNeeded;
    private boolean active;
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean pausedByFocusLoss;
    /** Milliseconds to seek to once the player is prepared, or -1. */
    private int pendingSeek = -1;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private final Handler handler = new Handler();
    private BroadcastReceiver playlistReceiver;
    private Intent waitingPlayIntent;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                updateResumeState();
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The playlist manager expanded a feed again: its list replaces the one held here when it is
     * the same playlist.
     */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null) {
                onFeedChanged(playlist.source);
            }
        }
    };

    /**
     * Starts the prepared player, then calls the onPrepared hook, which subclasses override to
     * change what is shown.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            prepared = true;
            if (pendingSeek > 0 && player != null && player.supports(AudioPlayer.Operation.SEEK_TO)) {
                mediaPlayer.seekTo(pendingSeek);
            }
            pendingSeek = -1;
            mediaPlayer.start();
            AudioService.this.onPrepared(mediaPlayer);
        }
    };

    //region Service

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioFocusHelper = new AudioFocusHelper(this, this);
        IntentFilter filter = new IntentFilter(Podcast33079_PlaylistManager.getPrefix() + ".broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(feedReceiver, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only makes sure the service runs.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        broadcastManager.unregisterReceiver(feedReceiver);
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(getPrimaryNotificationId());
        notificationManager.cancel(getSecondaryNotificationId());
        super.onDestroy();
    }

    //endregion

    //region Actions and notification ids (SoundboardService has its own)

    int getPrimaryNotificationId() {
        return 1;
    }

    int getSecondaryNotificationId() {
        return 2;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    //endregion

    //region Hooks

    protected void onFeedItemChanged(String feedUrl, long itemId) {
        onFeedChanged(feedUrl);
    }

    /**
     * Takes the playlist manager's newly expanded list of the feed (named by the playlist's
     * source) when it is the list held here, keeping the current item.
     */
    protected void onFeedChanged(String feedUrl) {
        Playlist expanded = Podcast33079_PlaylistManager.getPlaylist();
        if (expanded != null && EqualsHelper.equal(feedUrl, expanded.source) && expanded.isSameAs(playlist)) {
            setPlaylist(expanded);
        }
    }

    /**
     * The play position of an item is kept as its progress in the download cache, where the
     * screens resume from. Save: the position of the item being left.
     */
    protected void saveResumeState() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        int position = getCurrentPosition();
        if (cache != null && position >= 0 && getCurrentItem() != AudioItem.empty()) {
            cache.setProgress(getCurrentItem().uri, position);
        }
    }

    /**
     * An item started with no position of its own resumes where it was left.
     */
    protected void restoreResumeState() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && pendingSeek < 0) {
            pendingSeek = cache.getProgress(getCurrentItem().uri);
        }
    }

    /**
     * An item played to its end starts again from the beginning.
     */
    protected void clearResumeState() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null) {
            cache.setProgress(getCurrentItem().uri, 0);
        }
    }

    /**
     * Keeps the saved position current while playing.
     */
    protected void updateResumeState() {
        saveResumeState();
    }

    /**
     * The current item's status in the download cache follows the playback state, as the list's
     * CacheSyncTask sets it, so the screens show it from there.
     */
    protected void updateCacheStatus() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache == null || getCurrentItem() == AudioItem.empty() || state == State.Preparing) {
            return;
        }
        cache.setStatus(getCurrentItem().uri, state == State.Paused ? CacheItem.Status.PAUSED
                : state == State.Stopped ? CacheItem.Status.STOPPED
                : isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
    }

    /**
     * The item that playback leaves loses its PLAYING or STREAMING mark, as the list's
     * CacheSyncTask sets a stale one to STOPPED; a PAUSED mark stays.
     */
    protected void clearCacheStatus() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        CacheItem.Status status = cache != null ? cache.getStatus(getCurrentItem().uri) : null;
        if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
            cache.setStatus(getCurrentItem().uri, CacheItem.Status.STOPPED);
        }
    }

    //endregion

    //region Queries

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * When the new list holds the current item too, the current index follows it there.
     */
    public void setPlaylist(Playlist playlist) {
        AudioItem current = getCurrentItem();
        this.playlist = playlist;
        if (playlist != null && current != AudioItem.empty()) {
            int index = playlist.indexOf(current.uri);
            if (index != -1) {
                currentIndex = index;
                playlist.setCurrentIndex(index);
                playlist.state = state;
            }
        }
    }

    /**
     * The item being played or last played, or AudioItem.empty() when there is none.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /**
     * Milliseconds, or -1 when no player is prepared.
     */
    public int getCurrentPosition() {
        return (player != null && prepared) ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or 0 when unknown.
     */
    public int getDuration() {
        return (player != null && prepared) ? Math.max(0, player.mediaPlayer.getDuration()) : 0;
    }

    public int getPlayerType() {
        return playerType;
    }

    public State getState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A screen that changed what it shows asks for the state again: it is broadcast at once.
     */
    public void setUpdateNeeded(boolean updateNeeded) {
        this.updateNeeded = updateNeeded;
        if (updateNeeded) {
            updatePlaybackState();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while a remote item that is not in the download cache is played.
     */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache && state != State.Stopped;
    }

    /**
     * The no_track text when nothing is playing.
     */
    public String getNowPlayingText() {
        return (state != State.Stopped && nowPlayingText.length() > 0) ? nowPlayingText : getString(R.string.no_track);
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri.length() > 0 ? item.uri : getString(R.string.no_track);
    }

    //endregion

    //region Audio focus

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        // Built once, so abandoning passes the request that gained focus.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            if (abandoned) {
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    /**
     * A lasting loss pauses for good; a short loss pauses until focus comes back.
     */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (pausedByFocusLoss && state == State.Paused) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioFocus = AudioFocus.NoFocus;
            pause(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            pause(false);
        }
    }

    //endregion

    //region Playback

    /**
     * PLAY: TRACK_INDEX (default: the playlist's current track, else the first), SEEK_TO in
     * milliseconds, TITLE for the now-playing text and PLAYER_TYPE. When the intent names a
     * playlist (PLAYLIST_ID) that this service does not hold, PLAYLIST_LOAD_INTENT is sent to the
     * playlist manager whose broadcasts start with PLAYLIST_MANAGER_PREFIX, and play goes on once
     * the list is loaded.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (playlistId != null && loadIntent != null && prefix != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylistAndPlay(intent, prefix, loadIntent);
            return;
        }
        playFromIntent(intent);
    }

    private void playFromIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        active = true;

        if (index == currentIndex && player != null && state != State.Stopped) {
            // Same track: resume it when paused, else only move to the asked position.
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startItem(index, seekTo, title);
    }

    private void loadPlaylistAndPlay(Intent playIntent, String prefix, PendingIntent loadIntent) {
        waitingPlayIntent = playIntent;
        if (playlistReceiver == null) {
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    Intent pending = waitingPlayIntent;
                    waitingPlayIntent = null;
                    Playlist loaded = Podcast33079_PlaylistManager.getPlaylist();
                    if (intent.getAction().endsWith(".PLAYLIST_LOADED") && loaded != null && pending != null) {
                        playlist = loaded;
                        playFromIntent(pending);
                    } else {
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + ".broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            waitingPlayIntent = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Opens the item at index in a new player and prepares it; preparedListener starts it.
     */
    private void startItem(int index, int seekTo, String title) {
        AudioItem item = playlist.getItem(index);
        saveResumeState();
        clearCacheStatus();
        releasePlayer();
        currentIndex = index;
        playlist.setCurrentIndex(index);
        streaming = false;
        playingFromCache = false;
        pendingSeek = seekTo;
        restoreResumeState();
        nowPlayingText = (title != null && title.length() > 0) ? title : getCurrentTitle();

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (item.isLocalFile()) {
                mediaPlayer.setDataSource(item.uri);
            } else {
                String cachedPath = getCachedPath(item.uri);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                    playingFromCache = true;
                } else {
                    mediaPlayer.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mediaPlayer.release();
            onPlaybackError(item);
            return;
        }

        player = new AudioPlayer(mediaPlayer, item.type.isLiveStream());
        requestAudioFocus();
        setState(State.Preparing);
        broadcastTrackChanged();
        broadcastNowPlayingText();
        updateNotification(nowPlayingText);
        updatePlaybackState();
        mediaPlayer.prepareAsync();
    }

    /**
     * The downloaded copy of a remote file, when the shared cache holds one that still exists.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        if (player != null && prepared && state == State.Paused) {
            pausedByFocusLoss = false;
            requestAudioFocus();
            player.mediaPlayer.start();
            onPrepared(player.mediaPlayer);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackState();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        clearResumeState();
        releasePlayer();
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            startItem(playlist.getCurrentIndex(), -1, null);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError(getCurrentItem());
        return true;
    }

    private void onPlaybackError(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(getPrimaryNotificationId());
        broadcastError(getString(R.string.failed_to_open_url, item.uri));
        updatePlaybackState();
    }

    /**
     * userRequest false means the pause came from a short loss of audio focus, so regaining
     * focus resumes. A live stream cannot pause and is stopped instead.
     */
    void pause(boolean userRequest) {
        if (state == State.Preparing) {
            stopPlayback();
        } else if (state == State.Playing && player != null) {
            if (!player.supports(AudioPlayer.Operation.PAUSE)) {
                stopPlayback();
                return;
            }
            player.mediaPlayer.pause();
            pausedByFocusLoss = !userRequest;
            setState(State.Paused);
            stopForeground(false);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.status_paused) + ")");
            broadcastPosition();
            updatePlaybackState();
        }
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            play(intent);
        }
    }

    /**
     * Plays the URL that is the intent's data, as a one-item playlist.
     */
    void playUrl(Intent intent) {
        saveResumeState();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = intent.getDataString();
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.items = new ArrayList<>(Collections.singletonList(item.build()));
        playlist = builder.build();
        currentIndex = -1;
        startItem(0, -1, null);
    }

    /**
     * Moves to the next track; it plays when something was playing or paused.
     */
    void skip() {
        if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
            changeTrack();
        }
    }

    void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            changeTrack();
        }
    }

    private void changeTrack() {
        if (state != State.Stopped) {
            startItem(playlist.getCurrentIndex(), -1, null);
        } else {
            currentIndex = playlist.getCurrentIndex();
            broadcastTrackChanged();
        }
    }

    void rewind() {
        seekTo(0);
    }

    public void seekTo(int millis) {
        if (player == null || !player.supports(AudioPlayer.Operation.SEEK_TO)) {
            return;
        }
        if (prepared) {
            player.seekTo(millis);
        } else {
            pendingSeek = millis;
        }
    }

    /**
     * The screens hear the new position once the player has moved there.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcastPosition();
    }

    void stopPlayback() {
        saveResumeState();
        releasePlayer();
        setState(State.Stopped);
        active = false;
        pausedByFocusLoss = false;
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(getPrimaryNotificationId());
        updatePlaybackState();
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
        prepared = false;
    }

    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        handler.removeCallbacks(positionUpdater);
        if (state == State.Playing) {
            handler.postDelayed(positionUpdater, 1000);
        }
    }

    //endregion

    //region Notification and broadcasts

    /**
     * Shows the text in the playback notification; while playing or preparing the service runs
     * in the foreground with it. A tap opens the screen that built the playlist.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state == State.Playing || state == State.Preparing);
        if (playlist != null && playlist.activityClassName != null && playlist.activityClassName.length() > 0) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == State.Playing || state == State.Preparing) {
            startForeground(getPrimaryNotificationId(), notification);
        } else {
            notificationManager.notify(getPrimaryNotificationId(), notification);
        }
    }

    /**
     * Broadcasts STATE_CHANGED with the state's name, the player type and the current item.
     */
    void updatePlaybackState() {
        updateNeeded = false;
        updateCacheStatus();
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        int position = getCurrentPosition();
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "TRACK_INDEX", currentIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "TITLE", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    //endregion
}
