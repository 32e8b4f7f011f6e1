/*
 * Computes the 32-byte SHA-256 digest of its input and passes any checked exception from the
 * digest lookup on unchecked through rethrow.
 */
package app.securestore;

import java.security.MessageDigest;

public final class Sha256 {
    public static final byte[] sha256( byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input);
            return hash;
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
