/*
 * Contract for a task that performs a pay action and reports completion to the given callback.
 */
package sdk.pay.url;

public interface CallbackHolder {

    void handlePay(UrlTask.Callback callback);
}
