package com.calsator.libs.http;

public class StringUtil {

    /**
     * 提供较为常用和方便的字符串为空，字符长度>=1（去掉空格后）判定方法。
     * 
     * @param input
     *            待判断的字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String input) {
        if (input == null || input.trim().length() < 1)
            return true;
        else
            return false;
    }
}
