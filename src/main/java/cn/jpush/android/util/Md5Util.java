/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the digest as hex.
 */
package cn.jpush.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util {
    // 32 位小写十六进制的 MD5，出错时返回空串
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte into 0..255, so -1 prints as ff, and %02x pads
                // 0x0a to 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
