package unnamed;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies and decrypts responses with the key of a session: AES/CBC/PKCS5Padding,
 * key = SHA-256 of the session key string, a random IV in front of the ciphertext, the whole as
 * base64 text.
 */
public class CookieCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final String key;
    private final String token;

    /**
     * Uses the current session (SessionCookie.getSessionKey()/getSessionToken()).
     */
    public CookieCipher(Context context) {
        key = SessionCookie.getSessionKey();
        token = SessionCookie.getSessionToken();
    }

    /**
     * Uses the session of a cookie just received.
     */
    public CookieCipher(SessionCookie cookie) {
        key = cookie.key;
        token = cookie.token;
    }

    /**
     * Returns null when there is no session key or the data cannot be encrypted. The flag tells
     * which cookie the request carries (true: getCookie(), false: getKeyCookie()); both name the
     * session key.
     */
    public byte[] encrypt(byte[] data, boolean flag) {
        if (key == null || data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call, so equal bodies encrypt differently.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // Example: 20 bytes of data pad to 32, giving 16 + 32 = 48 bytes, which is 64 base64
            // characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encode(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Returns null when there is no session key or the data is not what encrypt() produces with
     * this key.
     */
    public byte[] decrypt(byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            // DEFAULT decoding also accepts line breaks, which NO_WRAP output never has.
            byte[] in = Base64.decode(data, Base64.DEFAULT);
            // Input no longer than the IV holds no ciphertext at all.
            if (in.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(in, 0, IV_LENGTH));
            return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The session token, which tells the server the session whose key encrypted the body.
     */
    public String getCookie() {
        return token;
    }

    /**
     * Sent as "<encryptionType>.<key cookie>" when the key type is not 0.
     */
    public String getKeyCookie() {
        // Returns the same token as getCookie().
        return token;
    }

    private SecretKeySpec secretKey() throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so the key is AES-256 whatever the length of the key
        // string.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
