package sdk.pay.util.check;

/**
 * An app id is valid when it is not empty after trimming.
 */
public class AppIdValidator {

    public static boolean isValid(String appId) {
        return appId != null && appId.trim().length() > 0;
    }
}
