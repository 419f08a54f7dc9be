/*
 * Callback that hands a single string message to onMessage.
 */
package sdk.pay.callback;

/**
 * 消息回调
 */
public interface MessageListener {
    void onMessage(String message);
}
