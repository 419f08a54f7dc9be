/*
 * Encrypts strings to bytes and decrypts bytes back, with both directions routed through run,
 * which validates the key and vector and drives one Cipher. Null comes back for null input, for a
 * key or vector of the wrong length, and for any cipher error, so a caller cannot tell these cases
 * apart.
 */
package sdk.pay.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sdk.pay.util.check.KeyValidator;
import sdk.pay.util.check.VectorValidator;

/**
 * AES/CBC/PKCS5Padding with the caller's key and vector. With neither a key nor a vector the
 * bytes pass through unchanged. Every failure returns null.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static byte[] encrypt(String data, String key, String iv) {
        if (data == null) {
            return null;
        }
        // Only when both are empty does the text pass through. If just one of them is empty, run
        // rejects it and returns null.
        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(iv)) {
            return data.getBytes(StandardCharsets.UTF_8);
        }
        return run(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), key, iv);
    }

    public static byte[] decrypt(byte[] data, String key, String iv) {
        if (data == null) {
            return null;
        }
        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(iv)) {
            return data;
        }
        return run(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private static byte[] run(int mode, byte[] data, String key, String iv) {
        if (!KeyValidator.isValid(key) || !VectorValidator.isValid(iv)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key and vector are their raw UTF-8 bytes, not hashed, so a 16-byte key gives
            // AES-128 and a 32-byte key AES-256.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
