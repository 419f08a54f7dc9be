package sdk.pay.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import sdk.pay.constant.PayConstant;

/**
 * Holds the SDK's private preferences, where the server lists and the current indices are kept.
 */
public class DeviceInfo {

    public final SharedPreferences preferences;

    public DeviceInfo(Activity activity) {
        preferences = activity.getSharedPreferences("pay_sdk", Context.MODE_PRIVATE);
    }

    public void resetApi() {
        preferences.edit().putInt(PayConstant.KEY_API_INDEX, 0).apply();
    }

    public void resetOrder() {
        preferences.edit().putInt(PayConstant.KEY_ORDER_INDEX, 0).apply();
    }
}
