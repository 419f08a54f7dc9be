package sdk.pay.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储渠道和支付信息的类
 */
public final class KeyProvider {

    /**
     * Default system name, replaced by the fourth value passed to setParams.
     */
    private String systemName = "JFTZL";

    private String extra1 = "";//扩展参数

    private String extra2 = "";

    private String appId = "";

    private String key = "";
    private String vector = "";

    private boolean enabled;//商户渠道是否启用的标识

    private List<PayTypeModel> payTypes = new ArrayList<>();//存储渠道的列表

    private String order_channelcode = "";//支付渠道
    private String token = "";

    /**
     * Defaults to 2 until setCallType is called.
     */
    private int callType = 2;//渠道接入方式

    private String method = "";//请求方法

    private String url = "";//支付请求地址

    private String userAgent = "";

    private String postData = "";//POST请求参数

    private String orderId = "";//订单ID

    private String sign = "";//签名

    private String action = "";//支付动作

    private String payType = "";//支付类型

    private boolean dispatched;//支付动作是否已发起

    private String pending = "";

    public String getPayAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTypeId() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public boolean isDispatched() {
        return dispatched;
    }

    public void setDispatched(boolean dispatched) {
        this.dispatched = dispatched;
    }

    public void setPending(String pending) {
        this.pending = pending;
    }

    public String getToken() {
        return token;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Stores the list reference as given. A null list is accepted and returned by getPayTypes.
     */
    public void setPayTypes(List<PayTypeModel> payTypes) {
        this.payTypes = payTypes;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The order of values decides the field: 0 goes to appId, 1 to key, 2 to vector and 3 to
     * systemName. Extra values are ignored, and fields with no value keep their current one.
     * For example, setParams("x", "k", "v") leaves systemName at its default. A null array throws
     * NullPointerException.
     */
    public void setParams(String... params) {
        int i = 0;
        for (String value : params) {
            switch (i) {
                case 0:
                    appId = value;
                    break;
                case 1:
                    key = value;
                    break;
                case 2:
                    vector = value;
                    break;
                case 3:
                    systemName = value;
                    break;
            }
            i++;
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setChannelCode(String order_channelcode) {
        this.order_channelcode = order_channelcode;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public String getAppId() {
        return appId;
    }

    public void setMethod(String method) {
        this.method = method;
    }


    public String getSystemName() {
        return systemName;
    }


    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }


    public String getExtra2() {
        return extra2;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public List<PayTypeModel> getPayTypes() {
        return payTypes;
    }


    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getKey() {
        return key;
    }

    public String getVector() {
        return vector;
    }

    @Override
    public String toString() {
        // Leaves out the app id, key, vector, system name, extras and token, but includes the sign
        // and postData.
        return "PayInfo{" +
                "order_channelcode='" + order_channelcode + '\'' +
                ", callType=" + callType +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", postData='" + postData + '\'' +
                ", orderId='" + orderId + '\'' +
                ", sign='" + sign + '\'' +
                '}';
    }
}
