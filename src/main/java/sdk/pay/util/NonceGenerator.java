package sdk.pay.util;

import java.security.SecureRandom;

/**
 * A nonce is the given time (yyyyMMddHHmmss) followed by four random digits, so it holds digits
 * only and is safe in a URL.
 */
public class NonceGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate(String time) {
        StringBuilder builder = new StringBuilder(time == null ? "" : time);
        for (int i = 0; i < 4; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }
}
