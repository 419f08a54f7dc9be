/*
 * Static form of the same intent-URI launch, taking the URL and callback directly instead of a
 * task object.
 */
package sdk.pay.channel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

import sdk.pay.util.ErrorReporter;
import sdk.pay.url.UrlTask;

/**
 * 通过intent链接发起支付
 */
public class WeixinLauncher {

    public static void launch(Context context, String url, UrlTask.Callback callback) {

        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report("intentPay exception message = " + e.getMessage());
        } finally {
            // The callback is optional; when given, onDone runs whether the start succeeded or
            // failed.
            if (callback != null) callback.onDone();
        }

    }
}
