/*
 * Converts between byte arrays and uppercase hex strings, using two characters per byte.
 */
package app.securestore;

public final class HexCodec {

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static final byte[] hexToBytes( String hex) {
        final int length = hex.length();
        final byte[] data = new byte[length / 2];
        int i = 0;
        while (i < length) {
            // The string must have even length, because an odd length makes charAt(i + 1) throw.
            // For example, "1F" gives (1 << 4) + 15 = 31.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i + 1), 16));
            i += 2;
        }
        return data;
    }

    public static final String bytesToHex( byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int bytesCount = bytes.length;

        for (int j = 0; j < bytesCount; j++) {
            // The mask stops sign extension, so byte -1 becomes 255 and is written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

}
