/*
 * Wraps the system AudioManager for AudioService. The Android O overloads take the
 * AudioFocusRequest the service builds once. The older overloads register this object itself as
 * the focus listener, so the abandon call must pass this same object. Every method returns false
 * when no AudioManager was obtained.
 */
package com.mivorio.dev662530.app826005;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons audio focus for AudioService and hands focus changes back to it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager != null
                && audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        return audioManager != null
                && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager != null
                && audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return audioManager != null
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without a service, focus changes are dropped.
        if (service != null) {
            service.onAudioFocusChange(focusChange);
        }
    }
}
