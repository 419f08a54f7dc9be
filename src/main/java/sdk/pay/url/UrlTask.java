/*
 * Base for a pay task holding a target URL and a context. Subclasses do the work in handlePay and
 * call notifyCallback when done, which does nothing while callback is null.
 */
package sdk.pay.url;

import android.content.Context;

public abstract class UrlTask implements CallbackHolder {
    protected Callback callback;
    protected Context context;
    private String url;

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UrlTask(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    public interface Callback {
        void onDone();
    }

    protected void notifyCallback() {
        if (callback != null) {
            callback.onDone();
        }
    }
}
