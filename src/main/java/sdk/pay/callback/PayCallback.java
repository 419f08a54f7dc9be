package sdk.pay.callback;

/**
 * 完成回调
 */
public interface PayCallback {

    /**
     * 完成
     */
    void onComplete();
}
