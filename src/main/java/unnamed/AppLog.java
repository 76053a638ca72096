/*
 * Sends every log line to logcat under one shared tag, at the debug, info, error or verbose level.
 */
package unnamed;

import android.util.Log;

/**
 * The app's logcat output, all under one tag.
 */
public final class AppLog {
    private static final String TAG = "belnenex";

    private AppLog() {
    }

    public static void debug(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
