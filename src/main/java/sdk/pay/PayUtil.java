/*
 * Implements PayApi by handing every call to a PayFlow, held through its PayBase type. The shorter
 * constructors pass null for appId, key and vector, and false for sendStatus. pay,
 * getPayTypeModels and getPayType run only while impl.isInProgress() is true. Otherwise they
 * report INIT_PARAMS_ERROR through onCodeError. getPayStatus and destroy forward without that
 * check.
 */
package sdk.pay;

import android.app.Activity;

import java.util.List;

import sdk.pay.constant.PayErrorCode;
import sdk.pay.callback.MessageListener;
import sdk.pay.callback.PayApi;
import sdk.pay.callback.PayCallback;
import sdk.pay.callback.PayStatusListener;
import sdk.pay.channel.PayRequest;
import sdk.pay.channel.PayTypeModel;

/**
 * PayUtil
 * 支付SDK
 */
public class PayUtil implements PayApi {

    private PayBase impl;

    public PayUtil(Activity activity, MessageListener callBackResult) {
        this(activity, callBackResult, false);
    }

    public PayUtil(Activity activity, MessageListener callBackResult, boolean sendStatus) {
        this(activity, null, null, null, callBackResult, sendStatus);
    }

    public PayUtil(Activity activity, String appId, String key, String vector, MessageListener callBackResult, boolean sendStatus) {
        impl = new PayFlow(activity, appId, key, vector, callBackResult, sendStatus);
    }

    @Override
    public void setPayParam(String... params) {
        impl.setPayParam(params);
    }

    @Override
    public void pay(String payType, PayRequest payReq) {
        if (impl.isInProgress()) {
            impl.pay(payType, payReq);
        } else {
            impl.onCodeError(PayErrorCode.INIT_PARAMS_ERROR.getCode());
        }
    }

    /**
     * Returns null, after reporting INIT_PARAMS_ERROR, when the flow is not in progress.
     */
    @Override
    public List<PayTypeModel> getPayTypeModels() {
        if (impl.isInProgress()) {
            return impl.getPayTypeModels();
        } else {
            impl.onCodeError(PayErrorCode.INIT_PARAMS_ERROR.getCode());
        }
        return null;
    }

    @Override
    public void getPayType(PayRequest request, PayCallback callBackResult) {
        if (impl.isInProgress()) {
            impl.getPayType(request, callBackResult);
        } else {
            impl.onCodeError(PayErrorCode.INIT_PARAMS_ERROR.getCode());
        }
    }

    /**
     * Forwards with no isInProgress check, unlike the calls above.
     */
    @Override
    public void getPayStatus(PayStatusListener payStatusListener) {
        impl.getPayStatus(payStatusListener);
    }

    public void destroy() {
        impl.destroy();
    }
}
