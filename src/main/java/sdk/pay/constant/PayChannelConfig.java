package sdk.pay.constant;

/**
 * The servers in use for this process, and the URLs derived from the API server.
 */
public final class PayChannelConfig {

    public static String apiServer;
    public static String orderServer;
    public static String defaultApiServer;
    public static String defaultOrderServer;
    public static String payTypeUrl;
    public static String payStatusUrl;

    private PayChannelConfig() {
    }

    /**
     * Sets the API server and the pay type and pay status URLs under it.
     */
    public static void setApiServer(String server) {
        apiServer = server;
        payTypeUrl = server + "/sdk/payTypes";
        payStatusUrl = server + "/sdk/payStatus";
    }

    /**
     * Sets the full URL that the order form is posted to.
     */
    public static void setOrderServer(String server) {
        orderServer = server;
    }
}
