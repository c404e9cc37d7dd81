/*
 * Turns a Date into an eight-digit yyyyMMdd string, using the default time zone.
 */
package com.obdavio.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提供用于将日期转换为特定格式的静态方法的封装。
 */
public final class DateFormatUtils
{
    /**
     * 将Date转换为字符串：yyyyMMdd
     * @param date 日期
     * @return 字符串
     */
    public static String formatDate(Date date)
    {
    	// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
    	SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        return df.format(date);
    }
}
