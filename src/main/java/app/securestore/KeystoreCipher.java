/*
 * Wraps AES-GCM encryption around two key sources. One is a key held in the Android keystore under
 * the alias given to the constructor; the other is raw key bytes passed to the Companion methods.
 * Each call builds a fresh Cipher with a 128-bit tag and the caller's IV, so the ciphertext is 16
 * bytes longer than the plaintext. The static Default helpers swap in the shared DEFAULT_IV when a
 * mask bit is set. The Companion also creates P-256 EC key pairs and reads public keys from X.509
 * certificates.
 */
package app.securestore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreCipher {
    /**
     * This field is created before log because TagLogger's constructor calls getClass on its
     * argument; reversing the order would pass null and throw during class initialization.
     */
    public static final Companion COMPANION = new Companion();
    /**
     * A single 12-byte IV used whenever a Default helper's mask selects it. getDefaultIv returns
     * this same array reference.
     */
    private static final byte[] DEFAULT_IV = new byte[12];
    private static final TagLogger log = new TagLogger(COMPANION);
    private final String alias;

    /**
     * Loads the AndroidKeyStore afresh on every call; load(null) must run before the keystore can
     * be queried.
     */
    private final Key getSecretKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        log.debug("get secret key: " + alias);
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.getKey(alias, null);
    }

    /**
     * Decrypts with the keystore key. The IV must match the one used for encryption, and the last
     * 16 bytes of data are the tag. A wrong key, a wrong IV or changed data makes doFinal throw,
     * and that exception escapes unchecked.
     */
    public final byte[] decrypt(byte[] data, byte[] iv) {
        try {
            log.debug(alias +  " decrypting: " + HexCodec.bytesToHex(data) + " iv: " + HexCodec.bytesToHex(iv));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec s = new GCMParameterSpec(128, iv);
            c.init(Cipher.DECRYPT_MODE, getSecretKey(), s);
            byte[] plaintextData = c.doFinal(data);
            log.debug("plaintext: " + HexCodec.bytesToHex(plaintextData));
            return plaintextData;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * The output is the data plus a 16-byte tag; for example, 32 bytes in give 48 bytes out.
     */
    public final byte[] encrypt(byte[] data, byte[] iv) {
        try {
            log.debug(alias +  " encrypting: " + HexCodec.bytesToHex(data) + " iv: " + HexCodec.bytesToHex(iv));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec s = new GCMParameterSpec(128, iv);
            c.init(Cipher.ENCRYPT_MODE, getSecretKey(), s);
            byte[] cipheredData = c.doFinal(data);
            log.debug("cipher: " + HexCodec.bytesToHex(cipheredData));
            return cipheredData;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Makes sure a key exists for the alias. A key is generated only when the keystore has no
     * entry for it, so an existing key, and the data encrypted with it, is kept.
     */
    public KeystoreCipher( String alias) {
        try {
            this.alias = alias;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!(keyStore.containsAlias(alias))) {
                generateKey();
            } else {
                log.debug("key exists for alias: " + alias);
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Only bit 2 of i is read. When it is set, the passed iv is ignored and DEFAULT_IV is used
     * instead; object is never read. For example, i = 2 selects the default and i = 0 keeps iv.
     */
    public static byte[] decryptDefault(KeystoreCipher keystoreCipher, byte[] data, byte[] iv, int i, Object object) {
        if ((i & 2) != 0) {
            iv = DEFAULT_IV;
        }
        return keystoreCipher.decrypt(data, iv);
    }

    /**
     * Uses the same mask rule as decryptDefault, so an encrypt and a decrypt that both pass i = 2
     * use the same IV.
     */
    public static byte[] encryptDefault(KeystoreCipher keystoreCipher, byte[] data, byte[] iv, int i, Object object) {
        if ((i & 2) != 0) {
            iv = DEFAULT_IV;
        }
        return keystoreCipher.encrypt(data, iv);
    }

    /**
     * Creates an AES key in the keystore under the alias, restricted to GCM with no padding.
     * Turning off randomized-encryption enforcement lets encrypt pass its own IV; otherwise the
     * keystore rejects IVs supplied by the caller for encryption.
     */
    public final void generateKey() {
        try {
            log.debug("generating Keystore key: " + alias);

            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");

            KeyGenParameterSpec aesSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(false).build();

            keyGen.init(aesSpec);

            keyGen.generateKey();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds helpers that take key bytes directly instead of using the keystore alias; they are
     * reached through COMPANION.
     */
    public static final class Companion {
        private Companion() {
        }

        public final byte[] getDefaultIv() {
            return KeystoreCipher.DEFAULT_IV;
        }

        /**
         * The key must be 16, 24 or 32 bytes long for AES; any other length makes init throw. The
         * tag rules are the same as in decrypt.
         */
        public final byte[] decryptExternal(byte[] data, byte[] key, byte[] iv) {
            try {
                log.debug("external decrypt: " + HexCodec.bytesToHex(data) + " iv: " + HexCodec.bytesToHex(iv));
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKeySpec ks = new SecretKeySpec(key, "AES");
                GCMParameterSpec s = new GCMParameterSpec(128, iv);
                c.init(Cipher.DECRYPT_MODE, ks, s);
                byte[] plaintextData = c.doFinal(data);
                log.debug("plaintext: " + HexCodec.bytesToHex(plaintextData));
                return plaintextData;
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        /**
         * Generates a new P-256 key pair on every call, using the default provider, and does not
         * store it in the keystore.
         */
        public final KeyPair generateKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");
            keyPairGenerator.initialize(ecSpec);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            log.debug("ec keypair generated");
            log.debug("public: " +  keyPair.getPublic());
            return keyPair;
        }

        /**
         * Parses one X.509 certificate from the given bytes, which CertificateFactory accepts as
         * DER or as Base64 PEM text, and returns only its public key.
         */
        public final PublicKey parseCertificatePublicKey(byte[] pem) throws CertificateException {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(pem);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate cert = certificateFactory.generateCertificate(inputStream);
            log.debug("cert " + cert);
            PublicKey publicKey = cert.getPublicKey();
            return publicKey;
        }

        public final byte[] encryptExternal(byte[] data, byte[] key, byte[] iv) {
            try {
                log.debug("external encrypt: " + HexCodec.bytesToHex(data) + " iv: " + HexCodec.bytesToHex(iv));
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                SecretKeySpec ks = new SecretKeySpec(key, "AES");
                GCMParameterSpec s = new GCMParameterSpec(128, iv);
                c.init(Cipher.ENCRYPT_MODE, ks, s);
                byte[] cipheredData = c.doFinal(data);
                log.debug("cipher: " + HexCodec.bytesToHex(cipheredData));
                return cipheredData;
            } catch (Exception e) {
                throw rethrow(e);
            }
        }

        /**
         * When bit 4 of i is set, the default IV replaces iv. SecureStore passes i = 4, so every
         * password-encrypted value uses the shared IV.
         */
        public static byte[] decryptExternalDefault(KeystoreCipher.Companion companion, byte[] data, byte[] key, byte[] iv, int i, Object object) {
            if ((i & 4) != 0) {
                iv = companion.getDefaultIv();
            }
            return companion.decryptExternal(data, key, iv);
        }

        /**
         * Counterpart of decryptExternalDefault, following the same mask rule.
         */
        public static byte[] encryptExternalDefault(KeystoreCipher.Companion companion, byte[] data, byte[] key, byte[] iv, int i, Object object) {
            if ((i & 4) != 0) {
                iv = companion.getDefaultIv();
            }
            return companion.encryptExternal(data, key, iv);
        }

    }
}
