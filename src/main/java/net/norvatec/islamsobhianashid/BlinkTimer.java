package net.norvatec.islamsobhianashid;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /** Starts blinking; a timer already running is not scheduled twice. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
