/*
 * Keeps byte values in a private SharedPreferences file as hex strings of AES-GCM ciphertext. A
 * password becomes a 32-byte data key held in a static field: its SHA-256 hash is encrypted with
 * the keystore key and the default IV, then cut to 32 bytes. The same password and keystore key
 * therefore always give the same data key. initialize or unlock must run first, because put and
 * remove refuse to work while that key is null. A fixed validation block, written under EXISTS_KEY
 * by initialize, is read back by validate to tell whether the password is correct.
 */
package app.securestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public final class SecureStore {

    public static final SecureStore INSTANCE;
    private static final TagLogger log;
    private static final String EXISTS_KEY = "com.zenlara.nyxcontinentalpass.securestore.exists";
    private static final String KEY_ALIAS = "com.zenlara.nyx.securestore.key";
    private static final String PREFS_NAME = "com.zenlara.nyx.securestore";

    private static String EMPTY = "";
    private static final byte[] validationBlock;
    /**
     * Stays null until deriveDataKey runs. put, remove and the password branch of get all check
     * this shared static state.
     */
    private static byte[] dataKey;


    /**
     * For example, the 32-byte hash encrypts to 48 bytes because the tag is appended, and the
     * first 32 are kept as an AES-256 key. The keystore cipher is built first so that a key exists
     * for the alias.
     */
    private final void deriveDataKey( byte[] password) {
        final KeystoreCipher cipher = new KeystoreCipher(KEY_ALIAS);
        byte[] hash = Sha256.sha256(password);
        byte[] encrypted = KeystoreCipher.encryptDefault(cipher, hash, null, 2, null);
        dataKey = kotlin.collections.CollectionsKt.toByteArray(kotlin.collections.ArraysKt.take(encrypted, 32));
        log.debug("datakey: " + dataKey);
    }

    public final boolean clear( Context context) {
        log.debug("clear store");
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        return true;
    }

    public final boolean isInitialized( Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Any non-empty stored string counts as initialized. The entry is not decrypted here, so
        // this check works before unlock.
        boolean initialised = !kotlin.jvm.internal.Intrinsics.areEqual(sharedPreferences.getString(EXISTS_KEY, EMPTY), EMPTY);
        log.debug("store exists: " + initialised);
        return initialised;
    }

    /**
     * Wipes every entry first, then generates a keystore key and derives the data key from the
     * password.
     */
    public final void initialize( Context context,  byte[] password) {
        log.debug("initialize store");
        clear(context);
        KeystoreCipher keystoreCipher = new KeystoreCipher(KEY_ALIAS);
        keystoreCipher.generateKey();
        deriveDataKey(password);
        // Mask 8 turns the passed false into true, so the validation block is encrypted with the
        // data key.
        putDefault(this, context, EXISTS_KEY, validationBlock, false, 8, null);
    }

    /**
     * Returns null for a missing entry, for a locked store on the password branch, or for any
     * decryption failure, such as a GCM tag mismatch caused by a wrong data key.
     */
    public final byte[] get(Context context,  String key,  boolean encryptedWithPassword) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encodedData = sharedPreferences.getString(key, EMPTY);
        if (kotlin.jvm.internal.Intrinsics.areEqual(encodedData, EMPTY)) {
            log.warn("not in secure store " + key);
            return null;
        } else {

            try {
                log.debug("loaded " + (key));
                if (encryptedWithPassword) {
                    if ((dataKey != null)) {
                        KeystoreCipher.Companion companion = KeystoreCipher.COMPANION;
                        byte[] encrypted = HexCodec.hexToBytes(encodedData);
                        byte[] key2 = dataKey;
                        return KeystoreCipher.Companion.decryptExternalDefault(companion, encrypted, key2, null, 4, null);
                    } else {
                        log.warn("failed to save " + (key) + ". store not unlocked");
                        return null;
                    }
                } else {
                    KeystoreCipher keystoreCipher = new KeystoreCipher(KEY_ALIAS);
                    return KeystoreCipher.decryptDefault(keystoreCipher, HexCodec.hexToBytes(encodedData), null, 2, null);
                }
            } catch (Exception e) {
                log.warn("error decrypting loaded data");
                String message = e.getLocalizedMessage();
                log.warn(message);
                return null;
            }
        }
    }

    /**
     * Bit 4 of i forces password encryption, just as bit 8 does in putDefault.
     */
    public static byte[] getDefault(SecureStore secureStore, Context context, String key, boolean z, int i, Object object) {
        if ((i & 4) != 0) {
            z = true;
        }
        return secureStore.get(context, key, z);
    }

    /**
     * Needs an unlocked store even when encryptedWithPassword is false. apply writes
     * asynchronously, so a true result means the write is queued, not that it is on disk.
     */
    public final boolean put( Context context,  String key,  byte[] data,  boolean encryptedWithPassword) {
        if ((dataKey != null)) {
            String cipherDataHex = "";

            if (encryptedWithPassword) {
                KeystoreCipher.Companion companion = KeystoreCipher.COMPANION;
                byte[] key2 = dataKey;
                cipherDataHex = HexCodec.bytesToHex(KeystoreCipher.Companion.encryptExternalDefault(companion, data, key2, null, 4, null));
            } else {
                KeystoreCipher keystoreCipher = new KeystoreCipher(KEY_ALIAS);
                cipherDataHex = HexCodec.bytesToHex(KeystoreCipher.encryptDefault(keystoreCipher, data, null, 2, null));
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, cipherDataHex);
            editor.apply();
            log.debug("saved " + (key));

            return true;
        } else {
            log.warn("failed to save " + (key) + ". store not unlocked");
            return false;
        }
    }

    public static boolean putDefault(SecureStore secureStore, Context context, String key, byte[] bArr, boolean z, int i, Object object) {
        if ((i & 8) != 0) {
            z = true;
        }
        return secureStore.put(context, key, bArr, z);
    }

    /**
     * Removing an entry also requires the data key to be set, even though nothing is decrypted.
     */
    public final boolean remove( Context context,  String key) {
        if ((dataKey != null)) {

            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            editor.apply();
            log.debug("remove store entry " + (key));
            return true;
        } else {
            log.warn("failed to remove store entry " + (key));
            return false;
        }
    }

    /**
     * Derives the data key from pass and then checks it. The key stays set whatever validate
     * returns.
     */
    public final boolean unlock( Context context,  byte[] pass) {
        log.debug("unlock store");
        deriveDataKey(pass);
        return validate(context);
    }

    public final boolean validate( Context context) {
        // Mask 4 turns the passed false into true, so the entry is decrypted with the data key. A
        // wrong key makes get return null, which makes the result false.
        byte[] existKey = getDefault(this, context, EXISTS_KEY, false, 4, null);
        boolean result = (existKey != null && Arrays.equals(SecureStore.validationBlock, existKey));
        log.debug("store validated: " + result);
        return result;
    }

    private SecureStore() {
    }

    static {
        // INSTANCE is created before log because TagLogger calls getClass on it.
        EMPTY = "";
        INSTANCE = new SecureStore();
        byte[] bytes = "nyxvalidationblock".getBytes(kotlin.text.Charsets.UTF_8);
        validationBlock = bytes;
        EMPTY = "";
        log = new TagLogger(INSTANCE);
    }
}
