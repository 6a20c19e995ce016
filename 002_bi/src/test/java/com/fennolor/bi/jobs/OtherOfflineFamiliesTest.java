package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.impalaRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolor.bi.computev3.offline.other.ZoneAreaId;
import com.fennolor.bi.special_handle.RealtimeDayUserActive;

import org.junit.jupiter.api.Test;

/**
 * computev3 的 other 家族与 special_handle：各一个作业类经它的 main 在样例数据上跑，查它写出的行。
 */
class OtherOfflineFamiliesTest {

    /** other: ZoneAreaId(先经 hive 元数据库确认 userlogin 有 zoneareaid 列) -> zone_area */
    @Test
    void computev3Other() throws Exception {
        // The zone_area rows with day = DAY are cleared before the job runs, and the same day is
        // bound for the count.
        assertWrites("zone_area", "day = ?", () -> ZoneAreaId.main(new String[] { DAY, "1", TZ }));
    }

    /** special_handle: RealtimeDayUserActive -> Impala dayuseractive_kudu */
    @Test
    void specialHandle() throws Exception {
        assertImpalaWrites("dayuseractive_kudu", false, () -> RealtimeDayUserActive.main(new String[] { DAY, "1", TZ }));
    }

    /** special_handle: FakeDataDevicemodel run again for the day keeps its new user u0001 (u0011 is in 2026-11-30's partition) */
    @Test
    void fakeDataDevicemodelRerunKeepsTheDaysUsers() throws Exception {
        // Runs the job twice with no clearing in between. Each run must leave exactly one of the
        // two users in DAY's partition, so a rerun may neither duplicate u0001 nor pull in u0011.
        for (int run = 0; run < 2; run++) {
            com.fennolor.bi.special_handle.FakeDataDevicemodel.main(new String[] { DAY, "1", TZ });
            // impalaRows gives the count as text, hence the string "1".
            assertEquals("1", impalaRows("select count(*) from fake_data_devicemodel where dt = '" + DAY + "' and userid in ('u0001', 'u0011')"));
        }
    }
}
