/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a key and IV supplied by the
 * caller. The public static methods forward to one private CbcCipher instance, which builds a new
 * Cipher for every call, so calls share no cipher state. Checked JCE exceptions are passed on
 * unchecked through rethrow.
 */
package app.securestore;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    public static final byte[] decrypt( byte[] v, byte[] secretKey, byte[] iv) {
        return CbcCipher.INSTANCE.decryptCbc(v, secretKey, iv);
    }

    public static final byte[] encrypt( byte[] v, byte[] secretKey, byte[] iv) {
        return CbcCipher.INSTANCE.encryptCbc(v, secretKey, iv);
    }

    private static final class CbcCipher {
        public static final CbcCipher INSTANCE = new CbcCipher();
        private final Cipher createCipher( int encryptMode,  byte[] secretKey,  byte[] iv,  String alg) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
            // Only 32-byte keys pass, which means AES-256; any other length throws before the
            // cipher is looked up. The IV must be 16 bytes for CBC, or init throws.
            if (!(secretKey.length == 32)) {
                throw new RuntimeException("SecretKey length is not 32 chars");
            }
            final Cipher c = Cipher.getInstance(alg);
            final SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            c.init(encryptMode, keySpec, ivSpec);
            return c;
        }

        public final byte[] encryptCbc( byte[] str,  byte[] secretKey,  byte[] iv) {
            try {
                Cipher c = createCipher(Cipher.ENCRYPT_MODE, secretKey, iv, "AES/CBC/PKCS7Padding");
                final byte[] encrypted = c.doFinal(str);
                return encrypted;
            } catch (Exception e) {
                // This throw is never reached, because rethrow always throws; writing it lets the
                // compiler see that the catch block cannot fall through without a return.
                throw rethrow(e);
            }
        }

        public final byte[] decryptCbc( byte[] str,  byte[] secretKey,  byte[] iv) {
            try {
                Cipher c = createCipher(Cipher.DECRYPT_MODE, secretKey, iv,
                        "AES/CBC/NoPadding");
                final byte[] decrypted = c.doFinal(str);
                return decrypted;
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
