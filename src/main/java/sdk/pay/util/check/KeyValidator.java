package sdk.pay.util.check;

import java.nio.charset.StandardCharsets;

/**
 * A key is valid when its UTF-8 form is 16, 24 or 32 bytes long (an AES key size).
 */
public class KeyValidator {

    public static boolean isValid(String key) {
        if (key == null) {
            return false;
        }
        int length = key.getBytes(StandardCharsets.UTF_8).length;
        return length == 16 || length == 24 || length == 32;
    }
}
