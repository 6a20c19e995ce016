package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.impalaRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * special_handle.CleanAdevent 的项目(sqlbase-special-handle.properties，见 pom)：它经 main 在样例数据上跑，查它写出的行。
 */
class SpecialHandleProjectTest {

    /** CleanAdevent(fromJg 1) -> Impala adevent 的 57 列，partition(dt) */
    @Test
    void cleanAdevent() throws Exception {
        // The partition is given as dt alone, with no timezone key, so only the dt partition is
        // dropped before the run.
        assertImpalaWrites("adevent", "dt = '" + DAY + "'",
                () -> com.fennolor.bi.special_handle.CleanAdevent.main(new String[] { DAY, "1", TZ }));
    }

    /** CleanAdevent copies the null clickid of device d0131 (013_special.sql) as SQL NULL, not as the text 'null' */
    @Test
    void cleanAdeventKeepsNullColumns() throws Exception {
        // Nothing is cleared first. The exact "1" needs the run to leave one such row even if
        // cleanAdevent ran earlier on the same day.
        com.fennolor.bi.special_handle.CleanAdevent.main(new String[] { DAY, "1", TZ });
        assertEquals("1", impalaRows("select count(*) from adevent where dt = '" + DAY + "' and deviceid = 'd0131' and clickid is null"));
    }
}
