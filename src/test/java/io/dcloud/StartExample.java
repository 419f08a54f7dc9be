package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import io.dcloud.qianying.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sdk.pay.StubTestBase;
import sdk.pay.channel.PayTypeModel;

/**
 * The start: plays the app script host's part and no more. It makes a plain host Activity, points
 * the plug-in at the stand-in, hands NjsHello the order, starts the screen the plug-in asked for
 * (as Android would) and prints what it shows. Not part of the default test run:
 *
 *   java stubs/server/paystub/PayStubServer.java 18080 &
 *   mvn test -Dtest=StartExample -Dorder='{"money":"388","fangka":"0","uid":"u1","t":"1"}'
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startBuy() {
        String port = System.getProperty("stub.port", "18080");
        NjsHello.serverAddress = "127.0.0.1:" + port;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new NjsHello().startBuy(System.getProperty("order", "{\"money\":\"388\",\"fangka\":\"0\",\"uid\":\"u1\",\"t\":\"1\"}"), host);
        StubTestBase.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        GridView grid = pay.findViewById(R.id.junpay_listview);
        StubTestBase.await(() -> grid.getAdapter() != null);
        System.out.println("goods: " + ((TextView) pay.findViewById(R.id.junpay_TextView_name)).getText());
        System.out.println("price: " + ((TextView) pay.findViewById(R.id.junpay_TextView_price)).getText());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("pay type: " + ((PayTypeModel) grid.getAdapter().getItem(i)).getName());
        }
    }
}
