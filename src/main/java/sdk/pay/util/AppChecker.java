/*
 * Reports whether the app a payment method relies on is installed, by asking the package manager
 * about a fixed package name. The three public checks differ only in that name.
 */
package sdk.pay.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the app that a payment method needs is installed.
 */
public class AppChecker {

    public static boolean isWeChatAvailable(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isAliPayAvailable(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    public static boolean isQQPayAvailable(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    private static boolean isInstalled(Context context, String packageName) {
        // A null context counts as not installed instead of throwing.
        if (context == null) {
            return false;
        }
        try {
            // Only whether this call throws matters; flags 0 asks for no extra package details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
