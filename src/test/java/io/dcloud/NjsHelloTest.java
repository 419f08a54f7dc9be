/*
 * Robolectric tests of the script-facing entry point. startBuy takes an order as a JSON string
 * plus a host activity, fetches the merchant config from the stub servers, and asks the host to
 * start PayActivity. The observer set on an instance receives the message that test() delivers.
 * The request log and the waits come from StubTestBase.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.qianying.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import sdk.pay.StubTestBase;

public class NjsHelloTest extends StubTestBase {

    @Test
    public void startBuyOpensThePayScreenWithTheMerchantConfig() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The order carries money, fangka, uid and t. The screen it leads to shows the product
        // name from the merchant config and the money with a 元 suffix.
        new NjsHello().startBuy("{\"money\":\"388\",\"fangka\":\"0\",\"uid\":\"u1\",\"t\":\"1\"}", host);

        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        assertEquals("黄金会员", ((TextView) pay.findViewById(R.id.junpay_TextView_name)).getText().toString());
        assertEquals("388元", ((TextView) pay.findViewById(R.id.junpay_TextView_price)).getText().toString());
    }

    @Test
    public void orderWithAKeyMissingSendsNothing() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the same order without the fangka key. No request reaches the stub and nothing
        // is started, so the order is rejected before any network call.
        new NjsHello().startBuy("{\"money\":\"388\",\"uid\":\"u1\",\"t\":\"1\"}", host);

        settle();
        assertTrue(stub.requests().isEmpty());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void testHandsTheMessageToTheHostsObserver() {
        final List<String> events = new ArrayList<>();
        NjsHello njs = new NjsHello();
        njs.setEventObserver(new PayApi() {
            @Override
            public void onEvent(String message) {
                events.add(message);
            }
        });
        // The message is set directly on the field, and test() passes that value to the observer
        // unchanged.
        njs.message = "paid";
        njs.test();
        assertEquals(List.of("paid"), events);
    }
}
