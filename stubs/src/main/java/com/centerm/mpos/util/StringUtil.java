/* Stand-in for the terminal SDK (see stubs/ in the README): hex text and bytes. */
package com.centerm.mpos.util;

public class StringUtil {

    /** Packs hex digits two to a byte; an odd count is padded with a trailing F, as BCD card numbers are. */
    public static byte[] hexStr2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex += "F";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex of the bytes; null gives "". */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }
}
