/*
 * Holds the payment SDK's string constants: five preference key names, and for each of six systems
 * a services list URL, an API server base and an order endpoint. Each order value is already a
 * full URL ending in /sdk/order. Each API value is a bare base that PayChannelConfig.setApiServer
 * extends with /sdk/payTypes and /sdk/payStatus.
 */
package sdk.pay.constant;

/**
 * Preference keys and the default server addresses of each system.
 * The hosts are placeholders; runs reach them through the JVM's HTTP proxy setting.
 */
public final class PayConstant {

    /**
     * These name entries in the SDK's private preferences; DeviceInfo.resetApi and resetOrder
     * write 0 under the two index keys.
     */
    public static final String KEY_SERVICES = "services";
    public static final String KEY_API_COUNT = "api_count";
    public static final String KEY_API_INDEX = "api_index";
    public static final String KEY_ORDER_COUNT = "order_count";
    public static final String KEY_ORDER_INDEX = "order_index";

    /**
     * Each system has three addresses. The API base has no trailing slash because the appended
     * paths start with one, while the order value is used as it stands.
     */
    public static final String JFT_SERVICES_URL = "http://services.jft.pay.invalid/sdk/services";
    public static final String JFT_API_SERVER = "http://api.jft.pay.invalid";
    public static final String JFT_ORDER_SERVER = "http://order.jft.pay.invalid/sdk/order";

    public static final String CFT_SERVICES_URL = "http://services.cft.pay.invalid/sdk/services";
    public static final String CFT_API_SERVER = "http://api.cft.pay.invalid";
    public static final String CFT_ORDER_SERVER = "http://order.cft.pay.invalid/sdk/order";

    public static final String JFTCS_SERVICES_URL = "http://services.jftcs.pay.invalid/sdk/services";
    public static final String JFTCS_API_SERVER = "http://api.jftcs.pay.invalid";
    public static final String JFTCS_ORDER_SERVER = "http://order.jftcs.pay.invalid/sdk/order";

    public static final String CFTCS_SERVICES_URL = "http://services.cftcs.pay.invalid/sdk/services";
    public static final String CFTCS_API_SERVER = "http://api.cftcs.pay.invalid";
    public static final String CFTCS_ORDER_SERVER = "http://order.cftcs.pay.invalid/sdk/order";

    public static final String YFT_SERVICES_URL = "http://services.yft.pay.invalid/sdk/services";
    public static final String YFT_API_SERVER = "http://api.yft.pay.invalid";
    public static final String YFT_ORDER_SERVER = "http://order.yft.pay.invalid/sdk/order";

    public static final String JFTZL_SERVICES_URL = "http://services.jftzl.pay.invalid/sdk/services";
    public static final String JFTZL_API_SERVER = "http://api.jftzl.pay.invalid";
    public static final String JFTZL_ORDER_SERVER = "http://order.jftzl.pay.invalid/sdk/order";

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private PayConstant() {
    }
}
