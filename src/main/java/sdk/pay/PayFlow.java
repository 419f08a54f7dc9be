/*
 * Runs an in-app payment. It fetches and caches encrypted server lists, requests the available pay
 * types, and posts an order to the order server. It then opens the payment activity with the order
 * data that comes back, and can later query the payment status. Network replies arrive in
 * callbacks, and each following step is posted as a message to FlowHandler on a private
 * HandlerThread, so steps run one at a time on that worker thread. Steps share state through
 * payParams, the static sharedTask request, the serverCache preferences and the static servers
 * held by PayChannelConfig. setPayParam has to store the app id, key and vector first, because
 * default servers, URLs and every encryption call read them.
 */
package sdk.pay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayChannelConfig;
import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayErrorCode;
import sdk.pay.callback.MessageListener;
import sdk.pay.callback.PayCallback;
import sdk.pay.callback.PayStatusListener;
import sdk.pay.channel.PayRequest;
import sdk.pay.channel.PayTypeModel;
import sdk.pay.util.AppChecker;
import sdk.pay.util.Crypto;
import sdk.pay.util.DialogUtil;
import sdk.pay.util.ErrorReporter;
import sdk.pay.util.Logger;
import sdk.pay.util.NetworkUtil;

/**
 * Implements the public calls getPayType, pay and getPayStatus on top of the abstract step methods
 * of PayBase. Step methods may be entered from network callbacks or from the handler, so anything
 * they share is kept in fields rather than passed along.
 */
