/*
 * Turns bytes into text for logs and MAC addresses through a 16-character lookup table.
 */
package com.ralvitra.bleconfig;

public class HexUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex without separators; null gives "".
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift undoes sign extension, so 0xFF gives "FF".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
