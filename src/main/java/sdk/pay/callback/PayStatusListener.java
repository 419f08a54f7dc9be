package sdk.pay.callback;

/**
 * 支付状态回调
 */
public interface PayStatusListener {
    /**
     * 获取支付状态
     */
    void onResult(int status);
}
