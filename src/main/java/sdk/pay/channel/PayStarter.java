/*
 * Single static entry that passes the callback to the task's handlePay.
 */
package sdk.pay.channel;

import sdk.pay.url.UrlTask;

/**
 * 所有渠道的支付入口
 */
public class PayStarter {

    /**
     * 发起支付
     */
    public static void start(UrlTask.Callback callback, UrlTask urlTask) {
        urlTask.handlePay(callback);
    }

}
