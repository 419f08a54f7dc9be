// A small stand-in for the EasyPermissions library, which no registry here serves, with only the
// members this project calls.
package sdk.pay.easypermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class EasyPermissions {

    private EasyPermissions() {
    }

    /**
     * Receives the outcome of a permission request, split into granted and denied permissions.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Splits the result and passes each non-empty list to every receiver that implements
     * PermissionCallbacks.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults != null && i < grantResults.length
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
        }
        if (receivers == null) {
            return;
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /**
     * True when the permission is not granted and the system will no longer show a rationale,
     * meaning the user chose not to be asked again.
     */
    public static boolean permissionPermanentlyDenied(Activity activity, String perm) {
        return activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED
                && !activity.shouldShowRequestPermissionRationale(perm);
    }
}
