package unnamed;

import android.os.SystemClock;

/**
 * Drops a second click that comes within a short interval of the one before.
 */
public final class ClickGuard {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime;

    private ClickGuard() {
    }

    /**
     * True when this click follows the last accepted one within the interval; only accepted
     * clicks move the reference time.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
