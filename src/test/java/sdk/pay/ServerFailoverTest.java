/*
 * Follows how PayUtil picks its servers, as read from the stub's request log of method, server and
 * endpoint. A services list is fetched from a host derived from the system name, stored encrypted
 * in the "pay_sdk" preferences and reused until its nextSync time. A failed answer moves the
 * stored api or order index to the next server, wrapping at the end of the list, and a list that
 * cannot be fetched falls back to the system's default servers. JUnit builds a new instance for
 * each test, so each test starts with a fresh activity, message list and counter.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import sdk.pay.channel.PayRequest;
import sdk.pay.constant.PayChannelConfig;
import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayErrorCode;
import sdk.pay.util.Crypto;

public class ServerFailoverTest extends StubTestBase {

    private static final String APP = "1000101", KEY = "Q7fK2mX9pL4vR8tZ", VEC = "h3Nw6cY1bJ5sD0gE";

    private final List<String> messages = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = activity.getSharedPreferences("pay_sdk", Context.MODE_PRIVATE);
    /**
     * Counts getPayType callbacks; a failed listing leaves it unchanged.
     */
    private int completed;

    /**
     * Status queries are on, and every PayUtil built here shares the same activity and
     * preferences.
     */
    private PayUtil sdk() {
        return new PayUtil(activity, APP, KEY, VEC, messages::add, true);
    }

    private static PayRequest order() {
        PayRequest order = new PayRequest();
        order.setAppId(APP);
        order.setOrderNumber("B20260101000000001");
        order.setMoney("388");
        order.setOrderTime("20260101000000");
        order.setSign("0123456789abcdef0123456789abcdef");
        return order;
    }

    /** getPayType as PayActivity calls it; waits for the list or for n requests in all. */
    private void payTypes(PayUtil sdk, int requests) {
        // A failed listing never calls back, so the wait also ends once the stub has seen the
        // given number of requests in all; settle then lets the remaining work finish.
        int before = completed;
        sdk.getPayType(order(), () -> completed++);
        await(() -> completed > before || stub.requests().size() >= requests);
        settle();
    }

    private List<String> requestsSince(int from) {
        return stub.requests().subList(from, stub.requests().size());
    }

    /** Stores a services list the way the SDK does: encrypted, URL-safe Base64. */
    private void storeServices(String json, String key, String vector) {
        // Written with commit, which writes at once, so the very next call reads this list.
        String stored = Base64.getEncoder().encodeToString(Crypto.encrypt(json, key, vector))
                .replace('+', '-').replace('/', '_').replace('=', '~');
        prefs.edit().putString(PayConstant.KEY_SERVICES, stored).commit();
    }

    @Test
    public void servicesListIsCachedUntilNextSyncAndMustDecrypt() {
        PayUtil sdk = sdk();
        // The system name "jFt" leads to the lower-case services host below, so its letter case
        // does not matter there.
        sdk.setPayParam(APP, KEY, VEC, "jFt");
        payTypes(sdk, 2);
        assertEquals(List.of("GET services.jft.pay.invalid services", "GET api0 payTypes"), stub.requests());
        assertEquals(1, completed);
        assertNotNull(prefs.getString(PayConstant.KEY_SERVICES, null));

        // The second listing reuses the cached list, so only the pay types request goes out.
        payTypes(sdk, 3);
        assertEquals(List.of("GET api0 payTypes"), requestsSince(2));
        assertEquals(2, completed);

        // A nextSync one second in the past makes the list stale, so the next listing syncs again,
        // and the fresh list points back at api0 rather than the stored api1.
        storeServices("{\"nextSync\":\"" + (System.currentTimeMillis() - 1000) + "\",\"apiServices\":"
                + "[\"http://127.0.0.1:1/api1\"],\"orderServices\":[\"http://127.0.0.1:1/order1/sdk/order\"]}", KEY, VEC);
        payTypes(sdk, 5);
        assertEquals(List.of("GET services.jft.pay.invalid services", "GET api0 payTypes"), requestsSince(3));
        assertEquals(3, completed);

        // A list stored under the other merchant's key (fixed text, so the failed decryption is too).
        storeServices("{\"nextSync\":\"9999999999999\",\"apiServices\":[\"http://127.0.0.1:1/api1\"],"
                + "\"orderServices\":[\"http://127.0.0.1:1/order1/sdk/order\"]}", "uT4eW8rP2kM6xA9q", "Z5vB1nH7jF3lC8yS");
        messages.clear();
        sdk.getPayType(order(), () -> completed++);
        // Decryption fails before any request: one DECRYPT_EXCEPTION, the request count stays at 5
        // and there is no callback.
        await(() -> !messages.isEmpty());
        settle();
        assertEquals(List.of(PayErrorCode.DECRYPT_EXCEPTION.getMessage()), messages);
        assertEquals(5, stub.requests().size());
        assertEquals(3, completed);
    }

    @Test
    public void failedAnswersMoveToTheNextServerAndTheIndexWraps() {
        PayUtil sdk = sdk();
        payTypes(sdk, 2);
        // Without setPayParam, the default system's services host is asked.
        assertEquals(List.of("GET services.jftzl.pay.invalid services", "GET api0 payTypes"), stub.requests());

        stub.fail("api0");
        payTypes(sdk, 3);
        // After api0 fails, the failure is reported and the stored api index moves to 1, so the
        // next listing goes to api1.
        await(() -> prefs.getInt(PayConstant.KEY_API_INDEX, 0) == 1);
        assertEquals(List.of(PayErrorCode.SERVER_CONNECTION_EXCEPTION.getMessage()), messages);
        payTypes(sdk, 4);
        assertEquals(List.of("GET api0 payTypes", "GET api1 payTypes"), requestsSince(2));
        assertEquals(2, completed);

        stub.fail("api1");
        payTypes(sdk, 5);
        // When api1 fails too, the index wraps back to 0, so the list holds two API servers.
        await(() -> prefs.getInt(PayConstant.KEY_API_INDEX, 1) == 0);

        stub.fail("order0");
        sdk.pay("KJ", order());
        // A failed order answer moves the order index and rewrites PayChannelConfig.orderServer,
        // so the retry posts to order1 and the transfer screen starts.
        await(() -> prefs.getInt(PayConstant.KEY_ORDER_INDEX, 0) == 1);
        assertEquals(stub.base() + "/order1/sdk/order", PayChannelConfig.orderServer);
        sdk.pay("KJ", order());
        await(() -> stub.lastOrderId() != null);
        assertEquals(List.of("POST order0 order", "POST order1 order"), requestsSince(5));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void unavailableServicesListFallsBackToTheSystemDefaults() {
        // With the services host failing, the listing uses the system's default API host; the
        // order then asks for the services again, since nothing was cached, before posting to the
        // default order host.
        stub.fail("services.jftzl.pay.invalid");
        PayUtil sdk = sdk();
        payTypes(sdk, 2);
        assertEquals(1, completed);
        assertEquals(List.of("GET services.jftzl.pay.invalid services", "GET api.jftzl.pay.invalid payTypes"),
                stub.requests());

        sdk.pay("KJ", order());
        await(() -> stub.lastOrderId() != null);
        assertEquals(List.of("GET services.jftzl.pay.invalid services", "POST order.jftzl.pay.invalid order"),
                requestsSince(2));
    }

    @Test
    public void validParamsResetTheIndicesAndAnUnknownSystemHasNoDefaults() {
        // Indices of 1 are stored beforehand; building PayUtil with accepted params sets both back
        // to 0 and sets the defaults to the JFTZL constants.
        prefs.edit().putInt(PayConstant.KEY_API_INDEX, 1).putInt(PayConstant.KEY_ORDER_INDEX, 1).commit();
        PayUtil sdk = sdk();
        assertEquals(0, prefs.getInt(PayConstant.KEY_API_INDEX, -1));
        assertEquals(0, prefs.getInt(PayConstant.KEY_ORDER_INDEX, -1));
        assertNotNull(sdk.getPayTypeModels());
        assertEquals(PayConstant.JFTZL_API_SERVER, PayChannelConfig.defaultApiServer);
        assertEquals(PayConstant.JFTZL_ORDER_SERVER, PayChannelConfig.defaultOrderServer);

        // An unknown system name clears both defaults and reports nothing.
        sdk.setPayParam(APP, KEY, VEC, "nosuch");
        assertNull(PayChannelConfig.defaultApiServer);
        assertNull(PayChannelConfig.defaultOrderServer);
        settle();
        assertTrue(messages.isEmpty());
    }

    @Test
    public void noNetworkReportsAndSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the listing reports NET_WORK_NOT_AVAILABLE, sends no request and
        // never calls back.
        shadowOf(cm).setActiveNetworkInfo(null);
        sdk().getPayType(order(), () -> completed++);
        settle();
        assertEquals(List.of(PayErrorCode.NET_WORK_NOT_AVAILABLE.getMessage()), messages);
        assertTrue(stub.requests().isEmpty());
        assertEquals(0, completed);
    }
}
