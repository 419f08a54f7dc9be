/*
 * Exercises PayWebViewActivity and PayWebView. The pay page is loaded in a web view that has the
 * activity bound as both JHBack and JHMobile. The tests cover the bridge calls that hand a pay
 * scheme, a saved image or a link to another app, the storage permission those calls need, and the
 * URL routing that sends pay schemes out of the view. pageCalls fetches the stub's pay page and
 * pulls out the exact arguments it passes to the bridges, so the tests feed the activity what the
 * page would. Started intents are read from the application's shadow one per call, and each path
 * that hands something on also finishes the activity.
 */
package sdk.pay;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import sdk.pay.channel.UrlRequest;
import sdk.pay.channel.WeixinLauncher;

public class PayWebViewActivityTest extends StubTestBase {

    /**
     * Order id used in the pay page URL and in every URL the tests expect back.
     */
    private static final String ID = "P1";

    private String pageUrl() {
        return stub.base() + "/sdk/payPage?orderId=" + ID;
    }

    /** The arguments that the stand-in's pay page passes to JHMobile.invoke (types 3, 4, 5), then JHBack.click. */
    private List<String> pageCalls() throws Exception {
        // NO_PROXY sends the request straight to stub.base(), past any proxy set in the system
        // properties.
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl()).openConnection(Proxy.NO_PROXY);
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> args = new ArrayList<>();
        // Captures the single-quoted argument of each bridge call in page order; an argument that
        // holds a quote would not match.
        Matcher m = Pattern.compile("(?:JHMobile\\.invoke|JHBack\\.click)\\('([^']*)'\\)").matcher(page);
        while (m.find()) {
            args.add(m.group(1));
        }
        // Three invoke calls, for types 3, 4 and 5, then one click, so index 3 is the click
        // argument.
        assertEquals(4, args.size());
        return args;
    }

    private PayWebViewActivity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The class's own startActivity builds the Intent, so its extras match what callers pass.
        PayWebViewActivity.startActivity(host, pageUrl());
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(PayWebViewActivity.class, intent).setup().get();
    }

    /**
     * Builds a bridge argument the way the page's are built: JSON whose paramList value is itself
     * JSON text holding url and type, Base64-encoded with '+', '/' and '=' replaced by '-', '_'
     * and '~'. A 20-byte input, for example, encodes to 28 characters, and the last one is
     * padding, so it ends in '~'.
     */
    private static String encode(String url, String type) {
        String param = "{\"paramList\":\"{\\\"url\\\":\\\"" + url + "\\\",\\\"type\\\":\\\"" + type + "\\\"}\"}";
        return Base64.getEncoder().encodeToString(param.getBytes(StandardCharsets.UTF_8))
                .replace('+', '-').replace('/', '_').replace('=', '~');
    }

    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reads from the application's shadow, so starts from any activity show up; each call takes
     * one Intent off the queue and returns null once the queue is empty.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void grant(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Expects exactly one file in the qrcode folder, named with fourteen digits followed by the
     * given suffix pattern.
     */
    private static File qrcodeFile(String suffix) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "qrcode").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{14}" + suffix));
        return files[0];
    }

    @Test
    public void pageShowsAndClickHandsThePaySchemeOn() throws Exception {
        PayWebViewActivity activity = open();
        WebView view = webView(activity);
        // The view loads the handed-in URL unchanged.
        assertEquals(pageUrl(), shadowOf(view).getLastLoadedUrl());
        assertSame(activity, shadowOf(view).getJavascriptInterface("JHBack"));
        assertSame(activity, shadowOf(view).getJavascriptInterface("JHMobile"));

        // The click argument leads to an implicit, browsable Intent with the page's scheme; the
        // progress dialog shows while it is handed on and is closed before the activity finishes.
        activity.click(pageCalls().get(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent intent = started();
        assertEquals("upwallet", intent.getScheme());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokeType3SavesTheScanImageAndOpensTheLauncher() throws Exception {
        // Granted first, because saving the image needs write access to external storage.
        grant(true);
        PayWebViewActivity activity = open();
        activity.invoke(pageCalls().get(0));
        File file = qrcodeFile("_scan\\.jpg");
        // The media scanner is told about the saved file and about nothing else.
        assertEquals(Set.of(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        Intent intent = started();
        // Only after the scan image is saved is an explicit launcher Intent with ACTION_MAIN
        // started.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"), intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokeType4SharesTheImageThroughTheFileProvider() throws Exception {
        grant(true);
        PayWebViewActivity activity = open();
        // Type 4 saves a share image and sends it with ACTION_SEND; the stream is a content URI
        // from the app's file provider under the qrcode path, not a file URI.
        activity.invoke(pageCalls().get(1));
        File file = qrcodeFile("_share\\.jpg");
        Intent intent = started();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(Uri.parse("content://io.dcloud.qianying.fileprovider/qrcode/" + file.getName()),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokeOtherTypeSharesTheLinkAndSaysWhenTheAppIsMissing() throws Exception {
        grant(true);
        // The target app is missing: starts are checked against what is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PayWebViewActivity activity = open();
        // Type 5 shares a link; the start fails, so an alert reports the missing app, and the
        // activity finishes anyway.
        activity.invoke(pageCalls().get(2));
        assertEquals("WeiXin can't be found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invokeWaitsForTheStoragePermission() throws Exception {
        grant(false);
        PayWebViewActivity activity = open();
        // Without the permission, invoke only asks for it with request code 1 and holds the action
        // back.
        activity.invoke(pageCalls().get(2));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        started(); // the system's permission screen
        assertNull(started());

        grant(true);
        // A granted result carries out the held-back type 5 action, and the shared link is the
        // stub's web page for this order.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(stub.base() + "/sdk/web?orderId=" + ID, started().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());

        grant(false);
        activity = open();
        activity.invoke(pageCalls().get(2));
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // While a rationale may still be shown, a denial brings up no dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once it may not, the denial shows a dialog whose positive button opens this app's
        // details in the system settings, started for result with the same request code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the button click queued, before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:io.dcloud.qianying"), settings.intent.getData());
    }

    @Test
    public void pageLinksGoToTheShareOrTheIntent() throws Exception {
        PayWebViewActivity activity = open();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A URL with this path is shared as text to another app's package, with its query
        // percent-decoded, so "%3D" becomes "=".
        assertTrue(client.shouldOverrideUrlLoading(view, "https://h.invalid/myun.tenpay?u=a%3Db"));
        Intent qq = started();
        assertEquals("com.tencent.mobileqq", qq.getComponent().getPackageName());
        assertEquals("https://h.invalid/myun.tenpay?u=a=b", qq.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());

        activity = open();
        view = webView(activity);
        client = shadowOf(view).getWebViewClient();
        // A link with this scheme starts a browsable Intent that has the URL as its data, and the
        // activity finishes.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wxpay/bizpayurl?pr=" + ID));
        Intent wx = started();
        assertEquals(Uri.parse("weixin://wxpay/bizpayurl?pr=" + ID), wx.getData());
        assertTrue(wx.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(activity.isFinishing());
        // The stub's own page stays in the view: returning false lets the web view load it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, stub.base() + "/sdk/web?orderId=" + ID));
        // Another site's page opens outside the view, away from the JHBack and JHMobile bridges.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://h.invalid/page"));
        Intent other = started();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("https://h.invalid/page"), other.getData());
    }

    @Test
    public void onlyPaySchemesSkipTheView() {
        PayWebViewActivity activity = open();
        // Four URLs with non-web schemes, one of them intent:, and one https URL whose path holds
        // the marker; each one is handed on as a browsable Intent without being loaded, and
        // JavaScript stays off in that view.
        for (String url : new String[]{"alipays://platformapi/startapp", "https://h.invalid/alipayqr", "intent://pay/1#Intent;scheme=upwallet;end",
                "weixin://wxpay/bizpayurl?pr=1", "mqqapi://forward/url"}) {
            PayWebView view = new PayWebView(activity);
            view.loadUrl(url);
            assertNull(url, shadowOf(view).getLastLoadedUrl());
            assertTrue(url, started().hasCategory(Intent.CATEGORY_BROWSABLE));
            assertFalse(url, view.getSettings().getJavaScriptEnabled());
        }
        // The same markers inside a query string don't count, so these URLs load in the view with
        // JavaScript on and start nothing.
        for (String url : new String[]{stub.base() + "/sdk/web?orderId=1", "https://h.invalid/?to=alipays://x", "https://h.invalid/?to=weixin://x"}) {
            PayWebView view = new PayWebView(activity);
            view.loadUrl(url);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
            assertNull(url, started());
            assertTrue(url, view.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void laterNavigationHandsTheDecodedSchemeOn() throws Exception {
        PayWebView view = new PayWebView(open());
        // After a page has loaded, later navigation is routed by the WebViewClient instead of by
        // loadUrl.
        view.loadUrl(stub.base() + "/sdk/web?orderId=" + ID);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String target = "intent://pay/" + ID + "#Intent;scheme=upwallet;end";
        // The target sits URL-encoded in the scheme query parameter. It is decoded and parsed as
        // an intent: URL whose fragment supplies the scheme, so the data becomes the upwallet URL
        // checked below.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://h.invalid/jump?a=1&scheme=" + URLEncoder.encode(target, "UTF-8")));
        Intent intent = started();
        assertEquals("upwallet://pay/" + ID, intent.getDataString());
        // JavaScript is turned off once the view hands a scheme on.
        assertFalse(view.getSettings().getJavaScriptEnabled());
        // Only the parameter named scheme is read; schema is ignored, so the view loads the URL
        // itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://h.invalid/next?schema=x"));
        assertNull(started());
    }

    @Test
    public void emptyUrlOrTypeDoesNothing() {
        grant(true);
        PayWebViewActivity activity = open();
        // An empty url or an empty type makes invoke do nothing: nothing is started, the activity
        // does not finish, and the qrcode folder is not even created.
        activity.invoke(encode("", "5"));
        activity.invoke(encode("weixin://wxpay/bizpayurl?pr=1", ""));
        assertNull(started());
        assertFalse(activity.isFinishing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "qrcode").exists());
    }

    @Test
    public void unparsableIntentUrlStillCallsBackOnce() {
        int[] calls = {0};
        // An intent: URL without its closing end part, which Intent.parseUri refuses.
        String bad = "intent://pay#Intent;scheme=upwallet";
        // The failed parse starts nothing but still runs the callback exactly once, in UrlRequest
        // and in WeixinLauncher alike.
        new UrlRequest(bad, open()).handlePay(() -> calls[0]++);
        assertEquals(1, calls[0]);
        WeixinLauncher.launch(RuntimeEnvironment.getApplication(), bad, () -> calls[0]++);
        assertEquals(2, calls[0]);
        assertNull(started());
    }
}
