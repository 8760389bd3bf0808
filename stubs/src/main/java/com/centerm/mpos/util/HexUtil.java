/* Stand-in for the terminal SDK (see stubs/ in the README): hex text and packed bytes. */
package com.centerm.mpos.util;

public class HexUtil {

    /** Packs hex digits two to a byte. */
    public static byte[] toBCD(String hex) {
        return StringUtil.hexStr2Bytes(hex);
    }

    public static String toString(byte[] bytes) {
        return StringUtil.byte2HexStr(bytes);
    }
}
