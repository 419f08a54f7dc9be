/*
 * Drives the payment screen end to end under Robolectric against the stub servers of StubTestBase.
 * Each test builds a host activity, starts the flow through NjsHello or PayActivity.startActivity,
 * waits for the grid adapter, and then clicks, rotates the screen or cuts the network. The results
 * checked are the stub's request log, the latest toast or alert dialog, and the intents the host
 * was asked to start. The helpers at the bottom keep the order of steps that opening and
 * submitting need.
 */
package io.dcloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import io.dcloud.qianying.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import sdk.pay.PayExcessiveActivity;
import sdk.pay.PayWebViewActivity;
import sdk.pay.StubTestBase;
import sdk.pay.channel.PayRequest;
import sdk.pay.channel.PayTypeModel;
import sdk.pay.constant.PayChannelConfig;
import sdk.pay.constant.PayErrorCode;

public class PayActivityTest extends StubTestBase {

    /**
     * Both values are 16 characters, the length KeyValidator and VectorValidator accept, so orders
     * built by order() pass the SDK's own length checks.
     */
    private static final String KEY = "Q7fK2mX9pL4vR8tZ", VECTOR = "h3Nw6cY1bJ5sD0gE";

    @Test
    public void payTypesAreListedWithTheWxTypeChosen() {
        Activity host = host(false);
        PayActivity pay = shown(host);
        GridView grid = pay.findViewById(R.id.junpay_listview);

        var names = new ArrayList<String>();
        var codes = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
            codes.add(((PayTypeModel) grid.getAdapter().getItem(i)).getCode());
        }
        assertEquals(List.of("云闪付", "微信支付", "快捷支付", "京东支付"), names);
        assertEquals(List.of("YLH5", "WX", "KJ", "JD"), codes);
        // WX is listed second, so index 1 being chosen shows the WX type wins over the first
        // entry.
        assertEquals(1, chosen(grid));
        assertFalse(pay.progressDialog.isShowing());
        shown(host); // the stored services list is read back under the merchant's key and vector
        // The second open repeats the business and payTypes requests but not the services request.
        // This is because the services list stored by the first open is read back from
        // preferences.
        assertEquals(List.of("GET business business", "GET services.jftzl.pay.invalid services", "GET api0 payTypes",
                "GET business business", "GET api0 payTypes"), stub.requests());
    }

    @Test
    public void submitOpensTheGatewaysPayPage() {
        Activity host = host(true);
        PayActivity pay = shown(host);
        Intent started = submit(host, pay);
        assertTrue(pay.isFinishing());
        // Entries 3 and 4 follow the three requests made while the screen loaded. They show that
        // submit fetches the business config again and then posts the order.
        assertEquals(List.of("GET business business", "POST order0 order"), stub.requests().subList(3, 5));
        assertEquals(PayWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(stub.base() + "/sdk/payPage?orderId=" + stub.lastOrderId(), started.getStringExtra("url"));
    }

    @Test
    public void cancelAndAnSdkMessageAfterPayBeganCloseTheScreen() {
        Activity host = host(false);
        PayActivity cancelled = shown(host);
        cancelled.findViewById(R.id.junpay_button_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        PayActivity pay = shown(host);
        pay.findViewById(R.id.junpay_button_submit).performClick(); // WX chosen, WeChat missing
        // The missing-app error appears as a dialog, and no order is posted.
        await(() -> PayErrorCode.WECHAT_NOT_AVAILABLE.getMessage().equals(lastDialog()));
        assertFalse(stub.requests().contains("POST order0 order"));
        // The screen closes between 2000 and 2600 ms after the error: it is still open at 2000 ms
        // and finishing 600 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(pay.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void otherPayActionsAndAChoiceKeptThroughTurning() {
        stub.offer("YLH5", "JDH5"); // no WX type: the first one is chosen
        Activity host = host(false);
        PayActivity pay = shown(host);
        assertEquals(0, chosen(pay.findViewById(R.id.junpay_listview)));
        Intent app = submit(host, pay);
        // A YLH5 choice makes the hand-over start an app link that carries the order id and is
        // marked browsable.
        assertEquals("upwallet://pay/" + stub.lastOrderId(), app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        // This second screen is kept as a controller so a configuration change can be applied to
        // it.
        var controller = open(host);
        GridView grid = shown(controller.get());
        // Position 1 (JDH5) is picked before turning to landscape. The checks after the change
        // show that the choice and the price survive the recreated activity.
        grid.performItemClick(null, 1, 1);
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertEquals(1, chosen(controller.get().findViewById(R.id.junpay_listview)));
        assertEquals("388元", ((TextView) controller.get().findViewById(R.id.junpay_TextView_price)).getText().toString());
        Intent web = submit(host, controller.get());
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // A JDH5 choice ends in a plain ACTION_VIEW on the gateway's web page for the order.
        assertEquals(stub.base() + "/sdk/web?orderId=" + stub.lastOrderId(), web.getDataString());
    }

    @Test
    public void submitWithoutAChoiceOrWithTheBusinessServerDownSendsNoOrder() throws Exception {
        // An empty offer leaves the grid with no entries, so nothing can be chosen.
        stub.offer();
        Activity host = host(true);
        PayActivity none = open(host).get();
        // Three requests complete the load. After the click the count must still be 3, showing the
        // submit sent nothing.
        await(() -> stub.requests().size() == 3);
        settle();
        none.findViewById(R.id.junpay_button_submit).performClick();
        settle();
        assertEquals("Payment has not yet chosen", ShadowToast.getTextOfLatestToast());
        assertEquals(3, stub.requests().size());

        stub.offer("WXH5");
        PayActivity pay = shown(host);
        // Port 0 gets a free port, and closing the socket at once leaves an address with nothing
        // listening. The business request then fails with a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            NjsHello.serverAddress = "127.0.0.1:" + closed.getLocalPort();
        }
        pay.findViewById(R.id.junpay_button_submit).performClick();
        String down = pay.getString(R.string.merchants_configuration_errors);
        await(() -> down.equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must also be dismissed on this failure path.
        assertFalse(pay.progressDialog.isShowing());
        assertFalse(stub.requests().contains("POST order0 order"));
    }

    @Test
    public void payTypeFailuresAreReportedAndLeaveTheScreenOpen() {
        Activity host = host(false);
        // The stub rejects app id 1000199, and its reason is shown in a dialog after a fixed
        // prefix.
        PayActivity unknown = open(host, order("1000199"));
        await(() -> "非法交易: unknown app 1000199".equals(lastDialog()));
        open(host, order("1000102")); // known app, wrong key: the gateway cannot read the order
        await(() -> PayErrorCode.GET_PAY_METHOD_FAILED.getMessage().equals(lastDialog()));

        int sent = stub.requests().size();
        shadowOf((ConnectivityManager) host.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(host, order("1000101"));
        await(() -> PayErrorCode.NET_WORK_NOT_AVAILABLE.getMessage().equals(lastDialog()));
        // With no active network the screen reports the error without sending anything, so the
        // request count stays at sent.
        assertEquals(sent, stub.requests().size());
        // Three seconds later the first screen is still open, so pay type failures do not close
        // it, unlike the missing-app case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void orderAnswersThatCannotBePaidAreReportedAndOpenNothing() throws Exception {
        String[] answer = new String[1];
        // Port 0 picks a free port for a local gateway that replies with whatever answer[0] holds.
        // Each case sets its reply before clicking.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            byte[] body = answer[0].getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gateway.start();
        try {
            Activity host = host(true);
            PayActivity pay = shown(host);
            // The state 3 reply carries msg Base64-encoded with two character substitutions. The
            // log check after the loop expects the plain text back.
            String refused = Base64.getEncoder().encodeToString("app refused".getBytes(UTF_8)).replace('a', '*').replace('i', '&');
            JSONObject noUrl = new JSONObject("{order_channelcode:WXH5,callType:1,method:GET,url:'',userAgent:'',postData:'',orderId:P1}");
            // Each row holds the state, the msg and the expected dialog. State 3 gives the default
            // error with the state in parentheses. State 1 with {} gives the return-data error.
            // State 1 with an empty url gives the pay error.
            String[][] cases = {{"3", refused, PayErrorCode.DEFAULT_ERROR.getMessage() + " (3)"},
                    {"1", "{}", PayErrorCode.RETURN_ERROR_DATA.getMessage()},
                    {"1", new JSONObject().put("info", noUrl).toString(), PayErrorCode.PAY_ERROR.getMessage()}};
            for (String[] c : cases) {
                answer[0] = new JSONObject().put("state", c[0]).put("msg", c[1]).toString();
                PayChannelConfig.setOrderServer("http://127.0.0.1:" + gateway.getAddress().getPort() + "/sdk/order");
                pay.findViewById(R.id.junpay_button_submit).performClick();
                await(() -> c[2].equals(lastDialog()));
            }
            assertTrue(ShadowLog.getLogsForTag("PaySDK").stream().anyMatch(l -> l.msg.endsWith("state = 3 msg = app refused")));
            settle();
            // None of the three answers led the host to start the hand-over screen.
            assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
        } finally {
            gateway.stop(0);
        }
    }

    private static Activity host(boolean weChat) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the package that AppChecker.isWeChatAvailable looks up, so WX-type payments
        // get past the installed-app check.
        if (weChat) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.tencent.mm";
            shadowOf(host.getPackageManager()).installPackage(info);
        }
        return host;
    }

    /** The real start: NjsHello fetches the merchant config and asks the host to open the screen. */
    private static ActivityController<PayActivity> open(Activity host) {
        new NjsHello().startBuy("{\"money\":\"388\",\"fangka\":\"0\",\"uid\":\"u1\",\"t\":\"1\"}", host);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        // PayActivity is started for a result, so its start is recorded twice. Draining the
        // for-result record here lets submit find the hand-over start first.
        shadowOf(host).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PayActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static PayActivity open(Activity host, PayRequest order) {
        // Starts from a ready PayRequest, skipping the merchant config fetch done by NjsHello.
        PayActivity.startActivity(host, order, "u1");
        shadowOf(host).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PayActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static PayRequest order(String appId) {
        PayRequest order = new PayRequest();
        order.setAppId(appId);
        order.setAppSdkKey(KEY);
        order.setAppAesXl(VECTOR);
        order.setOrderNumber("B1");
        order.setMoney("388");
        order.setProduct("黄金会员");
        return order;
    }

    private static PayActivity shown(Activity host) {
        PayActivity pay = open(host).get();
        shown(pay);
        return pay;
    }

    private static GridView shown(PayActivity pay) {
        GridView grid = pay.findViewById(R.id.junpay_listview);
        // Waits for the background pay type request to fill the grid.
        await(() -> grid.getAdapter() != null);
        return grid;
    }

    private static int chosen(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The selected cell is the one PayTypeAdapter draws with white text; -1 means none is
            // selected.
            if (((TextView) grid.getAdapter().getView(i, null, grid)).getCurrentTextColor() == Color.WHITE) {
                return i;
            }
        }
        return -1;
    }

    /** Submits, opens the hand-over screen the SDK asked the host for, and returns what it started. */
    private static Intent submit(Activity host, PayActivity pay) {
        pay.findViewById(R.id.junpay_button_submit).performClick();
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        var forResult = shadowOf(host).getNextStartedActivityForResult();
        // The SDK starts the hand-over screen, PayExcessiveActivity, with request code 100.
        assertEquals(100, forResult.requestCode);
        assertEquals(PayExcessiveActivity.class.getName(), forResult.intent.getComponent().getClassName());
        var handOver = Robolectric.buildActivity(PayExcessiveActivity.class, forResult.intent).setup();
        // Idling lets the hand-over screen start the payment target. The screen is then torn down,
        // and what it started is read back through the host's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        handOver.pause().stop().destroy();
        return shadowOf(host).getNextStartedActivity();
    }

    private static String lastDialog() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This is null until an alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
