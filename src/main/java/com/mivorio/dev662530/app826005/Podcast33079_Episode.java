/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. The activity binds to a playback service and a cache service in
 * onStart and releases both in onStop, with three local broadcast receivers registered in between;
 * service callbacks and broadcasts then drive the seek bar, status text, download progress bar and
 * menu items. trackIndex names the shown item and is checked against the service's playlist and
 * current index before any live position or seek applies. Seek bar progress is in milliseconds,
 * and progress saved per URI in the cache service restores it when this episode is not the one
 * playing.
 */
package com.mivorio.dev662530.app826005;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33079_Episode extends MivorioActivity {
    /**
     * Position of the list screen's class in the parent class array, or -1 until onCreate finds
     * it; showTrack uses it to build the screen name.
     */
    int classIndex = -1;
    /**
     * Index of the shown item in playlist, -1 while none is shown. It is saved under "Track" in
     * instance state and compared with audioService.currentIndex to tell whether the shown item is
     * the one the service is on.
     */
    private int trackIndex = -1;
    private boolean showShare = true;
    /**
     * Replaced in onStart from PodcastPreferences. In startPlayback it decides whether an uncached
     * remote item is streamed (STREAM) or downloaded first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Colour used for the control icons and texts until applyThemeColor sets one from the theme or
     * the toolbar swatch.
     */
    private int themeColor = 0xdfffffff;
    /**
     * cacheBound becomes true when cacheConnection connects, cacheBinding when bindService has
     * been called; onStop unbinds if either is set, so a bind still pending is also released.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Flips on each blink tick so the current time alternates between shown and hidden.
     */
    private boolean timeBlinkOn;
    private int swatchColor;
    /**
     * Static, so it is shared by every instance; it gates the download entries in both the context
     * menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    private Playlist playlist;
    /**
     * Set in onCreate; onStart registers the receivers with it and onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every update
     * checks them for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The view fields below are looked up lazily on first use; onStop clears statusText and
     * seekBar so the next use finds them again.
     */
    private ProgressBar downloadProgress;

    private SeekBar seekBar;

    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * audioBinding is set as soon as bindService is called and audioBound once the connection
     * yields a service; both are cleared together in onStop.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Click on the play control or the button container while not playing; starts the shown track
     * in the preferred play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Click on the pause control or the button container while playing; pausePlayback ignores it
     * unless the service is on the shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. If the reference yields null, the
            // connection is ignored and audioBound stays false; onStop still unbinds it, as it
            // does a bind whose callback has not come yet.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            if (audioService == null) return;
            audioBound = true;
            updateSeekBarAndControls();

            // When we already have a playlist, the service's playlist is reconciled with ours: an
            // empty service gets ours, the same list makes us adopt the service's instance so
            // index and state stay shared, and a different list is replaced only when it is idle.
            if (playlist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    //It isn't currently playing a playlist so power it with ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value the PLAY and START intents send and the
                    // state broadcasts are filtered on, so the service's events are routed back to
                    // this screen.
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(playingPlaylist)) {
                    //Replace ours with the one that is already playing
                    playlist = playingPlaylist;
                }
                else {
                    // A different list that is Preparing, Playing or Paused is left alone, so
                    // opening this episode never interrupts other audio; any other state lets our
                    // playlist take over.
                    AudioService.State playbackState = playingPlaylist.state;
                    if (playbackState == AudioService.State.Preparing || playbackState == AudioService.State.Playing || playbackState == AudioService.State.Paused) {
                        //It's playing something else so leave it be
                    }
                    else {
                        //Replace it with our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The service is now known, so the goto and download items are recomputed through
                // onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                // Reconnecting while the service is paused on this very track resumes the blinking
                // time that marks a paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.State.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's list is adopted only if it is
                // non-empty, uses player type 2 and belongs to this screen, judged by the activity
                // class name matching exactly or containing the list's module name; the screen
                // then shows the service's current item.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String currentPlaylistName = getClass().getName();
                    if (currentPlaylistName.equals(currentPlaylist.activityClassName) || currentPlaylistName.contains(currentPlaylist.moduleName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly; clearing audioService makes
        // every later check treat playback as unavailable.
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference yields null, so onStop still unbinds; the
            // loading and restore steps below need a non-null service.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                //Make sure the files are loaded
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast33079_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Status and saved progress can only be read now that the cache service is
                        // connected, so they are applied here as well as in showTrack.
                        updateStatus(item.uri);

                        // When the service is on this track, updateSeekBarAndControls shows the
                        // live position, and restoring the saved value here would overwrite it.
                        if (audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentIndex != trackIndex) {
                            //Only when the audio service isn't on this track
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Finds the seek bar on first use; callers then read the field directly, so the null check on
     * the returned value must come first.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * NONE from the cache means it has nothing for the URL, so the caller's default is used. For
     * example, with the cache service unbound and default PLAYING, PLAYING is returned.
     */
    private CacheItem.Status getCacheStatus(String url, CacheItem.Status defaultStatus) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        }
        if (status == CacheItem.Status.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Each run toggles the time label's visibility; startBlinking posts it through the timer's
     * handler and stopBlinking removes it and shows the label again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * A color of -1 means "use the theme": the toolbar theme attribute is resolved and its
     * foreground color taken; if the attribute resolves to 0, themeColor keeps its previous value.
     * The icons are tinted with SRC_IN, which keeps their shape but replaces their color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(Podcast33079_Episode.this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(Podcast33079_Episode.this, themeAttr));
            }
        } else {
            themeColor = color;
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the fields of the same names; the fields are left as they are and
        // are looked up later by their own getters.
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    /**
     * Refreshes the seek bar once a second while the service plays. The position is applied only
     * when the service is on the shown track, but the loop keeps reposting while anything plays; a
     * pause or stop ends it until updateSeekBarAndControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar == null || audioService == null) return;
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentItemPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
                if (currentItemPlaying) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of 0 or less resets the bar and shows "0:00" instead of
                    // formatting it.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(FormatUtils.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * startService keeps the service running after this screen unbinds. If the service is already
     * bound no connection callback will arrive, so the controls are refreshed at once instead.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBarAndControls();
        }
    }

    /**
     * Adds the entry in group 0 with order 0 only if that id is not present yet, so a menu built
     * twice has no duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * STOPPED and READY clear the text; any other status shows its own description.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * The bar is shown only while value is below maxValue. For example 40 of 100 keeps it visible,
     * and 100 of 100 hides it.
     */
    private void updateDownloadProgress(int value, int maxValue) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress == null) return;

        downloadProgress.setMax(maxValue);
        downloadProgress.setProgress(value);
        downloadProgress.setVisibility(value < maxValue ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a playback state to the controls: Playing refreshes the bar and shows the cache's view
     * of the file, Paused blinks the time, Stopped resets the bar, and Preparing shows "buffering"
     * only for a remote item that is not cached. showTrack repeats the same mapping for the state
     * read straight from the service.
     */
    private void onPlaybackStateChanged(AudioService.State playbackState) {
        String currentFile = getCurrentFile();
        CacheItem.Status defaultStatus;

        setPlayPauseVisible(playbackState == AudioService.State.Playing);
        if (playbackState == AudioService.State.Playing) {
            updateSeekBarAndControls();
            stopBlinking();
            defaultStatus = CacheItem.Status.PLAYING;
            CacheItem.Status cacheStatus = getCacheStatus(currentFile, defaultStatus);
            setStatusText(cacheStatus);
        } else if (playbackState == AudioService.State.Paused) {
            startBlinking();
            setStatusText(CacheItem.Status.PAUSED);
        } else if (playbackState == AudioService.State.Stopped) {
            resetSeekBar();
            stopBlinking();
            defaultStatus = CacheItem.Status.STOPPED;
            CacheItem.Status cacheStatus = getCacheStatus(currentFile, defaultStatus);
            setStatusText(cacheStatus);
        } else if (playbackState == AudioService.State.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    boolean cached = false;
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            cached = true;
                        }
                    }
                    if (!cached) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Stores the status together with the service's current position when the service is bound;
     * without it position stays -1 and only the status is stored.
     */
    private void updateCacheStatus(String url, CacheItem.Status status) {
        if (url == null) return;
        if (audioCacheService == null) return;
        if (playlist == null) return;
        int position = -1;
        if (audioService != null) {
            position = audioService.getCurrentPosition();
        }
        if (position != -1) {
            audioCacheService.setProgressWithStatus(url, position, status);
        } else {
            audioCacheService.setStatus(url, status);
        }
    }

    /**
     * Nothing plays unless the playlist accepts trackIndex as its current index. Local files and
     * assets play directly; remote items play from the cache if downloaded, else stream in STREAM
     * mode, else start a download; live streams start nothing here.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null) return;
        if (!playlist.setCurrentIndex(trackIndex)) {
            return;
        }

        // The bound service gets our playlist before the PLAY intent, so the TRACK_INDEX it
        // carries refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                // The seek bar position in milliseconds is sent as SEEK_TO and also saved as the
                // item's progress, so playback resumes where the bar shows.
                Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                setStatusText(CacheItem.Status.PLAYING);
                startAndBindAudio(serviceIntent);
            } else if (!item.type.isLiveStream()) {
                if (item.isRemote()) {
                    // Choosing among cached play, streaming and downloading needs the cache
                    // service; if it is not bound yet the user is told and nothing starts.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    //First see if it's already downloaded...if so we can just play it locally
                    if (audioCacheService.isCached(item.uri)) {
                        //Play it locally
                        Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);
                        CacheItem.Status defaultStatus = CacheItem.Status.PLAYING;
                        // If the service is already streaming this same file, the status keeps
                        // saying STREAMING rather than PLAYING.
                        CacheItem.Status cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : defaultStatus;
                        setStatusText(cacheStatus);
                        startAndBindAudio(serviceIntent);
                    }
                    else if (playMode == PlayMode.STREAM) {
                        //Streaming
                        Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(item.uri, seekPosition);
                        CacheItem.Status defaultStatus = CacheItem.Status.STREAMING;
                        // The reverse of the cached case: if the service already plays this file
                        // from the cache, PLAYING is shown instead of STREAMING.
                        CacheItem.Status cacheStatus = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : defaultStatus;
                        setStatusText(cacheStatus);
                        startAndBindAudio(serviceIntent);
                    }
                    else if (isDownloadable(item.uri)) {
                        //Start the download
                        String url = item.uri;
                        if (url == null || url.length() == 0) return;

                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The seek position is saved first so playback after the download
                            // starts from it.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            // The second argument is true here, while the menu's plain download
                            // passes false; a false result means the download did not start and is
                            // reported.
                            if (!audioCacheService.download(url, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the container's click at the
     * matching listener so a tap on it always does what the visible button shows.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound; true for any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(url);
        return status != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING;
    }

    /**
     * Shows the item at index, and only when the playlist yields an item does trackIndex change,
     * so a missing index leaves the screen as it was. After the texts it restores status,
     * progress, duration, menu items and controls for that item.
     */
    private void showTrack(int index) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            this.trackIndex = index;
            String title = item.title;
            String description = item.description;
            String date = "";
            // A parsable date is shown relative to now at minute resolution with abbreviated units
            // and month; an unparsable date is shown as its raw text.
            if (item.date != null && item.date.length() > 0) {
                //Parse and format the date
                Date parsed = DateParser.parse(item.date);
                Date now = new Date();
                if (parsed != null) {
                    date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    date = item.date;
                }
            }
            TextView titleView = (TextView)findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(title);
            }

            TextView trackView = (TextView)findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null) {
                // The position is shown 1-based: trackIndex 0 in a list of 12 formats x_of_y with
                // 1 and 12.
                String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                if (trackView != null) {
                    trackView.setText(trackText);
                    trackView.setVisibility(View.VISIBLE);
                }
            }
            else if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
            TextView dateText = (TextView)findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (dateText != null) {
                    dateText.setText(date);
                    dateText.setVisibility(View.VISIBLE);
                }
            }
            else if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null) descriptionText.setText(description == null ? getString(R.string.no_description) : description);

            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            String artist = "";
            // The artist rows are shown only for a non-empty artist and hidden otherwise.
            if (artist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            //Restore the status text and hide the download progress if there is no download in progress
            updateStatus(item.uri);
            // With the cache unbound the status counts as NONE, so the progress bar is hidden
            // unless a download of this file is known to be running.
            CacheItem.Status status = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheItem.Status.NONE;
            if (status != CacheItem.Status.DOWNLOADING) {
                hideDownloadProgress();
            }
            //Restore download/play progress
            restoreProgress(item.uri);

            //Display the total time for this item (if available)
            if (item.duration > 0) {
                setTotalTime(FormatUtils.formatSeconds(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // Track changes can make the goto item needed or not, and can change which download
            // items apply.
            updateGotoMenuItem();

            updateDownloadMenuItems();

            //Update the play/pause/seekbar controls
            if (audioService != null) {
                setPlayPauseVisible(audioService.isPlaying());
                AudioService.State playbackState = audioService.getState();
                String currentFile = getCurrentFile();
                CacheItem.Status defaultStatus;
                if (playbackState == AudioService.State.Playing) {
                    updateSeekBarAndControls();
                    stopBlinking();
                    defaultStatus = CacheItem.Status.PLAYING;
                    CacheItem.Status cacheStatus = getCacheStatus(currentFile, defaultStatus);
                    setStatusText(cacheStatus);
                } else if (playbackState == AudioService.State.Paused) {
                    startBlinking();
                    setStatusText(CacheItem.Status.PAUSED);
                } else if (playbackState == AudioService.State.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    defaultStatus = CacheItem.Status.STOPPED;
                    CacheItem.Status cacheStatus = getCacheStatus(currentFile, defaultStatus);
                    setStatusText(cacheStatus);
                } else if (playbackState == AudioService.State.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isRemote()) {
                            boolean cached = false;
                            if (audioCacheService != null) {
                                if (audioCacheService.isCached(playlistItem.uri)) {
                                    cached = true;
                                }
                            }
                            if (!cached) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

            // The screen name combines the list activity's name found through classIndex.
            getActivityTitleForAnalytics();
            String analyticsScreenName = "Podcast (" + AppConfigHelper.getActivityName(this, classIndex) + ")";
        }
    }

    /**
     * True when the service holds our playlist, whatever track it is on and whether or not it
     * plays.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null) return false;
        CacheItem.Status status = audioCacheService.getStatus(url);
        return status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * True when the service holds our list and sits on the shown index; it does not check whether
     * it is playing.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Handles playback broadcasts from the audio service; registered in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev662530.app826005.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev662530.app826005.extra.CURRENT_ITEM");
                // Only player type 2 events for the item that is both the list's current item and
                // the shown track update the controls; any other state change resets the bar and
                // shows play.
                if (playerType == 2) {
                    if (playlist != null && item != null) {
                        //If it's the current list and the current item is this one then update the UI
                        if (playlist.getCurrentIndex() == trackIndex
                                && item.isSameAs(playlist.getCurrentItem())) {
                            onPlaybackStateChanged(AudioService.State.valueOf(state));
                            // Playing can move the list's current index, so the goto item is
                            // rechecked.
                            if (AudioService.State.valueOf(state) == AudioService.State.Playing) {
                                updateGotoMenuItem();
                            }
                            return;
                        }
                    }
                }
                resetSeekBar();
                setPlayPauseVisible(false);
                stopBlinking();
            } else if ("com.mivorio.dev662530.app826005.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // A position for the shown file moves the bar and is also saved as that file's
                // progress, so it can be restored after the screen is closed.
                String file = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev662530.app826005.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev662530.app826005.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev662530.app826005.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // A new track index from the service is shown unless it is already the shown one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev662530.app826005.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev662530.app826005.broadcast.ERROR".equals(intentAction)) {

                // Playback errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts; every branch except LOADED acts only when the URL in the broadcast
     * equals the shown item's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILENAME");
                if (filename != null) {
                    // Only these two cache files affect this screen's download items.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast33079_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev662530.app826005.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusText(CacheItem.Status.DOWNLOADED);

                        updateCacheStatus(url, CacheItem.Status.DOWNLOADED);
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (url.equals(getCurrentFile())) {
                    // The deleted message stays for 4.5 seconds; the delayed task then restores
                    // the status from the playback state, or from the cache when nothing plays.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // The services are read when the task runs, and either may be null
                                // by then because onStop clears them.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.Status.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast33079_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        setStatusText(CacheItem.Status.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        // A message from the cache service is shown in full; without one the
                        // generic ERROR status is used.
                        String message = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.Status.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.STATUS");
                        if (statusString != null) {
                            // The status travels as the enum constant's name and is turned back
                            // into the constant here.
                            CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                            setStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles downloader broadcasts; each branch acts only when the URL equals the shown item's
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        long bytesValue = intent.getLongExtra("com.mivorio.dev662530.app826005.extra.PROGRESS_BYTES", 0);
                        long maxBytesValue = intent.getLongExtra("com.mivorio.dev662530.app826005.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows "x of y" and the progress bar is set
                        // from both values converted by toProgressValue; with a total of 0 only
                        // the downloaded amount is shown.
                        if (maxBytesValue > 0) {
                            setStatusMessage(FormatUtils.formatDownloadProgress(context, bytesValue, maxBytesValue, context.getString(R.string.downloading_x_of_y_bytesize)));
                            updateDownloadProgress(FormatUtils.toProgressValue(bytesValue), FormatUtils.toProgressValue(maxBytesValue));
                        } else {
                            setStatusMessage(FormatUtils.formatDownloadProgress(context, bytesValue, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        setStatusText(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev662530.app826005.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev662530.app826005.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Rejects null or empty names before comparing them with the shown item's URI.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Acts only when the service holds our list on the shown index; the cache status becomes
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) return;

        boolean currentItemPlaying = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
        if (currentItemPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }
            Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Shows free text, while setStatusText shows the description of a cache status.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * The bar's progress in milliseconds, or 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    //Shows the cached status of the given file
    private void updateStatus(String url) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(url));
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or item;
     * isCurrentFile refuses empty names.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Only a saved position above 0 moves the bar, so an item with no saved progress leaves the
     * bar as it was.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
            }
        }
    }

    /**
     * Finds the bar lazily like updateDownloadProgress and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress == null) return;

        downloadProgress.setVisibility(View.GONE);
    }

    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * The goto item appears when the service plays our list on another track. For example, shown
     * index 3 while the list's current index is 5 makes it visible; the menu is invalidated only
     * when visibility changes.
     */
    private void updateGotoMenuItem() {
        if (goToCurrentItem != null) {
            boolean showGotoButton = goToCurrentItem.isVisible();
            boolean isPlaying = audioService != null && trackIndex != -1 && isPlaylistPlaying();
            boolean isDifferentTrack = isPlaying && (playlist != null && playlist.getCurrentIndex() != trackIndex);
            boolean showButton = isPlaying && isDifferentTrack;
            if (showGotoButton != showButton) {
                goToCurrentItem.setVisible(showButton);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The running flag keeps the task from being posted twice; the first tick comes after the
     * timer's interval.
     */
    private void startBlinking() {
        if (blinkTimer != null && !blinkTimer.running) {
            blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
            blinkTimer.running = true;
        }
    }

    /**
     * Forces the time label visible, so stopping during a hidden phase never leaves it blank.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items. Downloads apply to remote items not yet
     * cached, cancel to one in DOWNLOADING, delete to a cached remote item; without the cache
     * service or playlist all three are hidden. The menu is invalidated only when one of them
     * changed.
     */
    private void updateDownloadMenuItems() {
        boolean needsRefresh = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canBeCached = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visibleNew = canBeCached && isDownloadable(currentFile);
                if (isVisible != visibleNew) {
                    downloadItem.setVisible(visibleNew);
                    needsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visibleCurrent = cancelDownloadItem.isVisible();
                boolean visibleNew = canBeCached && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheItem.Status.DOWNLOADING);
                if (visibleCurrent != visibleNew) {
                    cancelDownloadItem.setVisible(visibleNew);
                    needsRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean isVisibleNew = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (currentlyVisible != isVisibleNew) {
                    deleteItem.setVisible(isVisibleNew);
                    needsRefresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
        }
        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the bar to 0 and the time to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    //Updates the seekbar and the play/pause controls from the audio service
    private void updateSeekBarAndControls() {
        // Looked up fresh each time instead of through getSeekBar, so the field always holds the
        // current view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistIsPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean currentItemPlaying = (playlistIsPlaying && (audioService.currentIndex == trackIndex));
            int newProgress;
            // When the service is prepared on the shown track, the bar uses its live duration and
            // position in milliseconds; otherwise it shows the progress saved in the cache for the
            // item, or 0.
            if (audioService.isPrepared() && currentItemPlaying) {
                seekBar.setMax(audioService.getDuration());
                newProgress = audioService.getCurrentPosition();
                String timeText = "0:00";
                if (newProgress > 0) {
                    seekBar.setProgress(newProgress);
                    timeText = FormatUtils.formatMillis(newProgress);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                String totalText = "0:00";
                int playTotalTime = audioService.getDuration();
                if (playTotalTime > 0) totalText = FormatUtils.formatMillis(playTotalTime);
                setTotalTime(totalText);

                // Starts the once-a-second progressUpdater loop.
                if (audioService.isPlaying()) {
                    //Start the progress updater if it's playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    newProgress = audioCacheService.getProgress(item.uri);
                    String savedTimeText = "0:00";
                    if (newProgress > 0) {
                        seekBar.setProgress(newProgress);
                        savedTimeText = FormatUtils.formatMillis(newProgress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(savedTimeText);
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is set on each call. A user drag seeks the service only when it is on
            // the shown track, but the time label and saved progress follow the drag in either
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean currentItemPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
                        if (currentItemPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Pause is shown only if the service is playing the shown track; any other track
            // playing leaves play visible.
            setPlayPauseVisible(audioService.isPlaying() && currentItemPlaying);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private static MivorioActivity.ModuleHelper moduleHelper = new MivorioActivity.ModuleHelper();

    /**
     * A parent screen is reachable only when the "material" module is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return moduleHelper.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33079_activity_title);
        // The episode controls layout is inflated into the stub; if inflation gives no view, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID lets the inflated controls keep the ids from their own layout. The lookups
            // of R.id.play, R.id.pause and R.id.buttons below depend on those ids.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the container share the context menu; the container's click listener is
        // set later by setPlayPauseVisible.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The search looks for this module's class in the parent class array, counting positions
        // across all arrays. If the class is not found, classIndex stays -1.
        if (classIndex == -1) {
            int position = 0;

            //Find it from our class arrays
            int[] classArrayIds = new int[]{
                    R.array.activity_000_classes};

            // The break only ends the inner loop, but position stops counting there, so with this
            // single array a class in the third entry gives classIndex 2.
            for (int resId : classArrayIds) {
                String[] classArray = getResources().getStringArray(resId);
                String classNamePrefix = getPackageName() + ".";
                for (String className : classArray) {
                    String fullClassName = classNamePrefix + className;
                    if ("com.mivorio.dev662530.app826005.Podcast33079".equals(fullClassName)) {
                        classIndex = position;
                        break;
                    }
                    position++;
                }
            }
        }

        // The saved track index is shown here only if a playlist is already set; otherwise onStart
        // shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            int track = -1;

            if (intent != null) {
                track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33079_PlaylistManager.getPlaylist();
                showTrack(track);
            }
        }

        // Loads an ad into the content layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor resolve the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate, where it becomes the track onStart shows.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * The item ids are the list screen's context menu ids, which onContextItemSelected switches on.
     * addMenuItem skips any id that is already present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the header is set when the cache service or playlist is missing.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item not yet cached can be downloaded, streamed or cancelled, besides pause
            // and stop when it is the playing track.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                //Downloadable
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, Podcast33079.CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, Podcast33079.CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentFile())) {
                    addMenuItem(menu, Podcast33079.CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                boolean shouldAddStreamMenuItem = false;
                if (audioCacheService != null) {
                    CacheItem.Status cacheStatus = audioCacheService.getStatus(currentFile);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    shouldAddStreamMenuItem = cacheStatus != CacheItem.Status.STREAMING
                            && cacheStatus != CacheItem.Status.DOWNLOADING
                            && cacheStatus != CacheItem.Status.DOWNLOADED
                            && cacheStatus != CacheItem.Status.PLAYING
                            && cacheStatus != CacheItem.Status.PAUSED;
                }
                if (shouldAddStreamMenuItem) {
                    addMenuItem(menu, Podcast33079.CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, Podcast33079.CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Podcast33079.CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                //Not downloadable
                boolean canBePlayed = !isCurrentTrackPlaying() || !audioService.isPlaying();
                if (canBePlayed) {
                    addMenuItem(menu, Podcast33079.CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                boolean canBePlayed = !isCurrentTrackPlaying() || !audioService.isPlaying();
                if (canBePlayed) {
                    addMenuItem(menu, Podcast33079.CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, Podcast33079.CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Podcast33079.CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, Podcast33079.CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, local or remote.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, Podcast33079.CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so later updates can change their visibility without a menu rebuild.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is shown as an action with its icon, or removed when showShare is false.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Passes the inflater and true to the parent activity's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed on each menu preparation. goto shows when the service holds our
        // list and its current index is neither -1 nor the shown one.
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean showItem = isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                goToCurrentItem.setVisible(showItem);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }
        // With downloads disabled, the cache service unbound or no playlist, all three download
        // items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canBeCached = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(canBeCached && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canBeCached && isDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // A message of 0 means no toast; it is set only when there is no list or no
                // current track.
                int message = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        break;
                    } else {
                        message = R.string.no_current_track;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }
                if (message != 0) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the saved progress of the list's
                // current item; the bar is reset only if that item is the shown one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            case R.id.download:
                // With the cache service unbound the download is requested through a DOWNLOAD
                // intent, which also starts the service; AUTOPLAY false only downloads.
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else {
                    audioCacheService.download(getCurrentFile(), false);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case R.id.share:
                // The share text is built from the title with artist, album and date in
                // parentheses, then the URI. For example artist A, album B and a parsable date
                // give "Title (A, B, date) uri"; only an unparsable date gives "Title () uri".
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean showArtist = artist != null && artist.length() > 0;
                        boolean showAlbum = album != null && album.length() > 0;
                        boolean showDate = date != null && date.length() > 0;
                        if (showArtist || showAlbum || showDate) {
                            title += " (";
                            if (showArtist) {
                                title += artist;
                                if (showAlbum) {
                                    title += ", " + album;
                                }
                                if (showDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showAlbum) {
                                title += album;
                                if (showDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (showDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    // When only the date is present, it follows "(" directly with
                                    // no comma.
                                    title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title += ")";
                        }

                        title += " " + audioItem.uri;
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is passed as the argument of the listening_to string and sent as
                // plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);

                break;
            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the play mode again when this
                // screen returns.
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Makes later getIntent calls see the new intent.
        setIntent(intent);

        // The playlist manager's current list replaces ours when it has one; otherwise ours is
        // kept.
        Playlist newPlaylist = Podcast33079_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        // A missing TRACK_INDEX (-1) keeps the shown track.
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            showTrack(index);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from the manager on the first start; a saved track index is preferred
        // over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast33079_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            int index = this.trackIndex;
            if (index != -1) {
                showTrack(index);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentIndex != -1) {
                        showTrack(intentIndex);
                    }
                }
            }
        }

        // Read on each start, so a change made in preferences applies when this screen comes back.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound but not started here; startAndBindAudio starts it when
        // playback begins.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev662530.app826005.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started and bound together; BIND_ADJUST_WITH_ACTIVITY lets its
        // priority follow this activity. If it is already bound, only the cache files are selected
        // again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound && audioCacheService != null) {
            //Make sure the files are loaded
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast33079_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so a start never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app826005.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app826005.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app826005.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app826005.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app826005.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev662530.app826005.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Shows the saved progress before any connection callback arrives.
        updateSeekBarAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before audioCacheService is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding whenever a bind was requested releases binds whose callback never came; the
        // flags and references are then cleared so onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so the next lookup finds the views again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Podcast33079.CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each pending intent gets a fresh request code, so it does not match and
                        // replace another pending intent for a different episode.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast33079.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the cache service unbound, the download and the pending play intent
                        // go through a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY_INTENT", intent);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                        }
                    }
                }
                break;
            case Podcast33079.CONTEXT_DOWNLOAD:
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev662530.app826005.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else {
                    audioCacheService.download(getCurrentFile(), false);
                }
                break;
            case Podcast33079.CONTEXT_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case Podcast33079.CONTEXT_STREAM:
                // Stream ignores the play mode preference, while Play uses it.
                startPlayback(PlayMode.STREAM);
                break;
            case Podcast33079.CONTEXT_PLAY:
                startPlayback(playMode);
                break;
            case Podcast33079.CONTEXT_PAUSE:
                // Pause is sent only when the service is on the shown track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case Podcast33079.CONTEXT_STOP:
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev662530.app826005.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            case Podcast33079.CONTEXT_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case Podcast33079.CONTEXT_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev662530.app826005.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev662530.app826005.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int reqColor) {
        // An rgb of -1 leaves the backgrounds as they are; reqColor is then passed on to
        // applyThemeColor, where -1 resolves the theme.
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(reqColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same content layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
