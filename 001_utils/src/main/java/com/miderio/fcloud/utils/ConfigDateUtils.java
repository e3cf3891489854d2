/*
 * Formats and parses yyyyMMddHHmmss timestamps. Both methods share one SimpleDateFormat per
 * thread, held in a ThreadLocal, because a single SimpleDateFormat instance must not be used by
 * several threads at once.
 */
package com.miderio.fcloud.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期转换处理工具
 */
public class ConfigDateUtils {


    private static final String date_format_minute = "yyyyMMddHHmmss";

    private static ThreadLocal<DateFormat> threadLocal = new ThreadLocal<DateFormat>();

    /**
     * 获取当前线程的yyyyMMddHHmmss日期格式
     */
    public static DateFormat getDateFormatMinute(){
        DateFormat df = threadLocal.get();
        // The first call on a thread builds and stores the format. Later calls on that thread
        // reuse it.
        if(df==null){
            df = new SimpleDateFormat(date_format_minute);
            threadLocal.set(df);
        }
        return df;
    }


    /**
     * 转成yyyyMMddHHmmss日期
     */
    public static String formatDate(Date date) throws ParseException {
        return getDateFormatMinute().format(date);
    }

    public static Date parse(String strDate) throws ParseException {
        return getDateFormatMinute().parse(strDate);
    }
}
