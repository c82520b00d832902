/*
 * Parses a time string once into a Calendar, then reads single fields from it through the getters.
 */
package com.minevia.android.common.util;

import com.anchorer.lib.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期解析后按字段读取
 */
public class DateHelper {

    /**
     * Starts at the current time, and that value stays when parsing fails.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * 按 format 解析 time；解析失败时为当前时间
     */
    public static DateHelper parse(String time, String format) {
        DateHelper helper = new DateHelper();
        try {
            // A new SimpleDateFormat is built for each call and uses the default locale and time
            // zone; only ParseException is caught, so a null time or a bad pattern still throws.
            helper.mCalendar.setTime(new SimpleDateFormat(format).parse(time));
        } catch (ParseException e) {
            Logger.e("DYJ", "DateHelper Parse Exception", e);
        }
        return helper;
    }

    public int getYear() {
        return mCalendar.get(Calendar.YEAR);
    }

    /**
     * @return 月份，0 表示一月（同 Calendar.MONTH）
     */
    public int getMonth() {
        return mCalendar.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHourOfDay() {
        return mCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return mCalendar.get(Calendar.MINUTE);
    }
}
