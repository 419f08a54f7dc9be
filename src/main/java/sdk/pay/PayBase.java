/*
 * Holds the shared plumbing of the pay flow, which subclasses drive through the abstract step
 * methods. It loads the native library, keeps one OkHttp client for all asynchronous GET and POST
 * calls, encrypts outgoing URL parameters and decrypts responses with the key and vector in
 * payParams. Step messages go to the handler field, which must be set before dispatchEmpty,
 * dispatchMessage or destroy run. Completion, error codes and user messages are posted back to the
 * activity's UI thread. destroy quits the handler thread and then tears down the handler queue and
 * the web view.
 */
package sdk.pay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.callback.MessageListener;
import sdk.pay.callback.PayApi;
import sdk.pay.callback.PayCallback;
import sdk.pay.callback.PayStatusListener;
import sdk.pay.channel.KeyProvider;
import sdk.pay.channel.PayRequest;
import sdk.pay.constant.PayErrorCode;
import sdk.pay.util.Crypto;
import sdk.pay.util.DeviceInfo;
import sdk.pay.util.DialogUtil;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.util.check.AppIdValidator;
import sdk.pay.util.check.KeyValidator;
import sdk.pay.util.check.VectorValidator;

abstract class PayBase implements PayApi {

    // 加载so
    static {
        // Runs once when the class is first loaded; if the library cannot be found the load throws
        // and the class fails to initialize.
        System.loadLibrary("pay_native-lib");
    }

    /**
     * One client shared by every instance, so its connection pool is reused; connecting and
     * reading each give up after 30 seconds, which ends in onFailure of getAsync or postAsync.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * These statics are shared by all instances. Every constructor replaces serverCache, and
     * cleanup clears sharedTask.
     */
    static PayRequest sharedTask;

    static DeviceInfo serverCache;

    /**
     * The key, vector and system name from setPayParam, and the pay types and order config that the
     * servers return. The same key and vector serve both encryptUrlParam and decryptResponse.
     */
    static KeyProvider payParams = new KeyProvider();

    // 抽象方法，子类实现
    abstract void setNextApiServer();
    abstract void fetchPayTypes();
    abstract void startPayTypeStep();
    abstract void setNextOrderServer();
    abstract void requestPayParams();
    abstract void useDefaultServers(int type);
    abstract void payTypeStep(boolean update);
    abstract void orderStep(boolean update);
    abstract void requestPayStatus(String url);
    abstract void requestPayTypes(String url);
    abstract void requestServices(int type, String url);
    abstract void onCodeError(int errorCode);
    abstract void fetchServices(int code);

    /**
     * Created in the constructor and set to null by cleanup, so it must not be used after destroy.
     */
    PayWebView webView;

    /**
     * Plain flag with no synchronization; subclasses read and set it through isInProgress and
     * setInProgress.
     */
    private boolean inProgress;

    /**
     * Not assigned in this class; dispatchEmpty, dispatchMessage and cleanup dereference it, so it
     * must be set before any of them runs.
     */
    Handler handler;
    HandlerThread handlerThread;

    boolean sendStatus;
    Activity activity;
    PayCallback callback;
    PayStatusListener listener;
    private MessageListener msgListener;

    /**
     * A null activity aborts with RuntimeException before any field is set. Each new instance
     * replaces the static serverCache, so the most recently constructed instance's device info is
     * what every instance sees.
     */
    PayBase(Activity activity, MessageListener msgListener, boolean sendStatus) {
        if (activity == null) {
            throw new RuntimeException("construction param is error");
        }

        ErrorReporter.getInstance().init(activity.getApplicationContext());
        this.activity = activity;
        this.msgListener = msgListener;
        this.sendStatus = sendStatus;

        webView = new PayWebView(this.activity);
        serverCache = new DeviceInfo(activity);

    }

    /**
     * Lets subclasses handle the outcome of getAsync and postAsync: onFailure for transport
     * errors, onResponse for any HTTP reply including non-2xx codes. Both run on OkHttp's callback
     * thread, not the UI thread.
     */
    interface ResponseCallback {
        void onFailure();

