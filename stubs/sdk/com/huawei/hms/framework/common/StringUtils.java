package com.huawei.hms.framework.common;

/** Stand-in for the HMS framework's StringUtils (Huawei GRS SDK): only anonymizeMessage. */
public final class StringUtils {
    private StringUtils() {
    }

    /** The message for a log line with every second character masked; null gives "". */
    public static String anonymizeMessage(String msg) {
        if (msg == null) {
            return "";
        }
        char[] chars = msg.toCharArray();
        for (int i = 1; i < chars.length; i += 2) {
            chars[i] = '*';
        }
        return new String(chars);
    }
}
