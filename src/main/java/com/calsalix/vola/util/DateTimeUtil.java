package com.calsalix.vola.util;

import android.content.Context;

import com.calsalix.vola.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtil {
    /**
     * 포맷을 지정하지 않은 경우 yyyy-MM-dd HH:mm:ss 형식으로 날짜 출력
     *
     * @param timeStamp Timestamp Value
     * @return "yyyy-MM-dd HH:mm:ss" 형식에 근거한 날짜 문자열
     */
    public static String timeStamp2DateString(long timeStamp) {
        return timeStamp2DateString(timeStamp, null);
    }

    /**
     * 날짜 포맷에 근거하여 날짜 형식의 문자열 반환
     *
     * @param timeStamp Timestamp Value
     * @param pattern   날짜 패턴
     * @return date String
     */
    public static String timeStamp2DateString(long timeStamp, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }

        // 날짜 포맷안에 UNIX Timestamp Date 데이터 삽입
        SimpleDateFormat simpleFormatter = new SimpleDateFormat(pattern);
        return simpleFormatter.format(new Date(timeStamp));
    }

    /**
     * @param dateString 날짜형식 문자열
     * @param pattern    날짜형식
     * @return timestamp Date
     */
    // Date String(미리 지정된 날짜 패턴)을 Timestamp Date 로 변경하는 함수
    public static long string2TimeStamp(String dateString, String pattern) {
        // Returns -1 on any failure (bad pattern, null, or non-matching text). -1 is also a valid
        // epoch value, so callers cannot tell the two apart.
        try {
            // 사용할 날짜 형식 지정
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

            // 날짜 형태에 문자열이 맞지 않다면 -1 반환
            return dateFormat.parse(dateString).getTime();
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }
    }


    // 채팅 목록용 날짜 문자열(오늘, 어제, 올해, 그 이전)
    public static String timeStamp2ChatListDateString(Context context, long timeStamp) {
        // Day boundaries are built as yyyyMMdd strings and parsed back, which yields local
        // midnight. add(DATE, -1) rolls months and years, so on the 1st "yesterday" is the last
        // day of the previous month.
        GregorianCalendar calendar = new GregorianCalendar();
        String startTodayTime = String.format(
                "%04d%02d%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE)
        );

        calendar.add(GregorianCalendar.DATE, -1);
        String startYesterdayTime = String.format(
                "%04d%02d%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE)
        );

        // Parsing just a year with "yyyy" gives midnight of January 1 of that year.
        String startThisYear = String.format("%4d", new GregorianCalendar().get(Calendar.YEAR));

        Long startTodayTimeStamp = string2TimeStamp(startTodayTime, "yyyyMMdd");
        Long startYesterdayTimeStamp = string2TimeStamp(startYesterdayTime, "yyyyMMdd");
        Long startThisYearTimeStamp = string2TimeStamp(startThisYear, "yyyy");

        String strCreateTime = "";
        // 오늘 시작한 시간보다 큰경우 오늘 메시지임
        if (timeStamp >= startTodayTimeStamp) {
            // The hour comes from "H" (0–23); below 12 is morning. The am/pm resource text is
            // spliced into the pattern, so any unquoted Latin letters in it are read as pattern
            // letters.
            int hour = Integer.parseInt(timeStamp2DateString(timeStamp, "H"));
            String ampm = "";
            if (hour < 12) {
                ampm = context.getString(R.string.str_am);
            } else {
                ampm = context.getString(R.string.str_pm);
            }
            strCreateTime = timeStamp2DateString(timeStamp, ampm+" h:mm");

        } else if (timeStamp >= startYesterdayTimeStamp) {
            // 어제 시작한 시간보다 큰경우 어제 메시지임
            strCreateTime = context.getString(R.string.str_yesterday);

        } else if (timeStamp >= startThisYearTimeStamp) {
            // The month and day resource strings also become pattern text, with the same letter
            // rule as above.
            strCreateTime = timeStamp2DateString(timeStamp, "M"+context.getString(R.string.str_month)+" d"+context.getString(R.string.str_day));

        } else {
            strCreateTime = timeStamp2DateString(timeStamp, "yyyy. MM. dd");

        }
        return strCreateTime;
    }

    /**
     * Truncates to local midnight of the same date via a format-then-parse round trip.
     */
    public static long getDayTimestamp(long timestamp) {
        String dateString = DateTimeUtil.timeStamp2DateString(timestamp, "yyyyMMdd");
        return DateTimeUtil.string2TimeStamp(dateString, "yyyyMMdd");

    }

    public static boolean isDiffDate(long timeStamp1, long timeStamp2) {
        String dateString1 = DateTimeUtil.timeStamp2DateString(timeStamp1, "yyyyMMdd");
        String dateString2 = DateTimeUtil.timeStamp2DateString(timeStamp2, "yyyyMMdd");

        long midnight1 = DateTimeUtil.string2TimeStamp(dateString1, "yyyyMMdd");
        long midnight2 = DateTimeUtil.string2TimeStamp(dateString2, "yyyyMMdd");

        // The gap between the two midnights. Timestamps on the same local date give 0 and return
        // false; a 23-hour day still gives a gap.
        long diff = midnight2 - midnight1;

        return (diff != 0);

    }

    public static String timeStamp2ChatDetailDateString(Context context, long timeStamp) {
        String strCreateTime = null;
        int hour = Integer.parseInt(timeStamp2DateString(timeStamp, "H"));
        String ampm = "";
        if (hour < 12) {
            ampm = context.getString(R.string.str_am);
        } else {
            ampm = context.getString(R.string.str_pm);
        }
        strCreateTime = timeStamp2DateString(timeStamp, ampm+" h:mm");
        return strCreateTime;
    }

    public static long getTimeStamp() {
        Date date = new Date();
        return date.getTime();
    }
}
