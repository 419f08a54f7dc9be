/*
 * Drives the screen that PayUtil.pay starts for a "KJ" order, and the pay status query behind it,
 * against the stub gateway. placeOrder builds a host, registers a receiver for the pay callback
 * broadcast, builds PayUtil, lists the pay types and pays, then returns a controller for the
 * started PayExcessiveActivity. The tests move that screen through its life cycle and read the
 * broadcasts, the result code and the status requests in the stub's log. Across these tests,
 * status 0 means unpaid, 1 paid and 2 a failed answer or a failed query.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sdk.pay.channel.PayRequest;
import sdk.pay.constant.PayErrorCode;

/** The transfer screen after an order and the pay status query, against the stand-in gateway. */
public class PayStatusTest extends StubTestBase {

    /**
     * Listener messages, in the order they were reported.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Values handed to getPayStatus callbacks, in order.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * The payStatus extra of each pay callback broadcast; -1 would mean the extra was missing.
     */
    private final List<Integer> broadcasts = new ArrayList<>();
    private Activity host;
    private PayUtil payUtil;
    /**
     * Thread named "PayFlow" that the PayUtil constructor started; the first test waits for it to
     * end once the screen is destroyed.
     */
    private Thread flowThread;

    /** Lists the pay types and places a "KJ" order as PayActivity does; returns the screen it starts. */
    private ActivityController<PayExcessiveActivity> placeOrder(boolean sendStatus) {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before PayUtil is built, so no broadcast from this order can be missed.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getIntExtra("payStatus", -1));
            }
        }, new IntentFilter("intent.action.pay.callback"));
        // Snapshot of the live threads, so the thread that appears during construction can be told
        // apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        payUtil = new PayUtil(host, "1000101", "Q7fK2mX9pL4vR8tZ", "h3Nw6cY1bJ5sD0gE", messages::add, sendStatus);
        // If several new threads carry that name, the last one seen wins; if none does, the field
        // keeps its earlier value.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("PayFlow")) flowThread = t;
        }
        PayRequest order = new PayRequest();
        order.setAppId("1000101");
        order.setOrderNumber("B1");
        order.setMoney("388");
        order.setOrderTime("20240101120000");
        order.setSign("s");
        order.setProduct("黄金会员");
        // One-element array so that the lambda can set it.
        boolean[] listed = {false};
        payUtil.getPayType(order, () -> listed[0] = true);
        await(() -> listed[0]);
        // The pay call starts the transfer screen for result on host; the returned controller is
        // built from that Intent.
        payUtil.pay("KJ", order);
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PayExcessiveActivity.class, intent);
    }

    /**
     * The stub logs each request as method, server and endpoint, so this suffix picks out status
     * queries sent to any server.
     */
    private long statusRequests() {
        return stub.requests().stream().filter(r -> r.endsWith(" payStatus")).count();
    }

    /**
     * Looks only at the direct children of the content view's first child and matches on the exact
     * text; a nested button would not be found.
     */
    private static Button button(Activity a, String text) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void transferScreenDispatchesAsksTheStatusOnReturnAndByButton() {
        ActivityController<PayExcessiveActivity> screen = placeOrder(true).setup();
        PayExcessiveActivity a = screen.get();
        // Alpha 0 keeps the transfer screen invisible while the pay page started from it is open,
        // with a progress dialog showing.
        assertEquals(0f, a.getWindow().getAttributes().alpha, 0f);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(PayWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The pay page URL ends with the order id the stub handed out for this order.
        assertTrue(page.getStringExtra("url").endsWith(stub.lastOrderId()));

        screen.pause().resume(); // back from the pay page: unpaid shows the screen
        // The status query on resume answers 0, so the screen becomes visible and the dialog
        // closes without the screen finishing.
        await(() -> a.getWindow().getAttributes().alpha == 1f);
        assertFalse(a.isFinishing() || ShadowDialog.getLatestDialog().isShowing());

        stub.markPaid(stub.lastOrderId());
        button(a, "已完成付款").performClick();
        await(a::isFinishing);
        // A single broadcast with status 1 and result code 99; the two status requests are the one
        // from resume and the one from the button.
        assertEquals(List.of(1), broadcasts);
        assertEquals(99, shadowOf(a).getResultCode());
        assertEquals(2, statusRequests());

        screen.destroy(); // the flow's thread stops and the pay params no longer count as dispatched
        await(() -> !flowThread.isAlive());
        assertFalse(PayBase.payParams.isDispatched());
    }

    @Test
    public void payUtilHandsTheGatewaysFlagToTheListener() {
        // The screen is set up but not driven; every status query in this test goes through
        // PayUtil alone.
        placeOrder(true).setup();
        payUtil.getPayStatus(statuses::add);
        await(() -> statuses.size() == 1);
        stub.markPaid(stub.lastOrderId());
        payUtil.getPayStatus(statuses::add);
        await(() -> statuses.size() == 2);
        // A failing answer and a stopped server both hand 2 to the listener; only the reported
        // message tells the two apart.
        stub.fail("api0");
        payUtil.getPayStatus(statuses::add);
        await(() -> statuses.size() == 3);
        await(() -> messages.contains(PayErrorCode.SERVER_CONNECTION_EXCEPTION.getMessage()));
        stub.stop();
        payUtil.getPayStatus(statuses::add);
        await(() -> statuses.size() == 4);
        await(() -> messages.contains(PayErrorCode.GET_PAY_STATUS_FAILED.getMessage()));
        assertEquals(List.of(0, 1, 2, 2), statuses);
    }

    @Test
    public void noRequestWithStatusQueriesOffOrWithoutAnOrderId() {
        // With status queries off, getPayStatus sends nothing and never calls back, and the unpaid
        // button finishes the screen without result code 99.
        ActivityController<PayExcessiveActivity> screen = placeOrder(false).setup();
        payUtil.getPayStatus(statuses::add);
        button(screen.get(), "未完成付款").performClick();
        assertTrue(screen.get().isFinishing());
        // Lets any queued work run, so that the empty checks below mean something.
        settle();
        assertNotEquals(99, shadowOf(screen.get()).getResultCode());
        screen.destroy();

        placeOrder(true).setup();
        PayBase.payParams.setOrderId(""); // as an order answer without an order id leaves it
        payUtil.getPayStatus(statuses::add);
        settle();
        // Counted over both halves of the test, so neither the queries-off half nor the
        // empty-order-id half sent a status request.
        assertEquals(0, statusRequests());
        assertTrue(statuses.isEmpty() && broadcasts.isEmpty());
    }

    @Test
    public void backKeyDialogAsksTheStatus() {
        PayExcessiveActivity a = placeOrder(true).setup().get();
        // The back key is consumed and opens a dialog; its positive button asks the status once.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertEquals(1, statusRequests());
        // Even with status 0, this path broadcasts and finishes with result code 99.
        assertEquals(List.of(0), broadcasts);
        assertEquals(99, shadowOf(a).getResultCode());
    }

    @Test
    public void returnWithPaidOrFailedStatusFinishes() {
        ActivityController<PayExcessiveActivity> screen = placeOrder(true).setup();
        stub.markPaid(stub.lastOrderId());
        // Coming back to a paid order finishes the screen by itself, with no button needed.
        screen.pause().resume();
        await(screen.get()::isFinishing);
        assertEquals(List.of(1), broadcasts);
        assertEquals(99, shadowOf(screen.get()).getResultCode());
        screen.destroy();

        screen = placeOrder(true).setup();
        stub.fail("api0"); // status 2
        screen.pause().resume();
        await(screen.get()::isFinishing);
        // The list still holds only the first half's broadcast: a failed status finishes the
        // screen without a broadcast and without result code 99.
        assertEquals(List.of(1), broadcasts);
        assertNotEquals(99, shadowOf(screen.get()).getResultCode());
    }
}
