/*
 * Checks what happens when PayUtil or PayFlow is built. Refused app id, key and vector are all
 * named in one alert, and every later SDK call reports INIT_PARAMS_ERROR to the listener. Accepted
 * values let an order parameter be encrypted for a URL and decrypted back, while the wrong key
 * makes decryption fail.
 */
package sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sdk.pay.callback.MessageListener;
import sdk.pay.channel.PayRequest;
import sdk.pay.constant.PayErrorCode;

@RunWith(RobolectricTestRunner.class)
public class PayParamsTest {

    /**
     * Collects each message the SDK reports, in order, so a test can compare the whole sequence at
     * once.
     */
    private final List<String> messages = new ArrayList<>();
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onMessage(String message) {
            messages.add(message);
        }
    };

    @Test
    public void refusedParamsNameEachFaultAndBlockTheSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All three values are refused here, so the alert names all three in the order app id,
        // key, vector, each phrase followed by a space.
        PayUtil payUtil = new PayUtil(activity, " ", "short", "bad-vector", listener, false);

        ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("appid is error key is error vector is error ", dialog.getMessage().toString());

        // Each call reports the refusal once and nothing else, so two calls give exactly two
        // identical messages; a null callback for getPayType is accepted.
        payUtil.getPayType(new PayRequest(), null);
        payUtil.pay("WX", new PayRequest());
        String refused = PayErrorCode.INIT_PARAMS_ERROR.getMessage();
        assertEquals(List.of(refused, refused), messages);
    }

    @Test
    public void urlParamRoundTripsAndWrongKeyFailsToDecrypt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The non-ASCII product name checks that the round trip keeps UTF-8 text intact.
        String json = "{\"p1_yingyongnum\":\"1000101\",\"p3_money\":\"388\",\"p17_product\":\"黄金会员/年\"}";
        PayFlow flow = new PayFlow(activity, "1000101", "k3Y9pQ2vL8sT4wXz", "v7Bn2Mq5Rt8Yc1Ue", listener, false);
        // The result of encryptUrlParam is URL-encoded, which is why it is decoded before
        // decrypting, as a server would receive it.
        String encrypted = flow.encryptUrlParam("test", json);
        // As a server receives it: the query value URL-decoded.
        String received = URLDecoder.decode(encrypted, "UTF-8");
        assertEquals(json, flow.decryptResponse("test", received));

        // This new instance is never used. Building it with another key changes the key the
        // earlier flow decrypts with, so the key is held in state shared between instances, and
        // the same text now fails to decrypt.
        new PayFlow(activity, "1000101", "0000000000000000", "v7Bn2Mq5Rt8Yc1Ue", listener, false);
        // A failed decryption returns null, reports DECRYPT_EXCEPTION exactly once and shows a
        // dialog.
        assertNull(flow.decryptResponse("test", received));
        assertEquals(List.of(PayErrorCode.DECRYPT_EXCEPTION.getMessage()), messages);
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
