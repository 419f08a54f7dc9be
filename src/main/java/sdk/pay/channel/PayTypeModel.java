package sdk.pay.channel;

/**
 * One payment method offered by the server: its display name, its code and a remark.
 */
public class PayTypeModel {

    private final String name;
    private final String code;
    private final String remark;

    public PayTypeModel(String name, String code, String remark) {
        this.name = name;
        this.code = code;
        this.remark = remark;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
