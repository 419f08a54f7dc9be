package sdk.pay.util.check;

import java.nio.charset.StandardCharsets;

/**
 * A vector is valid when its UTF-8 form is 16 bytes long (the AES block size).
 */
public class VectorValidator {

    public static boolean isValid(String vector) {
        return vector != null && vector.getBytes(StandardCharsets.UTF_8).length == 16;
    }
}
