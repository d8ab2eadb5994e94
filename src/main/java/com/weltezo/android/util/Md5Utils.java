/*
 * Hashes a string's bytes with MD5 and returns the 16-byte digest as 32 lowercase hex characters.
 * If hashing fails, including on a null string, it logs the error and returns null.
 */
package com.weltezo.android.util;

import com.draratro.android.log.AppLogger;

import java.security.MessageDigest;

public class Md5Utils {
    public static synchronized String toMd5(String string) {
        //"MD5"算法
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes());
            byte[] bytes = md5.digest();
            //摘要是byte类型的数据，要把byte再转成Hex类型字符串
            int i;
            StringBuffer buffer = new StringBuffer("");
            for (int offset = 0; offset < bytes.length; offset++) {
                i = bytes[offset];
                // Java bytes are signed, so adding 256 maps for example -1 to 255, which prints as
                // ff.
                if (i < 0)
                    i += 256;
                // A value below 16 gets a leading zero so every byte takes two characters: 10
                // becomes 0a, not a.
                if (i < 16)
                    buffer.append("0");
                buffer.append(Integer.toHexString(i));
            }
            return buffer.toString();
        } catch (Exception e) {
            AppLogger.errorWithTag("MD5Utils", "toMD5 error" + e.toString());
        }
        return null;
    }
}
