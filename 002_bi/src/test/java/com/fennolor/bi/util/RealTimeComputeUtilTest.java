package com.fennolor.bi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolor.bi.model.HourAndIdBean;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 按小时统计：第一列"yyyy-MM-dd HH"取小时，只留day当天的行，同一(小时,id)相加
 */
class RealTimeComputeUtilTest {

    @Test
    void keepsTheDaysRowsByHourAndIdAndAddsRepeatedKeys() throws Exception {
        ResultSet rs = rows(new Object[][] {
                { "2024-03-01 09", "1", 5 },
                { "2024-03-01 09", "1", 2 },
                { "2024-03-01 23", "2", 4 },
                { "2024-02-29 23", "1", 100 }, // the day before: dropped
        });

        // The hour is parsed from the first column. The previous day's row (100) is dropped, and
        // the two rows for (9, "1") add up to 5 + 2 = 7.
        Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getAddCashUserByHour(rs, "2024-03-01");

        assertEquals(2, map.size());
        // The lookup with a new HourAndIdBean finds the entry only if the bean compares by hour
        // and id.
        assertEquals(7, map.get(new HourAndIdBean(9, "1")));
        assertEquals(4, map.get(new HourAndIdBean(23, "2")));
    }

    /**
     * Only next, getString and getInt are answered, with 1-based columns. Any other ResultSet call
     * throws, so the test fails if the util starts using one. current is a one-element array
     * because the lambda can capture only effectively final locals.
     */
    private static ResultSet rows(Object[][] rows) {
        Iterator<Object[]> it = java.util.Arrays.asList(rows).iterator();
        Object[][] current = new Object[1][];
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "next":
                        // After the last row, current is null, so a getter called after next
                        // returned false throws NullPointerException.
                        current[0] = it.hasNext() ? it.next() : null;
                        return current[0] != null;
                    case "getString":
                        // String.valueOf turns the int cells into text as well, so getString works
                        // on any column.
                        return String.valueOf(current[0][(Integer) a[0] - 1]);
                    case "getInt":
                        return ((Number) current[0][(Integer) a[0] - 1]).intValue();
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
    }
}
