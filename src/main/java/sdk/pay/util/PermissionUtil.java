package sdk.pay.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Storage permission helpers for saving QR code images.
 */
public class PermissionUtil {

    /**
     * Request code of the storage permission request; PayWebViewActivity checks for it.
     */
    public static final int REQUEST_CODE_STORAGE = 1;

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
    }

    /**
     * Logs a warning when writing to dir lacks the storage permission.
     */
    public static boolean checkPermission(Context context, File dir) {
        boolean granted = hasStoragePermission(context);
        if (!granted) {
            Logger.warn("no storage permission to write " + dir);
        }
        return granted;
    }

    public static void makeDirs(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }
}
