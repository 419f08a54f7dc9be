/*
 * Fetches payment settings for an order from a remote server and passes them to registered
 * listeners as a PayRequest. Each public request method packs its arguments into JSON and has
 * buildRequestUrl encrypt them into a GET URL. It sends the URL through enqueueRequest on a shared
 * OkHttp client, then decrypts the server's reply inside an anonymous ConfigCallback. Results go
 * into one static PayRequest that every instance shares: requestMerchantConfig fills its order and
 * app fields, while requestPayConfig only replaces the sign. So a pay request expects an earlier
 * merchant request to have filled the rest.
 */
package io.dcloud;

import android.content.Context;
import android.util.Log;

import io.dcloud.qianying.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.channel.PayRequest;
import sdk.pay.util.NonceGenerator;

public class BusinessConfigClient {
    /**
     * Called from OkHttp's background thread, so onSuccess and onError do not run on the Android
     * main thread.
     */
    public MerchantInfoListener merchantListener;
    public PayInfoListener payListener;
    /**
     * Static and reused on every success, so all instances and both request types write into this
     * one object, and a listener holding it sees later overwrites.
     */
    private static final PayRequest payInfo = new PayRequest();
    /**
     * One client for the whole process lets calls share OkHttp's connection pool and dispatcher;
     * connect and read each fail after 30 seconds, which ends in onFailure.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build();

    public BusinessConfigClient() {

    }

    /**
     * Returns at once; the reply arrives later through merchantListener on an OkHttp worker
     * thread.
     */
    public void requestMerchantConfig(final Context context, String price, String goodsName,
                                      String uid, String fangka, String custom) {

        JSONObject info = new JSONObject();
        try {
            info.put("productName", goodsName);
            // The goods name is stored under two keys, "productName" and "t", so the server can
            // read either.
            info.put("t", goodsName);
            info.put("money", price);
            info.put("uid", uid);
            info.put("fangka", fangka);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("junfutong", "Merchants configuration errors" + e.toString());
            if (merchantListener != null) {
                merchantListener.onError(context.getString(R.string.merchants_configuration_errors));
            }
        }

        // The host comes from NjsHello.serverAddress when the call is made, so it must be set
        // before this method runs.
        String pay_url = "http://" + NjsHello.serverAddress + "/jtpay/getBusinessInformation";
        String url = buildRequestUrl(info.toString(), pay_url, uid);
        Log.d("junfutong", "list configuration  url = " + url);

        // A network error, such as a timeout or an unreachable host, lands in onFailure; a
        // received HTTP response lands in onResponse.
        enqueueRequest("junfutong", url, new ConfigCallback() {
            @Override
            public void onFailure() {
                if (merchantListener != null) {
                    merchantListener.onError(context.getString(R.string.merchants_configuration_errors));
                }
                Log.d("junfutong", "Merchants configuration errors");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    // string() reads the body and closes it, so it can be read only once;
                    // enqueueRequest later checks the body only for null and never reads it again.
                    String responseBody = response.body().string();

                    if (response.isSuccessful()) {

                        try {
                            JSONObject jsk = new JSONObject(responseBody);
                            // The server sets "flag" to "1" for success; any other value, or a
                            // missing field that makes getString throw, leads to an error
                            // callback.
                            if ("1".equals(jsk.getString("flag"))) {

                                String msg = jsk.getString("msg");
                                // The reply key joins the fixed prefix used in buildRequestUrl
                                // with the nonce the server returns, not the one this client sent.
                                String key = "abcdefg" + jsk.getString("nonce");
                                String msginfo = CipherUtil.decrypt(key, msg);

                                JSONObject jsa = new JSONObject(msginfo);
                                // businessInfo holds a JSON string, not an object, inside the
                                // decrypted JSON, so it is parsed a second time.
                                String businessInfo = jsa.getString("businessInfo");
                                JSONObject business = new JSONObject(businessInfo);

                                // Each getString throws JSONException if its field is missing, so
                                // one absent field fails the whole reply, and fields already set
                                // on payInfo stay changed.
                                String orderNumber = business.getString("orderNumber");
                                payInfo.setOrderNumber(orderNumber);
                                String money = business.getString("money");
                                payInfo.setMoney(money);
                                String ordertime = business.getString("ordertime");
                                payInfo.setOrderTime(ordertime);
                                String appid = business.getString("appid");
                                payInfo.setAppId(appid);
                                String appSdkKey = business.getString("appSdkKey");
                                payInfo.setAppSdkKey(appSdkKey);
                                String appAesXl = business.getString("appAesXl");
                                payInfo.setAppAesXl(appAesXl);
                                String sign = business.getString("sign");
                                payInfo.setSign(sign);
                                String productName = business.getString("productName");
                                payInfo.setProduct(productName);

                                if (merchantListener != null) {
                                    merchantListener.onSuccess(payInfo);
                                }

                            } else {
                                Log.d("junfutong", "Merchants configuration errors" + jsk.toString());
                                if (merchantListener != null) {
                                    merchantListener.onError(context.getString(R.string.merchants_configuration_errors));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("junfutong", "get Merchants configuration errors" + e.toString());
                            if (merchantListener != null) {
                                merchantListener.onError(context.getString(R.string.gain_merchants_configuration_errors));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the same kind of encrypted request as requestMerchantConfig, but only the returned
     * sign is used.
     */
    public void requestPayConfig(final Context context, String money, String productTypeCode,
                                 String orderCode, String orderTime, String uid) {

        JSONObject info = new JSONObject();
        try {
            info.put("money", money);
            info.put("productTypeCode", productTypeCode);
            info.put("orderCode", orderCode);
            info.put("orderTime", orderTime);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("junfutong", "Merchants configuration errors" + e.toString());
            if (payListener != null) {
                payListener.onError(context.getString(R.string.merchants_configuration_errors));
            }
        }

        // Uses the same endpoint as the merchant request; the server tells the two apart only by
        // the JSON fields sent.
        String pay_url = "http://" + NjsHello.serverAddress + "/jtpay/getBusinessInformation";
        String url = buildRequestUrl(info.toString(), pay_url, uid);
        Log.d("junfutong", "pay configuration  url = " + url);

        enqueueRequest("junfutong", url, new ConfigCallback() {
            @Override
            public void onFailure() {
                if (payListener != null) {
                    payListener.onError(context.getString(R.string.merchants_configuration_errors));
                }
                Log.d("junfutong", "Merchants pay configuration errors");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {

                    String responseBody = response.body().string();

                    if (response.isSuccessful()) {

                        try {
                            JSONObject jsk = new JSONObject(responseBody);
                            if ("1".equals(jsk.getString("flag"))) {

                                String msg = jsk.getString("msg");
                                String key = "abcdefg" + jsk.getString("nonce");
                                String msginfo = CipherUtil.decrypt(key, msg);

                                JSONObject jsa = new JSONObject(msginfo);
                                String businessInfo = jsa.getString("businessInfo");
                                JSONObject business = new JSONObject(businessInfo);
                                // Only the sign is copied; order number, money, app id and the
                                // other fields keep what the last merchant request stored.
                                String sign = business.getString("sign");

                                payInfo.setSign(sign);

                                if (payListener != null) {
                                    payListener.onSuccess(payInfo);
                                }
                            } else {
                                Log.d("junfutong", "pay configuration errors" + jsk.toString());
                                if (payListener != null) {
                                    payListener.onError(context.getString(R.string.merchants_configuration_errors));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("junfutong", "get Merchants pay configuration errors" + e.toString());
                            if (payListener != null) {
                                payListener.onError(context.getString(R.string.gain_merchants_configuration_errors));
                            }
                        }
                    }
                }
            }
        });
    }

    // The JSON payload is encrypted with a key derived from a time-based nonce, which is sent alongside it.
    private String buildRequestUrl(String jsonStr, String baseUrl, String uid) {
        // The local time is formatted as a 14-digit string from year to second, for example
        // yyyy=2000, MM=01 … giving "20000101…", and NonceGenerator turns it into the nonce.
        Date date = new Date();
        SimpleDateFormat ds = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = ds.format(date);
        String nonce = NonceGenerator.generate(time);
        // The cipher key is the fixed prefix plus this nonce, so the server can rebuild the key
        // from the nonce parameter sent in the URL.
        String info = CipherUtil.encrypt("abcdefg" + nonce, jsonStr);
        // Builds baseUrl?info=<cipher>&nonce=<nonce>&uid=<uid>; the values are joined as they are,
        // with no URL encoding, so uid "42" gives "&uid=42".
        return baseUrl + "?info=" + info + String.format("&nonce=%s", nonce) + String.format("&uid=%s", uid);
    }

    /**
     * Sends the request asynchronously and passes the outcome to callback; a null callback is
     * allowed and only drops the result.
     */
    void enqueueRequest(final String tag, String url, final ConfigCallback callback) {
        Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    // The callback runs first and may read and close the body; the checks below
                    // only test for null and call isSuccessful, which stay valid after that.
                    callback.onResponse(call, response);
                }
                if (response.body() != null) {
                    if (!response.isSuccessful()) {
                        Log.d(tag, " response body = null");
                    }
                } else {
                    Log.d(tag, " onResponse failure");
                }
            }
        });
    }

    /**
     * Set this before calling requestMerchantConfig; a listener set later may miss a reply that is
     * already in flight.
     */
    public void setMerchantListener(MerchantInfoListener listener) {
        this.merchantListener = listener;
    }

    public void setPayListener(PayInfoListener listener) {
        this.payListener = listener;
    }

    /**
     * Gets the shared PayRequest after a successful merchant reply, or a localized error message.
     */
    public interface MerchantInfoListener {
        public void onSuccess(PayRequest payRequest);
        public void onError(String errorMsg);
    }

    /**
     * Gets the same shared PayRequest after a pay reply, with only its sign updated.
     */
    public interface PayInfoListener {
        public void onSuccess(PayRequest payRequest);
        public void onError(String errorMsg);
    }

    /**
     * Hides OkHttp's exception details, so onFailure does not say why the call failed.
     */
    public interface ConfigCallback {
        public void onFailure();
        public void onResponse(final Call call, final Response response) throws IOException;
    }

}
