/*
 * Writes messages to the Android log at five levels, all under the single tag below, which is what
 * a log reader filters on.
 */
package sdk.pay.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with one tag for the whole SDK.
 */
public class Logger {

    private static final String TAG = "PaySDK";

    public static void info(String msg) {
        // String.valueOf passes a null message on as the text "null".
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
