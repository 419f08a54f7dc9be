/*
 * Shows the pay page passed in the "url" extra inside a WebView and registers this activity with
 * the page's script under two names. Script can call click, which loads a URL in a new PayWebView,
 * or invoke, which needs storage permission before PayStarter.start runs. Link loads are sorted by
 * PayWebViewClient. A launch URL starting with "weixin" skips the web view and goes straight to
 * invoke. onDone, the UrlTask callback, closes the dialog and the activity.
 */
package sdk.pay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.List;

import sdk.pay.channel.PayInvoker;
import sdk.pay.channel.PayStarter;
import sdk.pay.channel.WeixinLauncher;
import sdk.pay.easypermissions.EasyPermissions;
import sdk.pay.easypermissions.EasyPermissions.PermissionCallbacks;
import sdk.pay.url.UrlTask;
import sdk.pay.util.DialogUtil;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.util.PermissionUtil;

public class PayWebViewActivity extends FragmentActivity implements UrlTask.Callback, PermissionCallbacks {

    protected Dialog progressDialog;

    @Override
    public void onDone() {
        dismissDialog();
        finish();
    }

    /**
     * The caller must be an Activity, since no new-task flag is added to the intent.
     */
    public static void startActivity(Activity context, String url) {
        Intent intent = new Intent(context, PayWebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private WebView webView;
    /**
     * Created by the first invoke and reused afterwards, with setUrl updating it on later calls.
     */
    PayInvoker invoker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new PayWebViewClient());
        configureSettings(webView.getSettings());
        /**
         * 加入android和js交互接口类
         */
        webView.addJavascriptInterface(this, "JHBack");
        webView.addJavascriptInterface(this, "JHMobile");

        String url = getIntent().getStringExtra("url");
        Logger.verbose("onCreate");
        if (!TextUtils.isEmpty(url)) {
            // On this path setContentView is never called, so the activity shows no web view.
            if (url.startsWith("weixin")) {
                Logger.verbose("invoke");
                invoke(url);
            } else {
                webView.loadUrl(url);
                setContentView(webView);
            }
        }
    }

    /**
     * Stops and clears the view before destroying it. The field is then set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.stopLoading();
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    private class PayWebViewClient extends WebViewClient {

        /**
         * Any certificate error cancels the load rather than going on.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("shouldOverrideUrlLoading url = " + url);
            if (url.contains("myun.tenpay")) {
                shareToFriendQQ(url, PayWebViewActivity.this);
                return true;
            } else if (url.startsWith("weixin")) {
                WeixinLauncher.launch(getApplication().getBaseContext(), url, PayWebViewActivity.this);
                return true;
            } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getIntent().getStringExtra("url")).getHost())) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                // Other sites open outside this view, so only the pay page's site reaches JHBack and JHMobile.
                WeixinLauncher.launch(PayWebViewActivity.this, url, null);
                return true;
            }
        }
    }

    /**
     * Pages get JavaScript, wide viewport and overview mode. Before KitKat the layout is
     * SINGLE_COLUMN, and from KitKat on it is TEXT_AUTOSIZING.
     */
    private void configureSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
    }

    /**
     * JavascriptInterface methods run off the UI thread, so showDialog and loadInPayWebView post
     * their work with runOnUiThread.
     */
    @JavascriptInterface
    public void click(final String url) {
        Logger.verbose("click !!!!! ");
        showDialog();
        loadInPayWebView(url);
    }


    /**
     * Each call creates a new PayWebView that is not added to any layout and only loads the URL.
     */
    private void loadInPayWebView(final String url) {
        Logger.verbose("loadUrl ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayWebView payWebView = new PayWebView(PayWebViewActivity.this);
                payWebView.loadUrl(url);
            }
        });
    }

    /**
     * Sends the decoded URL as plain text to the fixed component. If the launch throws, a dialog
     * is shown and the error is reported. The finally block runs onDone either way, so this
     * activity finishes whether or not the send worked.
     */
    private void shareToFriendQQ(final String url, final UrlTask.Callback callback) {
        Logger.verbose("shareToFriendQQ url = " + url);
        String decodedUrl = URLDecoder.decode(url);
        Intent intent = new Intent();
        final ComponentName cmp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        intent.setComponent(cmp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, decodedUrl);
        try {
            startActivity(intent);
        } catch (Exception e) { // 判断手机是否安装qq
            e.printStackTrace();
            DialogUtil.show(this, "QQ can't be found!");
            ErrorReporter.getInstance().report("PayWebViewActivity shareToFriendQQ Exception e = " + e.getMessage());
        } finally {
            if (callback != null) {
                callback.onDone();
            }
        }
        Logger.verbose("shareToFriendQQ end");
    }

    private void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Reuses the existing dialog when there is one, and creates it on first use.
     */
    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                } else {
                    progressDialog = ProgressDialog.show(PayWebViewActivity.this, "", "正在支付...", false, true, null);
                }
            }
        });
    }

    /**
     * Without storage permission it only requests it. onPermissionsGranted then starts the
     * payment, without showing the dialog that this path shows.
     */
    @JavascriptInterface
    public void invoke(String json) {
        if (invoker == null) {
            invoker = new PayInvoker(json, this);
        } else {
            invoker.setUrl(json);
        }

        if (PermissionUtil.hasStoragePermission(this)) {
            showDialog();
            PayStarter.start(this, invoker);

        } else {
            PermissionUtil.requestStoragePermission(this);
        }
        Logger.verbose("invoke end");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Only the storage request code starts the payment; other codes are ignored.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == PermissionUtil.REQUEST_CODE_STORAGE) {
            PayStarter.start(this, invoker);
        }
    }

    /**
     * The settings dialog appears only when the permission is permanently denied; a plain denial
     * does nothing.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionDialog();
        }
    }

    /**
     * The button opens this package's app-details settings page with request code 1.
     */
    private void showStoragePermissionDialog() {
        new AlertDialog.Builder(this).setTitle("请设置存储权限").setPositiveButton("去设置", (dialog, which) -> {
            Intent localIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(localIntent, 1);
        }).show();
    }
}
