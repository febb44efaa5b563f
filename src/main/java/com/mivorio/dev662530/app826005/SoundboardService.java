/*
 * An audio service built on the base playback machinery, with the feed, resume-state and cache
 * hooks left empty so none of that tracking happens. Commands arrive as intents in onStartCommand,
 * which maps each action string to a play, pause, skip, stop, rewind, URL or conditional play or
 * pause call. Audio focus is requested transiently with ducking allowed, through AudioFocusRequest
 * on Android O and later and through the stream-based call before that, and the shared audioFocus
 * field records whether focus is held.
 */
package com.mivorio.dev662530.app826005;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getPrimaryNotificationId() {
        return 1;
    }

    @Override
    final int getSecondaryNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() { return "com.mivorio.dev662530.app826005.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev662530.app826005.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.mivorio.dev662530.app826005.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.mivorio.dev662530.app826005.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.mivorio.dev662530.app826005.soundboard.action.REWIND"; }

    @Override
    protected final void onFeedItemChanged(String feedUrl, long itemId) {
        // Ignored
    }

    @Override
    protected final void onFeedChanged(String feedUrl) {
        // Ignored
    }

    @Override
    protected final void saveResumeState() {
        // Ignored
    }

    @Override
    protected final void restoreResumeState() {
        // Ignored
    }

    @Override
    protected final void clearResumeState() {
        // Ignored
    }

    @Override
    protected final void updateResumeState() {
        // Ignored
    }

    @Override
    protected final void updateCacheStatus() {
        // Ignored
    }

    @Override
    protected final void clearCacheStatus() {
        // Ignored
    }

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (null == audioFocusRequest) {
            // Built once and reused, so abandoning focus passes the same request object that
            // gained it. Older devices pass the music stream directly.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Focus is released only when it is held and a helper exists, and audioFocus changes only
        // if the release succeeds, so a failed abandon leaves the state Focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.Focused && null != audioFocusHelper) {
                if (audioFocusHelper.abandonFocus(getAudioFocusRequest()))
                    audioFocus = AudioFocus.NoFocus;
            }
        }
        else {
            if (audioFocus == AudioFocus.Focused && null != audioFocusHelper) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioFocus.NoFocus;
                }
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No request is made while focus is already held, and on failure audioFocus keeps its
            // previous value.
            if (audioFocus != AudioFocus.Focused && null != audioFocusHelper) {
                if (audioFocusHelper.requestFocus(getAudioFocusRequest()))
                    audioFocus = AudioFocus.Focused;
            }
        }
        else {
            if (audioFocus != AudioFocus.Focused && null != audioFocusHelper) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // Restart the sound from the beginning when it is already playing
        if (state == State.Playing && null != player && player.supports(AudioPlayer.Operation.SEEK_TO)) {
            // When the player cannot seek, super.play is called with the position unchanged.
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is prepared, the service marks itself Playing and then refreshes the
        // notification and the playback state. The notification text is the current title followed
        // by the localized playing label in parentheses.
        setState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, does nothing.
        if (null != intent) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stopPlayback();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev662530.app826005.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.mivorio.dev662530.app826005.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev662530.app826005.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }
}
