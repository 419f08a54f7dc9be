/*
 * Payment API contract: start a payment with a default pay code, load supported pay types and
 * signal completion through PayCallback, set secret parameters, list the pay types, and report
 * status as an int.
 */
package sdk.pay.callback;

import java.util.List;

import sdk.pay.channel.PayRequest;
import sdk.pay.channel.PayTypeModel;

public interface PayApi {

    /**
     * 支付
     */
    void pay(String defaultPayCode, PayRequest request);

    /**
     * 获取支持的支付方式
     */
    void getPayType(PayRequest request, PayCallback callback);

    /**
     * 设置支付参数
     */
    void setPayParam(String... secrets);

    /**
     * 多种支付方式列表
     */
    List<PayTypeModel> getPayTypeModels();

    /**
     * 获取支付状态
     */
    void getPayStatus(PayStatusListener statusListener);
}
