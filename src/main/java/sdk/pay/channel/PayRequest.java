/*
 * Holds one payment request as strings and turns it into JSON under p-numbered keys. Callers fill
 * it through setters; toJson then copies every non-empty field, and the three final constants for
 * sign type, SDK version and terminal are always present. The secrets appSdkKey and appAesXl and
 * the three extras stay on the object but are written by neither toJson nor toString.
 */
package sdk.pay.channel;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付请求的类
 */
public final class PayRequest implements Serializable {

    /**
     * Written under the key p1_yingyongnum by toJson but labelled p1_appid by toString.
     */
    private String appId;
    private String orderNumber;
    private String money;
    private String orderTime;
    private String productCode;
    private String sign;
    /**
     * The merchant's secrets: the SDK key and the AES vector.
     */
    private String appSdkKey;
    private String appAesXl;

    /**
     * extra1 2 3 是扩展字段
     */
    private String extra1 = "";
    /**
     * extra2 and extra3 have accessors and extra1 has none, but no extra is written by toJson or
     * toString.
     */
    private String extra2 = "";
    private String extra3 = "";

    /**
     * Apart from product, which setProduct sets, the fields from bankCardCode to customIp are only
     * read in this class, so in a freshly constructed object they keep their initial value (null,
     * or empty for customName) and toJson leaves their keys out.
     */
    private String bankCardCode;
    private String cardType;
    private String channel;
    private String orderFailTime;
    private String product;
    private String productCat;
    private String productNum;
    private String pDesc;
    private String version;
    private String charset;
    private String remark;
    private String customName = "";
    private String customContact;
    private String customIp;

    /**
     * These three constants are final and non-empty, so toJson always writes p9_signtype,
     * p22_sdkversion and p25_terminal.
     */
    private final String sdkVersion = "3.1.1.1";
    private final String terminal = "3";
    private final String signType = "1";


    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    /**
     * Every field starts at its initializer or null; the values come in through the setters
     * afterwards.
     */
    public PayRequest() {

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String p1_appid) {
        this.appId = p1_appid;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String p2_ordernumber) {
        this.orderNumber = p2_ordernumber;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String p3_money) {
        this.money = p3_money;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String p6_ordertime) {
        this.orderTime = p6_ordertime;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String p7_productcode) {
        this.productCode = p7_productcode;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String p8_sign) {
        this.sign = p8_sign;
    }

    public String getAppSdkKey() {
        return appSdkKey;
    }

    public void setAppSdkKey(String appSdkKey) {
        this.appSdkKey = appSdkKey;
    }

    public String getAppAesXl() {
        return appAesXl;
    }

    public void setAppAesXl(String appAesXl) {
        this.appAesXl = appAesXl;
    }

    public String getSignType() {
        return signType;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getBankCardCode() {
        return bankCardCode;
    }

    public String getCardType() {
        return cardType;
    }

    public String getChannel() {
        return channel;
    }

    public String getOrderFailTime() {
        return orderFailTime;
    }

    public String getCustomName() {
        return customName;
    }

    public String getCustomContact() {
        return customContact;
    }

    public String getCustomIp() {
        return customIp;
    }

    public String getProduct() {
        return product;
    }

    public String getProductCat() {
        return productCat;
    }

    public String getProductNum() {
        return productNum;
    }

    public String getPDesc() {
        return pDesc;
    }

    public String getVersion() {
        return version;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getCharset() {
        return charset;
    }

    public String getRemark() {
        return remark;
    }

    public String getTerminal() {
        return terminal;
    }

    /**
     * Lists every request field with p-numbered labels, including sign, but not appSdkKey,
     * appAesXl or the extras. Labels follow toJson except p1_appid (JSON key p1_yingyongnum) and
     * p22_version (JSON key p22_sdkversion).
     */
    @Override
    public String toString() {
        return "TokenParam{" +
                "p1_appid='" + appId + '\'' +
                ", p2_ordernumber='" + orderNumber + '\'' +
                ", p3_money='" + money + '\'' +
                ", p6_ordertime='" + orderTime + '\'' +
                ", p7_productcode='" + productCode + '\'' +
                ", p8_sign='" + sign + '\'' +
                ", p9_signtype='" + signType + '\'' +
                ", p10_bank_card_code='" + bankCardCode + '\'' +
                ", p11_cardtype='" + cardType + '\'' +
                ", p12_channel='" + channel + '\'' +
                ", p13_orderfailertime='" + orderFailTime + '\'' +
                ", p14_customname='" + customName + '\'' +
                ", p15_customcontact='" + customContact + '\'' +
                ", p16_customip='" + customIp + '\'' +
                ", p17_product='" + product + '\'' +
                ", p18_productcat='" + productCat + '\'' +
                ", p19_productnum='" + productNum + '\'' +
                ", p20_pdesc='" + pDesc + '\'' +
                ", p21_version='" + version + '\'' +
                ", p22_version='" + sdkVersion + '\'' +
                ", p23_charset='" + charset + '\'' +
                ", p24_remark='" + remark + '\'' +
                ", p25_terminal='" + terminal + '\'' +
                '}';
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(appId)) object.put("p1_yingyongnum", appId);//应用编号
        if (!TextUtils.isEmpty(orderNumber)) object.put("p2_ordernumber", orderNumber);//商户订单号
        if (!TextUtils.isEmpty(money)) object.put("p3_money", money);//交易金额
        if (!TextUtils.isEmpty(orderTime)) object.put("p6_ordertime", orderTime);//交易时间
        if (!TextUtils.isEmpty(productCode)) object.put("p7_productcode", productCode);//产品编号
        // The sign is copied as set; nothing here computes it from the other keys.
        if (!TextUtils.isEmpty(sign)) object.put("p8_sign", sign);
        if (!TextUtils.isEmpty(signType)) object.put("p9_signtype", signType);
        if (!TextUtils.isEmpty(bankCardCode)) object.put("p10_bank_card_code", bankCardCode);//银行编号
        if (!TextUtils.isEmpty(cardType)) object.put("p11_cardtype", cardType);//支付类型(卡类型)
        if (!TextUtils.isEmpty(channel)) object.put("p12_channel", channel);
        if (!TextUtils.isEmpty(orderFailTime)) object.put("p13_orderfailertime", orderFailTime);
        if (!TextUtils.isEmpty(customName)) object.put("p14_customname", customName);//用户昵称
        if (!TextUtils.isEmpty(customContact)) object.put("p15_customcontact", customContact);//用户联系方式
        if (!TextUtils.isEmpty(customIp)) object.put("p16_customip", customIp);//用户IP
        if (!TextUtils.isEmpty(product)) object.put("p17_product", product);//商品名
        if (!TextUtils.isEmpty(productCat)) object.put("p18_productcat", productCat);//商品分类
        if (!TextUtils.isEmpty(productNum)) object.put("p19_productnum", productNum);//商品数量
        if (!TextUtils.isEmpty(pDesc)) object.put("p20_pdesc", pDesc);//商品描述
        if (!TextUtils.isEmpty(version)) object.put("p21_version", version);
        if (!TextUtils.isEmpty(sdkVersion)) object.put("p22_sdkversion", sdkVersion);
        if (!TextUtils.isEmpty(charset)) object.put("p23_charset", charset);//字符集
        if (!TextUtils.isEmpty(remark)) object.put("p24_remark", remark);//备注
        if (!TextUtils.isEmpty(terminal)) object.put("p25_terminal", terminal);//交易终端
        return object;
    }
}
