/*
 * Encrypts text with DES under a key built from a secret string and returns the ciphertext as
 * Base64 text.
 */
package ly.persona.sdk;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesEncryptor {

    /**
     * DESKeySpec uses the first 8 bytes of the secret's UTF-8 encoding. A shorter secret throws,
     * and the error is logged. The result is null for null inputs or any failure.
     * Cipher.getInstance("DES") uses the provider's default mode and padding, and Base64.DEFAULT
     * wraps its output in lines.
     */
    public String encrypt(String secret, String text) {
        String base64EncryptedString = null;
        if (secret != null && text != null) {
            try {
                DESKeySpec keySpec = new DESKeySpec(secret.getBytes("UTF8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                byte[] plainTextBytes = (text).getBytes("UTF8");

                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                byte[] buf = cipher.doFinal(plainTextBytes);

                base64EncryptedString = Base64.encodeToString(buf, Base64.DEFAULT);

            } catch (Exception ex) {
                Log.e("Encryption", ex.toString());
            }
        }

        return base64EncryptedString;
    }
}
