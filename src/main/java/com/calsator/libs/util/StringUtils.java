/*
 * String helpers for blank checks, lenient int parsing, plain decimal text for floats and literal
 * placeholder substitution over one string or an array.
 */
package com.calsator.libs.util;

import java.math.BigDecimal;
import java.util.Map;

public class StringUtils {

    /**
     * 提供较为常用和方便的字符串为空，字符长度>=1（去掉空格后）判定方法。
     * 
     * @param input
     *            待判断的字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String input) {
        // Whitespace-only text counts as empty, since trim drops characters up to U+0020 from both
        // ends.
        if (input == null || input.trim().length() < 1)
            return true;
        else
            return false;
    }

    /**
     * 转int，不是数字时返回0
     */
    public static int toInt(String text) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null gives 0 too, as
            // does text like "1.5" or a value beyond int range.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * float转普通数字文本（不用科学计数法，不受语言环境影响），如 540.5
     */
    public static String floatToString(float value) {
        // String.valueOf gives the shortest float text, which can be scientific such as 1.0E-5;
        // BigDecimal parses it and toPlainString yields 0.000010.
        return new BigDecimal(String.valueOf(value)).toPlainString();
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * 把text中的每个key原样替换成对应的value，value为null时替换成空串
     */
    public static String replacePlaceholders(String text, Map<String, String> values) {
        // values must not be null; only a null text is let through, returned as null.
        if (text == null)
            return null;
        String result = text;
        // Keys are replaced literally, not as regexes, in the map's iteration order, and each
        // replacement works on the previous result, so a value containing a later key is replaced
        // again.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace(entry.getKey(), nullToEmpty(entry.getValue()));
        }
        return result;
    }

    /**
     * 对数组的每个元素做replacePlaceholders
     */
    public static String[] replaceArray(String[] texts, Map<String, String> values) {
        if (texts == null)
            return null;
        // A new array is returned; null elements stay null because replacePlaceholders passes them
        // through.
        String[] result = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            result[i] = replacePlaceholders(texts[i], values);
        }
        return result;
    }
}
