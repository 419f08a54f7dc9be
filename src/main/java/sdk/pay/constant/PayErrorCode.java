package sdk.pay.constant;

/**
 * Error codes reported to the listener, each with a short message for the user.
 */
public enum PayErrorCode {
    INVALID_TOKEN(1001, "令牌无效"),
    ENCRYPT_EXCEPTION(1002, "加密异常"),
    DECRYPT_EXCEPTION(1003, "解密异常"),
    DATA_EXCEPTION(1004, "数据异常"),
    INIT_PARAMS_ERROR(1005, "参数初始化错误"),
    RETURN_ERROR_DATA(1006, "返回数据错误"),
    DEFAULT_ERROR(1007, "未知错误"),
    PAY_ERROR(1008, "支付失败"),
    WECHAT_NOT_AVAILABLE(1009, "未安装微信"),
    ALIPAY_NOT_AVAILABLE(1010, "未安装支付客户端"),
    QQPAY_NOT_AVAILABLE(1011, "未安装QQ"),
    GET_PAY_METHOD_FAILED(1012, "获取支付方式失败"),
    GET_PAY_PARAM_FAILED(1013, "获取支付参数失败"),
    GET_PAY_STATUS_FAILED(1014, "获取支付状态失败"),
    SERVER_CONNECTION_EXCEPTION(1015, "服务器连接异常"),
    NET_WORK_NOT_AVAILABLE(1016, "网络不可用");

    private final int code;
    private final String message;

    PayErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the constant with this code, or null when none has it.
     */
    public static PayErrorCode fromCode(int code) {
        for (PayErrorCode item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }
}