final class PayFlow
        extends PayBase {
    /**
     * The worker thread and handler are created before the credentials are checked. If any of the
     * three values is empty, setPayParam is skipped, no default servers are chosen, and the caller
     * has to call setPayParam before starting a step.
     */
    PayFlow(Activity activity, String appId, String key, String vector, MessageListener messageListener, boolean sendStatus) {
        super(activity, messageListener, sendStatus);
        Logger.info("version code = 3.1.1.1");
        // The thread is started before getLooper is called, because HandlerThread only has a
        // looper once it is running.
        this.handlerThread = new HandlerThread(PayFlow.class.getSimpleName());
        this.handlerThread.start();
        this.handler = new FlowHandler(handlerThread.getLooper());
        // TextUtils.isEmpty treats null and "" alike, so a null credential is skipped the same way
        // as an empty one.
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(key)) || (TextUtils.isEmpty(vector))) {
            return;
        }
        setPayParam(appId, key, vector);
    }

    /**
     * Copies the "info" object of a successful order reply into payParams. Both launchPayActivity
     * and queryPayStatus read their url and orderId from there, so this has to finish before
     * scheduleLaunch posts message 4.
     */
    private void applyOrderConfig(JSONObject object) throws JSONException {
        // All fields except "action" are required. A missing one throws JSONException, which the
        // catch in requestPayParams turns into RETURN_ERROR_DATA and an order-server failover.
        payParams.setChannelCode(object.getString("order_channelcode"));
        payParams.setCallType(object.getInt("callType"));
        payParams.setMethod(object.getString("method"));
        payParams.setUrl(object.getString("url"));
        payParams.setUserAgent(object.getString("userAgent"));
        payParams.setPostData(object.getString("postData"));
        payParams.setOrderId(object.getString("orderId"));
        // opt returns null only when the key is absent. In that case the action already held in
        // payParams is left as it was.
        if (object.opt("action") != null) {
            payParams.setAction(object.getString("action"));
        }
    }

    // Reads the cached server lists and selects the current servers; when the cache is missing
    // or expired the server lists are requested again with the given code.
    private boolean checkServerConfig(final String tag, boolean update, final int code) {
        // A true result means the caller may go on with the servers now set. A false result means
        // the step stops here, either because an error was reported or because a services request
        // is running and will resume the step later.
        boolean flag = false;
        // KEY_SERVICES holds the encrypted msg exactly as requestServices stored it. With no
        // cache, every local below stays null. With update false the expiry check then finds
        // nextSync missing and fetches the lists again.
        String result = serverCache.preferences.getString(PayConstant.KEY_SERVICES, null);
        byte[] response = null;
        String tempNext = null;
        JSONObject object = null;
        JSONArray apiArray = null;
        JSONArray orderArray = null;
        try {
            if (!TextUtils.isEmpty(result)) {
                // the cached value is URL-safe Base64 with '-', '_' and '~'
                response = Crypto.decrypt(Base64.decode(result.replace("-", "+").replace("_", "/").replace("~", "="), Base64.DEFAULT), payParams.getKey(), payParams.getVector());
                // A value that cannot be decrypted is reported and the step is abandoned; no
                // refetch is started from this branch.
                if (response == null) {
                    onCodeError(PayErrorCode.DECRYPT_EXCEPTION.getCode());
                    return false;
                }
                String infoString = new String(response, "UTF-8");
                if (!TextUtils.isEmpty(infoString)) {
                    if (isJsonObject(infoString)) {
                        object = new JSONObject(infoString);
                        Logger.debug(" msgObject = " + object.toString());
                        // nextSync, apiServices and orderServices are all read with throwing
                        // getters, so a decrypted object that lacks any of them ends in the
                        // JSONException catch with DATA_EXCEPTION.
                        tempNext = object.getString("nextSync");
                        apiArray = object.getJSONArray("apiServices");
                        orderArray = object.getJSONArray("orderServices");
                    } else {
                        // Non-JSON content leaves the arrays null. With update true the method
                        // then logs "servers = null" and returns true. With update false the
                        // missing nextSync counts as expired and a refetch starts.
                        serverCache.resetApi();
                        serverCache.resetOrder();
                    }
                } else {
                    serverCache.resetApi();
                    serverCache.resetOrder();
                    if (update) {
                        onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                        return false;
                    }
                }
            }
            // With update true the lists have just been stored by requestServices. If they could
            // not be read, the method still returns true so the step goes on with the servers
            // already set, which after useDefaultServers are the defaults chosen in
            // setDefaultServers.
            if (update) {
                if ((apiArray != null) && (orderArray != null)) {
                    Logger.debug(tag + " servers = " + apiArray + " orderServers = " + orderArray);
                    SharedPreferences.Editor editor = serverCache.preferences.edit();
                    editor.putInt(PayConstant.KEY_API_COUNT, apiArray.length());
                    // The stored index is reused rather than set back to 0. If it is not below the
                    // new list's length, get throws JSONException and the step ends with
                    // DATA_EXCEPTION.
                    int i = serverCache.preferences.getInt(PayConstant.KEY_API_INDEX, 0);
                    PayChannelConfig.setApiServer((String) apiArray.get(i));
                    editor.putInt(PayConstant.KEY_API_INDEX, i);
                    editor.putInt(PayConstant.KEY_ORDER_COUNT, orderArray.length());
                    i = serverCache.preferences.getInt(PayConstant.KEY_ORDER_INDEX, 0);
                    PayChannelConfig.setOrderServer((String) orderArray.get(i));
                    editor.putInt(PayConstant.KEY_ORDER_INDEX, i);
                    // apply writes asynchronously, but getInt on the same SharedPreferences object
                    // already returns the new counts and indexes.
                    editor.apply();
                    flag = true;
                } else {
                    Logger.verbose(tag + " servers = null");
                    flag = true;
                }
            } else {
                // nextSync is an epoch time in milliseconds. For example, with nextSync 1000 and
                // the clock at 999 the cache is still valid, while at 1000 or later it has
                // expired. A missing nextSync leaves tempLong at 0, so the cache always counts as
                // expired.
                long tempLong = 0L;
                boolean out_of_time = false;
                if (!TextUtils.isEmpty(tempNext)) {
                    tempLong = Long.parseLong(tempNext);
                }
                Date mDate = new java.util.Date();
                if (mDate.getTime() < tempLong) {
                    out_of_time = false;
                } else {
                    out_of_time = true;
                }
                // Reaching this branch means nextSync was read, so both arrays were parsed and are
                // not null. An empty array still throws in get(0) and ends as DATA_EXCEPTION.
                if (!out_of_time) {
                    // Cached servers are applied only when neither an API nor an order server is
                    // set yet, so a server chosen by failover in setNextApiServer or
                    // setNextOrderServer is kept for the rest of the session.
                    if ((!TextUtils.isEmpty((String) apiArray.get(0))) || (!TextUtils.isEmpty((String) orderArray.get(0)))) {
                        if ((TextUtils.isEmpty(PayChannelConfig.apiServer)) && (TextUtils.isEmpty(PayChannelConfig.orderServer))) {
                            SharedPreferences.Editor editor = serverCache.preferences.edit();
                            editor.putInt(PayConstant.KEY_API_COUNT, apiArray.length());
                            int i = serverCache.preferences.getInt(PayConstant.KEY_API_INDEX, 0);
                            PayChannelConfig.setApiServer((String) apiArray.get(i));
                            editor.putInt(PayConstant.KEY_API_INDEX, i);
                            editor.putInt(PayConstant.KEY_ORDER_COUNT, orderArray.length());
                            i = serverCache.preferences.getInt(PayConstant.KEY_ORDER_INDEX, 0);
                            PayChannelConfig.setOrderServer((String) orderArray.get(i));
                            editor.putInt(PayConstant.KEY_ORDER_INDEX, i);
                            editor.apply();
                        }
                    } else {
                        // Returning false stops the current step. requestServices resumes it
                        // through resumeStep once the list arrives: code 1 resumes
                        // payTypeStep(true) and code 2 resumes orderStep(true).
                        fetchServices(code);
                        return false;
                    }
                    // True is returned here both when the cached servers were just applied and
                    // when servers set earlier in the session are kept.
                    return true;
                }
                // An expired or unreadable cache starts a new services request with this code. The
                // method returns false so the caller waits for resumeStep or useDefaultServers to
                // run the step again.
                fetchServices(code);
                flag = false;
            }
            return flag;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(tag + " JSONParse failure = " + e.getMessage());
            onCodeError(PayErrorCode.DATA_EXCEPTION.getCode());
            ErrorReporter.getInstance().report(tag + " JSONParse failure = " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps the code given to fetchServices back onto a handler message. Code 1 posts message 1
     * (payTypeStep) and code 2 posts message 128 (orderStep), each with 1 as the second argument,
     * which FlowHandler compares as arg1. Any other code posts nothing.
     */
    private void resumeStep(int type) {
        switch (type) {
            case 1:
                dispatchMessage(1, 1);
                break;
            case 2:
                dispatchMessage(128, 1);
        }
    }

    private String getServicesUrl(String value) {
        // Matching ignores case, so "JFT" and "jft" give the same URL. Any name outside the six
        // listed returns null.
        value = value.toLowerCase();
        if (value.equals("jft")) {
            return PayConstant.JFT_SERVICES_URL;
        }
        if (value.equals("cft")) {
            return PayConstant.CFT_SERVICES_URL;
        }
        if (value.equals("jftcs")) {
            return PayConstant.JFTCS_SERVICES_URL;
        }
        if (value.equals("cftcs")) {
            return PayConstant.CFTCS_SERVICES_URL;
        }
        if (value.equals("yft")) {
            return PayConstant.YFT_SERVICES_URL;
        }
        if (value.equals("jftzl")) {
            return PayConstant.JFTZL_SERVICES_URL;
        }
        return null;
    }

    /**
     * The prefixes match the family codes produced in requestPayTypes. A payment whose app is
     * missing is refused before any server work.
     */
    private boolean checkPayAvailable(String payType) {
        // Only these three prefixes are checked. A type such as "JD" passes without any app check.
        if ((payType.startsWith("WX")) && (!AppChecker.isWeChatAvailable(activity))) {
            Logger.verbose("getPayParam Find Not WeChat");
            onCodeError(PayErrorCode.WECHAT_NOT_AVAILABLE.getCode());
            return false;
        }
        if ((payType.startsWith("ZFB")) && (!AppChecker.isAliPayAvailable(activity))) {
            Logger.verbose("getPayParam Find Not AliPay");
            onCodeError(PayErrorCode.ALIPAY_NOT_AVAILABLE.getCode());
            return false;
        }
        if ((payType.startsWith("QQ")) && (!AppChecker.isQQPayAvailable(activity))) {
            Logger.verbose("getPayParam Find Not QQPay");
            onCodeError(PayErrorCode.QQPAY_NOT_AVAILABLE.getCode());
            return false;
        }
        return true;
    }

    /**
     * Serialises the static sharedTask stored by getPayType or pay. On a JSONException it reports
     * DATA_EXCEPTION and returns null.
     */
    private JSONObject composeTokenJson() {
        try {
            return sharedTask.toJson();
        } catch (JSONException exception) {
            Logger.error("composeTokenJson JSONException = " + exception.getMessage());
            onCodeError(PayErrorCode.DATA_EXCEPTION.getCode());
            exception.printStackTrace();
            ErrorReporter.getInstance().report("composeTokenJson JSONException = " + exception.getMessage());
        }
        return null;
    }

    private void setDefaultServers() {
        // The same six system names as in getServicesUrl, compared in lower case. Any other name
        // leaves both defaults null, and useDefaultServers would then install null as the current
        // servers.
        String payType = this.payParams.getSystemName().toLowerCase();
        String config = null;
        if (payType.equals("jft")) {
            config = PayConstant.JFT_API_SERVER;
        } else if (payType.equals("cft")) {
            config = PayConstant.CFT_API_SERVER;
        } else if (payType.equals("jftcs")) {
            config = PayConstant.JFTCS_API_SERVER;
        } else if (payType.equals("cftcs")) {
            config = PayConstant.CFTCS_API_SERVER;
        } else if (payType.equals("yft")) {
            config = PayConstant.YFT_API_SERVER;
        } else if (payType.equals("jftzl")) {
            config = PayConstant.JFTZL_API_SERVER;
        }
        PayChannelConfig.defaultApiServer = config;
        String orderServer = null;
        if (payType.equals("jft")) {
            orderServer = PayConstant.JFT_ORDER_SERVER;
        } else if (payType.equals("cft")) {
            orderServer = PayConstant.CFT_ORDER_SERVER;
        } else if (payType.equals("jftcs")) {
            orderServer = PayConstant.JFTCS_ORDER_SERVER;
        } else if (payType.equals("cftcs")) {
            orderServer = PayConstant.CFTCS_ORDER_SERVER;
        } else if (payType.equals("yft")) {
            orderServer = PayConstant.YFT_ORDER_SERVER;
        } else if (payType.equals("jftzl")) {
            orderServer = PayConstant.JFTZL_ORDER_SERVER;
        }
        PayChannelConfig.defaultOrderServer = orderServer;
    }

    /**
     * Posting message 4 instead of calling launchPayActivity directly moves the launch from the
     * network callback onto the worker thread. Because it is posted after applyOrderConfig, the
     * order url is already stored when the message runs.
     */
    private void scheduleLaunch() {
        dispatchEmpty(4);
    }

    private void launchPayActivity() {
        // An empty url after a successful order reply is reported as PAY_ERROR and no activity is
        // started.
        if (TextUtils.isEmpty(payParams.getUrl())) {
            onCodeError(PayErrorCode.PAY_ERROR.getCode());
            return;
        }
        // The flow itself, the pay params, webView and sendStatus go to PayExcessiveActivity. What
        // it does with them is decided by that class.
        PayExcessiveActivity.startActivityForResult(activity, this, payParams, webView, sendStatus);
    }

    private void queryPayStatus() {
        // Returns without a callback when the pay action was not dispatched, sendStatus is off or
        // there is no order id.
        if (!payParams.isDispatched()) {
            return;
        }
        if (!sendStatus) {
            return;
        }
        Logger.verbose("doPayStatus start");
        String eMsg = this.payParams.getOrderId();
        if (TextUtils.isEmpty(eMsg)) {
            return;
        }
        // Unlike the service list, the order id is encrypted with null key and vector.
        // requestPayStatus decrypts the reply with the same null pair.
        byte[] encrypt = Crypto.encrypt(eMsg, null, null);
        if (encrypt == null) {
            onCodeError(PayErrorCode.ENCRYPT_EXCEPTION.getCode());
            return;
        }
        // The same URL-safe Base64 form as in fetchServices, so the encrypted order id fits in one
        // path segment after payStatusUrl.
        eMsg = Base64.encodeToString(encrypt, Base64.DEFAULT).replace("+", "-").replace("/", "_").replace("=", "~").replace("\r", "").replace("\n", "");
        String url = PayChannelConfig.payStatusUrl + "/" + eMsg;
        Logger.info("doPayStatus url = " + url);
        requestPayStatus(url);
    }

    @Override
    protected void requestServices(final int type, String url) {
        // type is the code from fetchServices and is only passed on. Every branch, including
        // errors and onFailure, ends in resumeStep or useDefaultServers, so the step that asked
        // for the list is always resumed.
        getAsync("GetServices", url, new ResponseCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.body() != null) {
                        String result = response.body().string();
                        Logger.info("getServices onResponse result = " + result);
                        if (response.isSuccessful()) {
                            JSONObject object = new JSONObject(result);
                            // Only flag "1" caches the still-encrypted msg. Any other flag, an
                            // unsuccessful HTTP status or a parse error takes the default-server
                            // path in useDefaultServers.
                            if (object.getString("flag").equals("1")) {
                                Logger.verbose("getServices onResponse Success");
                                // msg is stored still encrypted. On resume, checkServerConfig is
                                // called with update true, decrypts it and selects the servers.
                                String msgInfo = object.getString("msg");
                                SharedPreferences.Editor editor = serverCache.preferences.edit();
                                editor.putString(PayConstant.KEY_SERVICES, msgInfo);
                                editor.apply();
                                PayFlow.this.resumeStep(type);
                                return;
                            }
                            Logger.warn("getServices onResponse result = " + object.toString());
                            PayFlow.this.useDefaultServers(type);
                            return;
                        }
                        PayFlow.this.useDefaultServers(type);
                        return;
                    }
                    PayFlow.this.useDefaultServers(type);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("getServices onResponse Exception = " + e.getMessage());
                    PayFlow.this.useDefaultServers(type);
                    ErrorReporter.getInstance().report("getServices onResponse Exception = " + e.getMessage());
                }
            }

            @Override
            public void onFailure() {
                PayFlow.this.useDefaultServers(type);
            }
        });
    }

    @Override
    protected void orderStep(boolean update) {
        Logger.verbose("doStep flag = " + update);
        // Code 2 makes a refetch resume this method through message 128 with update true, which
        // selects the freshly stored list before the order is posted.
        if (checkServerConfig("doStep", update, 2)) {
            requestPayParams();
        }
    }

    @Override
    protected void payTypeStep(boolean update) {
        // Code 1 makes a refetch resume this method through message 1 with update true before the
        // pay types are requested.
        if (checkServerConfig("doGetType", update, 1)) {
            fetchPayTypes();
        }
    }

    @Override
    protected void setNextApiServer() {
        Logger.verbose("setNextApi start");
        // Worked case: with count 3 and index 0 the next API server becomes entry 1 and index 1 is
        // stored. At index 2, the check 2 >= 2 holds, so resetApi runs and no further server is
        // chosen. With nothing stored, count 0 and index 0 give 0 >= -1, which also resets.
        int servicesCount = serverCache.preferences.getInt(PayConstant.KEY_API_COUNT, 0);
        int index = serverCache.preferences.getInt(PayConstant.KEY_API_INDEX, 0);
        if (index >= servicesCount - 1) {
            serverCache.resetApi();
            return;
        }
        String result = serverCache.preferences.getString(PayConstant.KEY_SERVICES, null);
        byte[] response = null;
        try {
            if (!TextUtils.isEmpty(result)) {
                response = Crypto.decrypt(Base64.decode(result.replace("-", "+").replace("_", "/").replace("~", "="), Base64.DEFAULT), payParams.getKey(), payParams.getVector());
                if (response == null) {
                    onCodeError(PayErrorCode.DECRYPT_EXCEPTION.getCode());
                    return;
                }
                String infoString = new String(response, "UTF-8");
                if (TextUtils.isEmpty(infoString)) {
                    serverCache.resetApi();
                    return;
                }
                if (isJsonObject(infoString)) {
                    JSONObject object = new JSONObject(infoString);
                    Logger.verbose("setNextApi msgObject = " + object.toString());
                    JSONArray array = object.getJSONArray("apiServices");
                    // index + 1 is at most count - 1 here, so the entry exists as long as the
                    // stored count matches the cached list. Only the server and index change; the
                    // failed request is not sent again from this method.
                    PayChannelConfig.setApiServer((String) array.get(index + 1));
                    SharedPreferences.Editor editor = serverCache.preferences.edit();
                    editor.putInt(PayConstant.KEY_API_INDEX, index + 1);
                    editor.apply();
                } else {
                    serverCache.resetApi();
                }
            }
        } catch (JSONException exception) {
            Logger.error("setNextApi JSONException = " + exception.getMessage());
            exception.printStackTrace();
            ErrorReporter.getInstance().report("setNextApi JSONException = " + exception.getMessage());
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void fetchServices(int code) {
        Logger.verbose("doGetServices start");
        // The stored counts and indexes are reset before the new request, so the selection after
        // the refetch starts from whatever the reset leaves.
        serverCache.resetApi();
        serverCache.resetOrder();
        JSONObject jsonObject = new JSONObject();
        try {
            // The system name is sent in upper case. For example, a system name "jft" is sent as
            // {"sysFlag":"JFT"}.
            jsonObject.put("sysFlag", payParams.getSystemName().toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("doGetServices JSONException = " + e.getMessage());
            onCodeError(PayErrorCode.DATA_EXCEPTION.getCode());
            ErrorReporter.getInstance().report("doGetServices JSONException = " + e.getMessage());
        }
        byte[] bytes = Crypto.encrypt(jsonObject.toString(), payParams.getKey(), payParams.getVector());
        if (bytes == null) {
            onCodeError(PayErrorCode.ENCRYPT_EXCEPTION.getCode());
            return;
        }
        // Base64.DEFAULT wraps lines with newlines, so these are stripped and '+', '/' and
        // '=' are swapped for '-', '_' and '~'. This keeps the value usable as one URL path
        // segment. Readers reverse the swap before decoding.
        String base64String = Base64.encodeToString(bytes, Base64.DEFAULT).replace("+", "-").replace("/", "_").replace("=", "~").replace("\r", "").replace("\n", "");
        // The URL is the per-system services URL, then the app id, then the encrypted request,
        // each separated by "/".
        String url = getServicesUrl(payParams.getSystemName()) + "/" + payParams.getAppId() + "/" + base64String;
        requestServices(code, url);
    }

    @Override
    protected void setNextOrderServer() {
        Logger.verbose("setNextOrderServer start");
        int servicesCount = serverCache.preferences.getInt(PayConstant.KEY_ORDER_COUNT, 0);
        // Both values come from the order keys that checkServerConfig writes, not from the API
        // keys.
        int index = serverCache.preferences.getInt(PayConstant.KEY_ORDER_INDEX, 0);
        // Same failover rule as setNextApiServer, applied to the order server list and its own
        // count and index keys.
        if (index >= servicesCount - 1) {
            serverCache.resetOrder();
            return;
        }
        String result = serverCache.preferences.getString(PayConstant.KEY_SERVICES, null);
        byte[] response = null;
        try {
            if (!TextUtils.isEmpty(result)) {
                response = Crypto.decrypt(Base64.decode(result.replace("-", "+").replace("_", "/").replace("~", "="), Base64.DEFAULT), payParams.getKey(), payParams.getVector());
                if (response == null) {
                    onCodeError(PayErrorCode.DECRYPT_EXCEPTION.getCode());
                    return;
                }
                String infoString = new String(response, "UTF-8");
                if (TextUtils.isEmpty(infoString)) {
                    serverCache.resetOrder();
                    return;
                }
                if (isJsonObject(infoString)) {
                    JSONObject object = new JSONObject(infoString);
                    Logger.verbose("setNextOrderServer msgObject = " + object.toString());
                    JSONArray array = object.getJSONArray("orderServices");
                    // With count 2 and index 0 the order server moves to entry 1. A second failure
                    // then finds 1 >= 1 and resets instead.
                    PayChannelConfig.setOrderServer((String) array.get(index + 1));
                    SharedPreferences.Editor editor = serverCache.preferences.edit();
                    editor.putInt(PayConstant.KEY_ORDER_INDEX, index + 1);
                    editor.apply();
                } else {
                    serverCache.resetOrder();
                }
            }
        } catch (JSONException exception) {
            Logger.error("setNextOrderServer JSONException = " + exception.getMessage());
            exception.printStackTrace();
            ErrorReporter.getInstance().report("setNextOrderServer JSONException = " + exception.getMessage());
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void useDefaultServers(int type) {
        // When the list cannot be fetched, the per-system defaults from setDefaultServers are used
        // and the step is still resumed.
        PayChannelConfig.setApiServer(PayChannelConfig.defaultApiServer);
        PayChannelConfig.setOrderServer(PayChannelConfig.defaultOrderServer);
        resumeStep(type);
    }

    /**
     * Reports the message of an SDK error code; a code that no PayErrorCode has gets the default
     * message with the code beside it.
     */
    @Override
    protected void onCodeError(int errorCode) {
        PayErrorCode code = PayErrorCode.fromCode(errorCode);
        // An unknown code, for example 9999, shows the default message followed by " (9999)".
        showMessage(code != null ? code.getMessage() : PayErrorCode.DEFAULT_ERROR.getMessage() + " (" + errorCode + ")");
    }

    /**
     * Reports a state other than "1" from the order server.
     */
    private void onCodeError(String state) {
        try {
            onCodeError(Integer.parseInt(state));
        } catch (NumberFormatException e) {
            showMessage(PayErrorCode.DEFAULT_ERROR.getMessage() + " (" + state + ")");
        }
    }

    @Override
    protected void requestPayTypes(String url) {
        // Only a successful HTTP status with flag "1" and a decrypted JSON array stores pay types.
        // Parse errors, a missing body, an unsuccessful status and onFailure also move to the next
        // API server, but a flag other than "1" does not.
        getAsync("getPayTypes", url, new ResponseCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    Logger.info("getPayTypes onResponse result = " + result);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject object = new JSONObject(result);
                            String flag = object.getString("flag");
                            if (flag.equals("1")) {
                                ArrayList<PayTypeModel> payTypeModels = new ArrayList<>();
                                final String msg = decryptResponse("getPayTypes", object.getString("msg"));
                                // An empty decryption result ends the callback without any report
                                // from this method and without changing the stored pay types.
                                if (TextUtils.isEmpty(msg)) {
                                    return;
                                }
                                Logger.info("getPayTypes decrypt info = " + msg);
                                if (isJsonArray(msg)) {
                                    JSONArray infoArray = new JSONArray(msg);
                                    for (int i = 0; i < infoArray.length(); ++i) {
                                        JSONObject jsonObject = infoArray.getJSONObject(i);
                                        String typeCode = jsonObject.getString("productTypeCode");
                                        // Product codes are folded into families. For example, a
                                        // code starting with "ZFB" becomes "ZFB", while a code
                                        // with none of the four prefixes is kept unchanged.
                                        // checkPayAvailable later matches these same prefixes.
                                        if (typeCode.startsWith("WX")) {
                                            typeCode = "WX";
                                        } else if (typeCode.startsWith("ZFB")) {
                                            typeCode = "ZFB";
                                        } else if (typeCode.startsWith("QQ")) {
                                            typeCode = "QQ";
                                        } else if (typeCode.startsWith("JD")) {
                                            typeCode = "JD";
                                        }
                                        String payTypeName = jsonObject.getString("payTypeName");
                                        String payTypeRemake = jsonObject.getString("remark");
                                        PayTypeModel payTypeModel = new PayTypeModel(payTypeName, typeCode, payTypeRemake);
                                        payTypeModels.add(payTypeModel);
                                    }
                                    payParams.setPayTypes(payTypeModels);
                                    // Message 8 runs notifyStateListener on the worker thread once
                                    // the new list is stored in payParams.
                                    dispatchEmpty(8);
                                    return;
                                }
                                onCodeError(PayErrorCode.DEFAULT_ERROR.getCode());
                                // The dialog is shown through runOnUiThread because this callback
                                // does not run on the main thread. The decrypted text is shown
                                // exactly as it arrived.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtil.show(activity, msg);
                                    }
                                });
                                return;
                            }
                            Logger.warn("getPayTypes onResponse response = " + object.toString());
                            final String msg = object.getString("msg");
                            // When the failure msg contains this text it is shown in a dialog. Any
                            // other failure msg is only logged, and the user gets
                            // GET_PAY_METHOD_FAILED.
                            if (msg.contains("非法交易")) {
                                onCodeError(PayErrorCode.DEFAULT_ERROR.getCode());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtil.show(activity, msg);
                                    }
                                });
                            } else {
                                onCodeError(PayErrorCode.GET_PAY_METHOD_FAILED.getCode());
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Logger.error("getPayTypes onResponse exception = " + exception.getMessage());
                            onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                            setNextApiServer();
                            ErrorReporter.getInstance().report("getPayTypes onResponse exception = " + exception.getMessage());
                        }
                        // Every response with a successful HTTP status returns here, so the lines
                        // below run only for a missing body or an unsuccessful status.
                        return;
                    }
                }
                onCodeError(PayErrorCode.SERVER_CONNECTION_EXCEPTION.getCode());
                setNextApiServer();
            }

            @Override
            public void onFailure() {
                PayFlow.this.onCodeError(PayErrorCode.GET_PAY_METHOD_FAILED.getCode());
                setNextApiServer();
            }
        });
    }

    @Override
    protected void startPayTypeStep() {
        // Without a network, the error is reported at once and no message is posted.
        if (NetworkUtil.isNetworkAvailable(this.activity)) {
            // sendEmptyMessage leaves arg1 at 0, so payTypeStep runs with update false and reads
            // the cache first.
            this.handler.sendEmptyMessage(1);
        } else {
            Logger.verbose("getType network not available");
            onCodeError(PayErrorCode.NET_WORK_NOT_AVAILABLE.getCode());
        }
    }

    @Override
    protected void requestPayStatus(String url) {
        // The reply body is the whole encrypted payload, not a JSON wrapper. Its flag is passed as
        // an int to notifyError, so for example "1" gives 1 and "3" gives 3. Every failure path
        // here passes 2 instead.
        getAsync("getPayStatus", url, new ResponseCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String result = response.body().string();
                    Logger.info("getPayStatus onResponse result = " + result);
                    if (response.isSuccessful()) {
                        try {
                            // This reverses the '-', '_' and '~' swap of the URL-safe form before
                            // Base64 decoding.
                            byte[] decrypt = Crypto.decrypt(Base64.decode(result.replace("-", "+").replace("_", "/").replace("~", "="), Base64.DEFAULT), null, null);
                            if (decrypt == null) {
                                onCodeError(PayErrorCode.DECRYPT_EXCEPTION.getCode());
                                return;
                            }
                            String resultString = new String(decrypt, "UTF-8");
                            JSONObject object = new JSONObject(resultString);
                            String flag = object.getString("flag");
                            String msg = object.getString("msg");
                            Logger.debug("flag = " + flag + " msg = " + msg);
                            // A flag that is not numeric throws NumberFormatException. The catch
                            // below then calls notifyError(2) and reports RETURN_ERROR_DATA.
                            PayFlow.this.notifyError(Integer.parseInt(flag));
                            if (flag.equals("1")) {
                                Logger.error("getPayStatus onResponse success");
                                return;
                            }
                            Logger.verbose("getPayStatus onResponse failure");
                            Logger.error("getPayStatus onResponse failure response = " + msg);
                            return;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Logger.error("getPayStatus onResponse failure with error = " + exception.getMessage());
                            PayFlow.this.notifyError(2);
                            onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                            ErrorReporter.getInstance().report("getPayStatus onResponse failure with error = " + exception.getMessage());
                            return;
                        }
                    }
                }
                PayFlow.this.notifyError(2);
                onCodeError(PayErrorCode.SERVER_CONNECTION_EXCEPTION.getCode());
            }

            @Override
            public void onFailure() {
                PayFlow.this.notifyError(2);
                PayFlow.this.onCodeError(PayErrorCode.GET_PAY_STATUS_FAILED.getCode());
            }

        });
    }

    @Override
    protected void fetchPayTypes() {
        Logger.verbose("doGetPayType start");
        // The app id sits between payTypeUrl and the encrypted token, giving
        // payTypeUrl/appId/encrypted.
        String pathSegment = "/" + payParams.getAppId() + "/";
        JSONObject jsonObject = composeTokenJson();
        // Android's org.json escapes '/' as "\/" in toString. The replace restores plain slashes,
        // so the text that is encrypted carries them unescaped.
        String object = jsonObject.toString().replace("\\/", "/");
        Logger.info("GetPayType object = " + object);
        String encryptParams = encryptUrlParam("getPayTypes", object);
        requestPayTypes(PayChannelConfig.payTypeUrl + pathSegment + encryptParams);
    }

    @Override
    protected void requestPayParams() {
        // The ten fields above the optional block are always added as they are. Each optional
        // field further down is sent only when it is non-empty.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("p1_yingyongnum", sharedTask.getAppId());
        builder.add("p2_ordernumber", sharedTask.getOrderNumber());
        builder.add("p3_money", sharedTask.getMoney());
        builder.add("p6_ordertime", sharedTask.getOrderTime());
        builder.add("p7_productcode", sharedTask.getProductCode());
        builder.add("p8_sign", sharedTask.getSign());
        builder.add("p9_signtype", sharedTask.getSignType());
        builder.add("p14_customname", sharedTask.getCustomName());
        builder.add("p22_sdkversion", sharedTask.getSdkVersion());
        builder.add("p25_terminal", sharedTask.getTerminal());
        // packageName is the host app's own package, read from the activity rather than from the
        // request.
        builder.add("packageName", activity.getPackageName());
        // optional fields are only sent when set
        if (!TextUtils.isEmpty(sharedTask.getBankCardCode())) {
            builder.add("p10_bank_card_code", sharedTask.getBankCardCode());
        }
        if (!TextUtils.isEmpty(sharedTask.getCardType())) {
            builder.add("p11_cardtype", sharedTask.getCardType());
        }
        if (!TextUtils.isEmpty(sharedTask.getChannel())) {
            builder.add("p12_channel", sharedTask.getChannel());
        }
        if (!TextUtils.isEmpty(sharedTask.getOrderFailTime())) {
            builder.add("p13_orderfailertime", sharedTask.getOrderFailTime());
        }
        if (!TextUtils.isEmpty(sharedTask.getCustomContact())) {
            builder.add("p15_customcontact", sharedTask.getCustomContact());
        }
        if (!TextUtils.isEmpty(sharedTask.getCustomIp())) {
            builder.add("p16_customip", sharedTask.getCustomIp());
        }
        if (!TextUtils.isEmpty(sharedTask.getProduct())) {
            builder.add("p17_product", sharedTask.getProduct());
        }
        if (!TextUtils.isEmpty(sharedTask.getProductCat())) {
            builder.add("p18_productcat", sharedTask.getProductCat());
        }
        if (!TextUtils.isEmpty(sharedTask.getProductNum())) {
            builder.add("p19_productnum", sharedTask.getProductNum());
        }
        if (!TextUtils.isEmpty(sharedTask.getPDesc())) {
            builder.add("p20_pdesc", sharedTask.getPDesc());
        }
        if (!TextUtils.isEmpty(sharedTask.getVersion())) {
            builder.add("p21_version", sharedTask.getVersion());
        }
        if (!TextUtils.isEmpty(sharedTask.getCharset())) {
            builder.add("p23_charset", sharedTask.getCharset());
        }
        if (!TextUtils.isEmpty(sharedTask.getRemark())) {
            builder.add("p24_remark", sharedTask.getRemark());
        }
        FormBody body = builder.build();
        // The post goes to whatever order server is current: the cached entry, a failover choice,
        // or the default.
        postAsync(PayChannelConfig.orderServer, body, new ResponseCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String msg;
                if (response.body() != null) {
                    String result = response.body().string();
                    Logger.info("getPayParam onResponse result = " + result);
                    if (response.isSuccessful()) {
                        try {
                            JSONObject object = new JSONObject(result);
                            String state = object.getString("state");
                            // On success, msg is itself a JSON string whose "info" object holds
                            // the order data. An empty or non-object msg is RETURN_ERROR_DATA,
                            // with no failover.
                            if ("1".equals(state)) {
                                msg = object.getString("msg");
                                if (TextUtils.isEmpty(msg)) {
                                    onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                                    Logger.info("msg is null");
                                } else if (isJsonObject(msg)) {
                                    JSONObject tempObject = new JSONObject(msg);
                                    JSONObject infoObject = tempObject.getJSONObject("info");
                                    applyOrderConfig(infoObject);
                                    scheduleLaunch();
                                } else {
                                    onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                                }
                            } else {
                                // A failure msg is only decoded for the log. The user sees the
                                // message for the state code, and no failover happens for this
                                // case.
                                msg = object.getString("msg");
                                if (!TextUtils.isEmpty(msg)) {
                                    // the message is Base64 with 'a' sent as '*' and 'i' sent as '&'
                                    msg = msg.replace("*", "a").replace("&", "i");
                                    Logger.info("doGetParams state = " + state + " msg = " + new String(Base64.decode(msg.getBytes(), Base64.DEFAULT)));
                                    onCodeError(state);
                                } else {
                                    onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Logger.error("getPayParams onResponse exception = " + exception.getMessage());
                            onCodeError(PayErrorCode.RETURN_ERROR_DATA.getCode());
                            setNextOrderServer();
                            ErrorReporter.getInstance().report("getPayParams onResponse exception = " + exception.getMessage());
                        }
                        return;
                    }
                }
                // A missing body or an unsuccessful HTTP status also moves to the next order
                // server.
                onCodeError(PayErrorCode.SERVER_CONNECTION_EXCEPTION.getCode());
                setNextOrderServer();
            }

            @Override
            public void onFailure() {
                onCodeError(PayErrorCode.GET_PAY_PARAM_FAILED.getCode());
                setNextOrderServer();
            }
        });
    }

    @Override
    public void getPayStatus(PayStatusListener listener) {
        this.listener = listener;
        dispatchEmpty(32);
    }

    @Override
    public void getPayType(PayRequest tokenParam, PayCallback stateListener) {
        if (tokenParam == null) {
            Logger.debug("getToken tokenParam is null");
            onCodeError(PayErrorCode.DATA_EXCEPTION.getCode());
            return;
        }
        PayFlow.sharedTask = tokenParam;
        this.callback = stateListener;
        startPayTypeStep();
    }

    @Override
    public List<PayTypeModel> getPayTypeModels() {
        return this.payParams.getPayTypes();
    }

    @Override
    public void pay(String payType, PayRequest tokenParam) {
        if (tokenParam == null) {
            Logger.debug("getToken tokenParam is null");
            onCodeError(PayErrorCode.DATA_EXCEPTION.getCode());
            return;
        }
        PayFlow.sharedTask = tokenParam;
        // The product code is overwritten with payType before any check, so the posted order
        // always carries the chosen type as p7_productcode.
        PayFlow.sharedTask.setProductCode(payType);
        this.payParams.setPayType(payType);
        // An empty pay type is still stored on the request and the pay params, but nothing is sent.
        if (!TextUtils.isEmpty(payType)) {
            // When the required app is missing, the error is reported and no server work is done.
            if (!checkPayAvailable(payType)) {
                return;
            }
            // With cached servers still valid, the order request is posted at once as message 2.
            // Otherwise fetchServices resumes it later through message 128 and orderStep(true).
            if (checkServerConfig("doGetType", false, 2)) {
                dispatchEmpty(2);
            }
        }
    }

    @Override
    public void setPayParam(String... params) {
        // When checkParams rejects the values, nothing is reset and the previous params stay in
        // force.
        boolean check = checkParams(params);
        if (!check) {
            return;
        }
        serverCache.resetApi();
        serverCache.resetOrder();
        // check is always true at this point, so the flow is marked in progress before the new
        // params are stored.
        setInProgress(check);
        payParams.setParams(params);
        Logger.verbose("setPayParam systemName = " + this.payParams.getSystemName());
        // setDefaultServers reads the system name set by setParams just above, so it runs after it.
        setDefaultServers();
    }

    // Runs the payment steps on the worker thread, keyed by message code.
    private class FlowHandler
            extends Handler {
        FlowHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message code names one step. Any code not listed is ignored.
            switch (msg.what) {
                default:
                    break;
                case 1:
                    // arg1 is 1 only for a message that carries that value, such as those posted
                    // by resumeStep. The plain message from startPayTypeStep leaves it at 0.
                    payTypeStep(msg.arg1 == 1);
                    break;
                case 2:
                    // Message 2 goes straight to the order request, because pay has already run
                    // checkServerConfig before posting it.
                    requestPayParams();
                    break;
                case 4:
                    PayFlow.this.launchPayActivity();
                    break;
                case 8:
                    notifyStateListener();
                    break;
                case 128:
                    // Message 128 checks the servers again with update true before posting the
                    // order.
                    orderStep(msg.arg1 == 1);
                    break;
                case 32: {
                    queryPayStatus();
                    break;
                }

            }
        }
    }

}
