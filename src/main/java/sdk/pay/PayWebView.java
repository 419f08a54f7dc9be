/*
 * Routes each URL either into the page or out to an external pay handler. loadUrl, and links
 * followed inside loaded pages, test the URL against a fixed list of app schemes. Matches are
 * stored in one reused UrlRequest and handed to PayStarter instead of being loaded, and a page
 * link carrying a target after "scheme=" has that part decoded and handed off the same way. When
 * PayStarter finishes, the cleanup listener disables JavaScript and clears the cache.
 */
package sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import sdk.pay.channel.PayStarter;
import sdk.pay.channel.UrlRequest;
import sdk.pay.util.Logger;
import sdk.pay.url.UrlTask;

final class PayWebView extends WebView {
    /**
     * Created on the first loadUrl and reused afterwards with only its URL replaced; the intercept
     * client relies on it already being set.
     */
    private UrlRequest request;
    private SslIgnoringClient sslClient;
    private UrlInterceptClient urlClient;
    private UrlTask.Callback cleanupListener;

    @SuppressWarnings("deprecation")
    public PayWebView(Activity context) {
        super(context);
        configureSettings();
        initCleanupListener();
    }

    /**
     * Runs when PayStarter finishes: it turns JavaScript off and clears the cache, then tells a
     * context that waits for the payment (PayWebViewActivity). loadUrl turns JavaScript back on.
     */
    private void initCleanupListener() {
        cleanupListener = new UrlTask.Callback() {

            @Override
            public void onDone() {
                getSettings().setJavaScriptEnabled(false);
                clearCache(true);
                if (getContext() instanceof UrlTask.Callback) ((UrlTask.Callback) getContext()).onDone();
            }
        };
    }

    private boolean isPayScheme(String url) {
        return url.startsWith("alipays://") ||
                url.contains("alipayqr") ||
                url.startsWith("intent://") ||
                url.startsWith("weixin://") ||
                url.startsWith("mqqapi://");
    }

    /**
     * Network images start blocked so text renders first; the intercept client unblocks them on
     * the first followed link. Before KitKat, automatic image loading also stays off until then.
     */
    @SuppressLint("JavascriptInterface")
    private void configureSettings() {
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setBlockNetworkImage(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }

        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkLoads(false);

        // Both clients are created once here; loadUrl picks which one is installed for each URL.
        urlClient = new UrlInterceptClient();
        sslClient = new SslIgnoringClient();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void loadUrl(String url) {
        getSettings().setJavaScriptEnabled(true);
        if (request == null) {
            request = new UrlRequest(url, getContext());
        } else {
            request.setUrl(url);
        }
        // For a pay URL the SSL-cancelling client is installed and nothing is loaded into the page
        // itself.
        if (isPayScheme(url)) {
            setWebViewClient(sslClient);
            PayStarter.start(cleanupListener, request);
        } else {
            setWebViewClient(urlClient);
            super.loadUrl(url);
        }
    }

    /**
     * Cancels every SSL error, so a page with a bad certificate is not loaded.
     */
    private class SslIgnoringClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.verbose("onReceivedSslError SslError = " + error.getUrl());
            handler.cancel();
        }
    }

    private class UrlInterceptClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.verbose("onReceivedSslError SslError = " + error.getUrl());
            handler.cancel();
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.getSettings().setBlockNetworkImage(false);
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                Logger.debug("setLoadsImagesAutomatically");
                view.getSettings().setLoadsImagesAutomatically(true);
            }

            boolean isPayScheme = isPayScheme(url);
            if (isPayScheme) {
                request.setUrl(url);
            } else {
                Logger.info("shouldOverrideUrlLoading url = " + url);
                if (!url.contains("scheme=")) {
                    return false;
                }
                String newUrl = url.substring(url.indexOf("scheme=") + "scheme=".length());
                // The one-argument decode uses the platform default charset.
                String shortUrl = URLDecoder.decode(newUrl);
                Logger.debug("shortUrl = " + shortUrl);
                request.setUrl(shortUrl);
            }

            PayStarter.start(cleanupListener, request);
            return true;
        }
    }
}
