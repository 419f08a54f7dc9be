/*
 * Starts a WAP payment by parsing the task's URL as an intent: URI, launching the matching
 * activity, then notifying the callback.
 */
package sdk.pay.channel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.url.UrlTask;

/**
 * WAP支付的处理类
 */
public class UrlRequest extends UrlTask {

    public UrlRequest(String url, Context context) {
        super(url, context);
    }

    private void launchWapPay() {
        Logger.debug("wapPay url = " + getUrl());
        try {
            // Clearing component and selector keeps the intent implicit and CATEGORY_BROWSABLE
            // limits it to browsable activities; setFlags replaces any flags from the URI.
            Intent intent = Intent.parseUri(getUrl(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report("wapPay exception message = " + e.getMessage());
        } finally {
            // Runs after success and after either caught exception.
            notifyCallback();
        }
    }

    @Override
    public void handlePay(Callback callback) {
        this.callback = callback;
        launchWapPay();
    }
}
