package sdk.pay.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with one tag for the whole SDK.
 */
public class Logger {

    private static final String TAG = "PaySDK";

    public static void info(String msg) {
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

    public static void trace(String msg) {
        verbose(msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    /**
     * For problems the integrator must fix, such as bad init parameters.
     */
    public static void alert(String msg) {
        error(msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void e(String msg) {
        error(msg);
    }

    public static void i(String msg) {
        info(msg);
    }
}
