/*
 * Turns a JSON purchase string into a merchant-configuration request through BusinessConfigClient.
 * When that request succeeds, it opens PayActivity with the returned PayRequest and the buyer's
 * uid. A PayApi observer set through setEventObserver receives the stored message when test runs.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.channel.PayRequest;

public class NjsHello {

	public static String serverAddress = "203.0.113.40";

	private static BusinessConfigClient payHelper;
	String message;

	public NjsHello() {
	}

	public final String releaseDate = "2013-01-13";

	public void startBuy(String str, Context ctx) {
		Buy(str, ctx);
	}

	public void test() {
		eventObserver.onEvent(message);
	}

	public static int staticCount = 0;

	public static void testCount() {
		System.out.printf("Static count is:%d", staticCount);
	}

	private static boolean paymentDone;

	/**
	 * Requires the keys money, fangka, uid and t. A missing key throws JSONException, which is
	 * only printed, so no request is sent. A money value that is not an integer throws
	 * NumberFormatException out of this method. The label depends on the exact amount: 388 and
	 * 8888 each get their own label, and any other amount, such as 100, gets the third.
	 */
	public void Buy(String str, final Context context) {

		try {
			final JSONObject json = new JSONObject(str);
			paymentDone = false;
			// The static helper is replaced on every call, so only the latest call's listener is
			// attached.
			payHelper = new BusinessConfigClient();
			String price = json.getString("money");
			String fangka = json.getString("fangka");
			final String userId = json.getString("uid");
			String pay = json.getString("t");

			BusinessConfigClient.MerchantInfoListener merchantListener = new BusinessConfigClient.MerchantInfoListener() {
				@Override
				public void onSuccess(PayRequest payOrder) {
					try {
						// The context must be an Activity, because it is cast here before
						// PayActivity starts.
						PayActivity.startActivity((Activity) context, payOrder, json.getString("uid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(String s) {
				}
			};
			payHelper.setMerchantListener(merchantListener);
			int priceInt = Integer.parseInt(price);
			if (priceInt == 388)
				payHelper.requestMerchantConfig(context, price, "黄金会员", userId, fangka, pay);
			else if (priceInt == 8888)
				payHelper.requestMerchantConfig(context, price, "钻石会员", userId, fangka, pay);
			else
				payHelper.requestMerchantConfig(context, price, "支付调试", userId, fangka, pay);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	PayApi eventObserver;

	public void setEventObserver(PayApi observer) {
		eventObserver = observer;

	}
}
