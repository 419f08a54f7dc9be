package sdk.pay.util;

import android.content.Context;

/**
 * Collects error reports. For now a report is logged, with the app's package name once init ran.
 */
public class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private Context context;

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, so no activity is held.
     */
    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public void report(String msg) {
        if (context != null) {
            Logger.error("report [" + context.getPackageName() + "] " + msg);
        } else {
            Logger.error("report " + msg);
        }
    }
}
