/*
 * Formats a Date as local year-month-day and 24-hour time text, with a new formatter made for each
 * call.
 */
package com.obmetra.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils
{
    /**
     * Local date and time, e.g. "2026-12-17 14:40:15".
     */
    public static String dateTimeToString(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
