package com.mivorio.dev662530.app826005;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds on the creating thread's handler while running is
 * true. The caller starts it by posting task and setting running, and stops it by removing task
 * and clearing running.
 */
public class BlinkTimer {
    public Handler handler = new Handler();
    public Runnable task;
    public long interval = 500;
    public boolean running;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
