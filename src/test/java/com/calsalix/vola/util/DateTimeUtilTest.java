/*
 * Tests how DateTimeUtil turns timestamps into Korean labels for chat screens: 오전/오후 for AM/PM, 어제
 * for yesterday, and 월/일 for month and day. Expected values are built with Calendar in the default
 * time zone and measured from today's local midnight, so they hold on any day the tests run. The
 * tests also check that a timestamp maps to the start of its day and how two timestamps compare by
 * calendar day.
 */
package com.calsalix.vola.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Local midnight daysAgo days back; for example midnight(1) is yesterday at 00:00:00.000.
     * Calendar.add rolls over month and year boundaries.
     */
    private static long midnight(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -daysAgo);
        return calendar.getTimeInMillis();
    }

    @Test
    public void chatListDatesByAge() {
        long today = midnight(0);
        // 09:05 gives "오전 9:05" and 15:30 gives "오후 3:30": a 12-hour clock with no zero padding on
        // the hour.
        assertEquals("오전 9:05", DateTimeUtil.timeStamp2ChatListDateString(context, today + 9 * HOUR + 5 * 60000));
        assertEquals("오후 3:30", DateTimeUtil.timeStamp2ChatListDateString(context, today + 15 * HOUR + 30 * 60000));
        // Both yesterday's 23:00 and its very first instant must give 어제.
        assertEquals("어제", DateTimeUtil.timeStamp2ChatListDateString(context, midnight(1) + 23 * HOUR));
        assertEquals("어제", DateTimeUtil.timeStamp2ChatListDateString(context, midnight(1)));

        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.setTimeInMillis(midnight(2) + 12 * HOUR);
        // Noon two days back keeps away from day edges. Within the current year the label is
        // unpadded "M월 D일"; across the new year, for example Dec 30 seen from Jan 1, it is "yyyy.
        // 12. 30" with padding.
        String expected = twoDaysAgo.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                ? (twoDaysAgo.get(Calendar.MONTH) + 1) + "월 " + twoDaysAgo.get(Calendar.DATE) + "일"
                : String.format("%04d. %02d. %02d", twoDaysAgo.get(Calendar.YEAR),
                        twoDaysAgo.get(Calendar.MONTH) + 1, twoDaysAgo.get(Calendar.DATE));
        assertEquals(expected, DateTimeUtil.timeStamp2ChatListDateString(context, twoDaysAgo.getTimeInMillis()));

        Calendar older = Calendar.getInstance();
        // set() keeps the current seconds and milliseconds. Two years back is always another year,
        // so the padded "yyyy. 03. 04" form is expected.
        older.set(older.get(Calendar.YEAR) - 2, Calendar.MARCH, 4, 10, 0);
        assertEquals(String.format("%04d. 03. 04", older.get(Calendar.YEAR)),
                DateTimeUtil.timeStamp2ChatListDateString(context, older.getTimeInMillis()));
    }

    @Test
    public void chatDetailTimeAndDays() {
        // Forty days back keeps the detail formatter away from any today or yesterday case.
        // Midnight shows as "오전 12:00" and 12:01 as "오후 12:01".
        long day = midnight(40);
        assertEquals("오전 12:00", DateTimeUtil.timeStamp2ChatDetailDateString(context, day));
        assertEquals("오후 12:01", DateTimeUtil.timeStamp2ChatDetailDateString(context, day + 12 * HOUR + 60000));

        // 23:59 on a day maps back to that day's midnight.
        assertEquals(day, DateTimeUtil.getDayTimestamp(day + 23 * HOUR + 59 * 60000));
        assertFalse(DateTimeUtil.isDiffDate(day, day + 23 * HOUR));
        // Only the calendar day counts, in either order: 23:00 and the next day's 01:00 differ,
        // while 00:00 and 23:00 on the same day do not.
        assertTrue(DateTimeUtil.isDiffDate(day + 23 * HOUR, day + 25 * HOUR));
        assertTrue(DateTimeUtil.isDiffDate(day + 25 * HOUR, day));
    }
}
