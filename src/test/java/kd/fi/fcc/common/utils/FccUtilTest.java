/*
 * Checks getTDate on a leap-year February, and checks today at the edges of the current day and
 * year.
 */
package kd.fi.fcc.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class FccUtilTest {

    @Test
    void theTDateIsTheLastDayOfTheMonthAtMidnight() {
        // February 2024 has 29 days, so 10 Feb 15:30:45.5 moves to the 29th with every time field
        // cleared. Timestamp.valueOf reads local time, as Calendar does.
        assertEquals(Timestamp.valueOf("2024-02-29 00:00:00").getTime(),
                FccUtil.getTDate(Timestamp.valueOf("2024-02-10 15:30:45.5")).getTime());
    }

    @Test
    void todayIsTheCurrentDayOfTheCurrentYear() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        assertTrue(FccUtil.today(day.getTime()));

        // One minute before midnight falls on the day before.
        day.add(Calendar.MINUTE, -1);
        assertFalse(FccUtil.today(day.getTime()));

        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        day.add(Calendar.YEAR, -1);
        // Same day of the year as today but one year earlier: only YEAR differs, so today returns
        // false.
        day.set(Calendar.DAY_OF_YEAR, dayOfYear);
        assertFalse(FccUtil.today(day.getTime()));

        assertFalse(FccUtil.today(null));
    }
}
