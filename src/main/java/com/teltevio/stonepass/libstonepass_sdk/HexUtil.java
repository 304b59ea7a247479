/*
 * Converts between bytes and lowercase hex text; when parsing, it accepts either letter case.
 */
package com.teltevio.stonepass.libstonepass_sdk;

public abstract class HexUtil {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private static int hexValue(char hexDigit) {
        if (hexDigit >= 'a' && hexDigit <= 'f') {
            return hexDigit - 'a' + 0xa;
        } else if (hexDigit >= 'A' && hexDigit <= 'F') {
            return hexDigit - 'A' + 0xa;
        } else if (hexDigit >= '0' && hexDigit <= '9') {
            return hexDigit - '0';
        } else {
            throw new IllegalArgumentException("Invalid hexadecimal digit at position : '" + hexDigit + "' (0x" + Integer.toHexString(hexDigit) + ")");
        }
    }

    /**
     * Each byte becomes two characters, high nibble first. The unsigned shift and the mask keep
     * negative bytes in range, so (byte)0xA5 gives "a5".
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length << 1);
        for (byte b : data) {
            sb.append(HEX_CHARS[(b >>> 4) & 0xf]);
            sb.append(HEX_CHARS[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * An odd-length string is read as if it had a leading zero, so "abc" yields {0x0a, 0xbc}. Any
     * non-hex character throws IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        byte[] rc = new byte[(hex.length() + 1) / 2];
        int i = 0, rc_i = 0;
        if (hex.length() % 2 != 0) rc[rc_i++] = (byte) hexValue(hex.charAt(i++));
        while (i < hex.length()) {
            int n1 = hexValue(hex.charAt(i++));
            int n2 = hexValue(hex.charAt(i++));
            rc[rc_i++] = (byte) ((n1 << 4) | n2);
        }
        return rc;
    }
}