        void onResponse(Call call, Response response) throws IOException;
    }

    /**
     * Posts callback.onComplete to the UI thread; does nothing when no callback has been set.
     */
    void notifyStateListener() {
        if (callback != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete();
                }
            });
        }
    }

    void dispatchEmpty(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * The argument travels in arg1, so the handler reads it as msg.arg1 alongside the what code.
     */
    void dispatchMessage(int what, int arg) {
        Message msg = new Message();
        msg.arg1 = arg;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * quitSafely, available from API 18, lets messages already due finish before the looper stops;
     * older devices fall back to quit, which drops pending messages. A null thread is skipped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void quitHandlerThread() {
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * Clears the static sharedTask for all instances, drops every pending message and runnable on
     * the handler (a null token matches all), then destroys the web view.
     */
    private void cleanup() {
        sharedTask = null;
        handler.removeCallbacksAndMessages(null);

        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }

        webView = null;
    }

    /**
     * Encrypts with the payParams key and vector, Base64 encodes, then swaps + / = for - _ ~ and
     * strips line breaks; decryptResponse reverses the swap. Example: Base64 "q+/w==" becomes
     * "q-_w~~". Returns null after showing a message on empty input, encryption failure or an
     * encoding error.
     */
    String encryptUrlParam(String tag, String encryptData) {
        if (TextUtils.isEmpty(encryptData)) {
            Logger.warn(tag + " encrypt info = null");
            showMessage(PayErrorCode.INVALID_TOKEN.getMessage());
            return null;
        }

        byte[] encrypt = Crypto.encrypt(encryptData, payParams.getKey(), payParams.getVector());
        if (encrypt == null) {
            showMessage(PayErrorCode.ENCRYPT_EXCEPTION.getMessage());
            return null;
        }

        // Base64.DEFAULT inserts newlines into long output, which is why the line breaks are
        // removed next.
        String base64Str = Base64.encodeToString(encrypt, Base64.DEFAULT);
        base64Str = base64Str.replace("+", "-").replace("/", "_").replace("=", "~")
                .replace("\r", "").replace("\n", "");
        try {
            // Of the characters left, URLEncoder keeps letters, digits, - and _ but turns each ~
            // into %7E, so the example above is sent as q-_w%7E%7E.
            base64Str = URLEncoder.encode(base64Str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(tag + " UnsupportedEncodingException = " + e.getMessage());
            showMessage(PayErrorCode.DATA_EXCEPTION.getMessage());
            e.printStackTrace();
            ErrorReporter.getInstance().report(tag + " UnsupportedEncodingException e = " + e.getMessage());
            return null;
        }

        return base64Str;
    }

    /**
     * Enqueues a GET on OkHttp's dispatcher and returns at once; the result arrives on a
     * background thread. The caller's callback runs first, and the checks after it only log.
     */
    void getAsync(final String tag, String url, final ResponseCallback callback) {
        Request req = new Request.Builder()
                .url(url)
                .build();
        Call call = httpClient.newCall(req);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(tag + " onFailure IOException = " + e.getMessage());
                // 失败处理
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.info(tag + " onResponse code = " + response.code());
                // The callback gets the response whatever its status code, so it must check
                // isSuccessful itself. The body is never read or closed here, so that is left to
                // the callback.
                if (callback != null) {
                    callback.onResponse(call, response);
                }

                if (response.body() != null) {
                    if (!response.isSuccessful()) {
                        // resp errors
                        Logger.info(tag + " response body = null");
                    } else {
                        // resp ok
                        return;
                    }
                } else {
                    Logger.info(tag + " onResponse failure");
                }
            }
        });
    }

    /**
     * Same flow as getAsync, but sends the body with POST and logs without a tag.
     */
    void postAsync(String url, RequestBody body, final ResponseCallback callback) {
        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Call call = httpClient.newCall(req);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info( " onFailure IOException = " + e.getMessage());
                // 失败处理
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.info( " onResponse code = " + response.code());
                if (callback!= null) {
                    callback.onResponse(call, response);
                }

                if (response.body() != null) {
                    if (!response.isSuccessful()) {
                        // resp errors
                        Logger.info(" response body = null");
                    } else {
                        // resp ok
                        return;
                    }
                } else {
                    Logger.info(" onResponse failure");
                }
            }
        });
    }

    /**
     * Returns true when the text parses as a JSON object. Null or empty input returns false
     * without logging, while a parse failure is logged and reported before returning false.
     */
    boolean isJsonObject(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("isJson JSONException = " + e.getMessage());
            ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            return false;
        }
    }

    /**
     * Same checks as isJsonObject but for a JSON array; its report message keeps the isJson
     * prefix.
     */
    boolean isJsonArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            new JSONArray(json);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("isJsonArray JSONException = " + e.getMessage());
            ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
            return false;
        }
    }

    /**
     * Expects at least three strings in the order appid, key, vector; fewer throw
     * ArrayIndexOutOfBoundsException. All three are validated before deciding, so the warning
     * lists every bad value; a bad key and vector give "key is error vector is error ".
     */
    boolean checkParams(String... param) {
        boolean appidVerify = AppIdValidator.isValid(param[0]);
        boolean keyVerify = KeyValidator.isValid(param[1]);
        boolean vectorVerify = VectorValidator.isValid(param[2]);

        StringBuffer warning = new StringBuffer();
        if (!appidVerify) {
            warning.append("appid is error ");
        }
        if (!keyVerify) {
            warning.append("key is error ");
        }
        if (!vectorVerify) {
            warning.append("vector is error ");
        }

        if (!appidVerify || !keyVerify || !vectorVerify) {
            Logger.error(warning.toString());
            DialogUtil.show(activity, warning.toString());
            return false;
        }
        return true;
    }

    /**
     * Undoes the character swap from encryptUrlParam, Base64 decodes, decrypts with the same key
     * and vector, and reads the bytes as UTF-8; "q-_w~~" becomes "q+/w==" before decoding. Returns
     * null after a message on empty text or failed decryption. msg must not be null, and malformed
     * Base64 makes Base64.decode throw IllegalArgumentException instead of returning null.
     */
    String decryptResponse(String tag, String msg) throws UnsupportedEncodingException {
        String msgParam = msg.replace("-", "+").replace("_", "/").replace("~", "=");
        if (TextUtils.isEmpty(msgParam)) {
            Logger.debug(tag + " onResponse msg = null");
            showMessage(PayErrorCode.INVALID_TOKEN.getMessage());
            return null;
        }
        Logger.debug(tag + " onResponse msg = " + msgParam);

        byte[] decrypt = Crypto.decrypt(Base64.decode(msgParam, Base64.DEFAULT), payParams.getKey(), payParams.getVector());
        if (decrypt == null) {
            Logger.debug(tag + " decryptResult exception");
            showMessage(PayErrorCode.DECRYPT_EXCEPTION.getMessage());
            return null;
        }

        return new String(decrypt, "UTF-8");
    }

    boolean isInProgress() {
        return inProgress;
    }

    void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * The thread is told to quit before cleanup clears the queue, so no new step runs against the
     * destroyed web view.
     */
    public void destroy() {
        quitHandlerThread();
        cleanup();
    }

    /**
     * Posts the code to listener.onResult on the UI thread; nothing happens when no listener is
     * set.
     */
    void notifyError(final int code) {
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(code);
                }
            });
        }
    }

    /**
     * Runs on the UI thread, so background HTTP callbacks can call it. The text goes to
     * msgListener when one is set and is shown in a dialog in either case; a null activity drops
     * it.
     */
    protected void showMessage(final String msg) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (msgListener != null) {
                        msgListener.onMessage(msg);
                    }

                    DialogUtil.show(activity, msg);
                }
            });
        }
    }
}
