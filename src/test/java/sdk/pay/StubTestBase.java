package sdk.pay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import io.dcloud.NjsHello;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import paystub.PayStubServer;
import sdk.pay.channel.KeyProvider;
import sdk.pay.constant.PayChannelConfig;

/**
 * Starts the stand-in server for each test and points the plug-in at it: the business server by
 * NjsHello.serverAddress, the gateway's placeholder hosts through the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {

    protected PayStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = PayStubServer.start(0);
        NjsHello.serverAddress = "127.0.0.1:" + stub.port();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        // The SDK keeps its servers and pay params in statics, which outlive one test.
        PayChannelConfig.apiServer = null;
        PayChannelConfig.orderServer = null;
        PayBase.payParams = new KeyProvider();
    }

    /** The proxy setting stays, so that work still in flight after a test never goes out directly. */
    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper until the condition holds, while the SDK's threads do their work. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in 10 s");
    }

    /** Lets in-flight work finish, for tests that check that nothing happened. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
