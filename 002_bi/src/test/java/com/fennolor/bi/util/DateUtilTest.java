package com.fennolor.bi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.bi.base.SQLBase;

import org.junit.jupiter.api.Test;

/**
 * 任务依赖的日期规则：日期偏移、日期校验、开服日期判断、时区时间戳
 */
class DateUtilTest {

    @Test
    void fewDaysAgoAddsSignedDaysAcrossMonthAndLeapDay() {
        assertEquals("2024-02-29", DateUtil.getFewDaysAgoString("2024-03-01", -1));
        assertEquals("2025-01-01", DateUtil.getFewDaysAgoString("2024-12-31", 1));
        // -6 steps back across a 29-day February.
        assertEquals("2024-02-24", DateUtil.getFewDaysAgoString("2024-03-01", -6));
    }

    @Test
    void lastWeekIsMondayToSundayBeforeTheDaysWeek() {
        // 2024-03-06 is a Wednesday: last week is 02-26 (Mon) .. 03-03 (Sun), the one before 02-19 .. 02-25
        assertEquals("2024-03-03", DateUtil.getLastMondayAndSunday("2024-03-06", 0));
        // The offset counts days back from last week's Sunday: 0 is that Sunday, 6 its Monday, 7
        // the Sunday before, and 13 the Monday before that.
        assertEquals("2024-02-26", DateUtil.getLastMondayAndSunday("2024-03-06", 6));
        assertEquals("2024-02-25", DateUtil.getLastMondayAndSunday("2024-03-06", 7));
        assertEquals("2024-02-19", DateUtil.getLastMondayAndSunday("2024-03-06", 13));
        // a Sunday belongs to its own week
        assertEquals("2024-03-03", DateUtil.getLastMondayAndSunday("2024-03-10", 0));
    }

    @Test
    void getDayRejectsWhatIsNotAValidDay() {
        assertNull(DateUtil.getDay("2024-13-01"));
        // Month and day must be zero-padded; a date in any other form gives null rather than being
        // normalised.
        assertNull(DateUtil.getDay("2024-1-1"));
        assertNull(DateUtil.getDay("20240101"));
        assertNull(DateUtil.getDay(null));
    }

    @Test
    void openedDateIsTheOpenDayAndLater() {
        // mOpenDate is static, shared state. It is restored in finally so that other tests still
        // see the configured value.
        String saved = SQLBase.mOpenDate;
        try {
            SQLBase.mOpenDate = "2024-03-10";
            assertFalse(DateUtil.isOpenedDate("2024-03-09"));
            assertTrue(DateUtil.isOpenedDate("2024-03-10"));
            assertTrue(DateUtil.isOpenedDate("2024-04-01"));
        } finally {
            SQLBase.mOpenDate = saved;
        }
    }

    @Test
    void timestampIsUnixSecondsOfTheLocalTimeInTheTimezone() {
        // 2024-01-01 00:00:00 UTC = 1704067200
        assertEquals(1704067200L - 8 * 3600, TimeUtil.strToTimestamp("2024-01-01 00:00:00", "8"));
        // A negative zone adds hours: local midnight at UTC-5 is 18000 seconds after UTC midnight.
        assertEquals(1704067200L + 5 * 3600, TimeUtil.strToTimestamp("2024-01-01 00:00:00", "-5"));
        // "20" is the project's default timezone, UTC+8
        assertEquals(TimeUtil.strToTimestamp("2024-01-01 23:59:59", "8"),
                TimeUtil.strToTimestamp("2024-01-01 23:59:59", "20"));
    }
}
