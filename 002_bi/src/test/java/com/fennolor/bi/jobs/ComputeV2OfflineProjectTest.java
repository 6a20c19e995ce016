/*
 * Runs computev2 and computev3 advertise jobs through main with DAY, "1" and TZ, and checks the
 * rows they leave. The first test goes through assertWrites, which clears the matching rows, runs
 * the job and needs at least one row back. The other two count through impalaRows over rows the
 * job did not write, so a run must keep them.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.impalaRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * computev2 较早的离线广告布局：它的项目(sqlbase-computev2-offline.properties，见 pom)上的一个作业，经它的 main
 * 在样例数据上跑，查它写出的行。
 */
class ComputeV2OfflineProjectTest {

    /** advertise: AdvActiveTran -> ad_adv_active_tracker(attribution, logdate, timezone, ...)，按位置写 */
    @Test
    void advertise() throws Exception {
        // The ? is bound to DAY while TZ is pasted into the text, so only the sample day in
        // timezone 8 is cleared and then required.
        assertWrites("ad_adv_active_tracker", "logdate = ? and timezone = " + TZ,
                () -> com.fennolor.bi.computev2.offline.advertise.AdvActiveTran.main(new String[] { DAY, "1", TZ }));
    }

    /** advertise.ammp: AmmpConfigAggregate (computev2, computev3), the timezone partition keeps the earlier days' trackers */
    @Test
    void ammpConfigAggregateKeepsEarlierDays() throws Exception {
        String earlier = "select count(*) from adv_config where timezone = " + TZ + " and tracker = 'actracker0'";
        // Both runs target the same timezone partition, and the check follows each one. This shows
        // that neither the computev2 aggregate nor the later computev3 one drops the earlier day's
        // tracker.
        com.fennolor.bi.computev2.offline.advertise.ammp.AmmpConfigAggregate.main(new String[] { DAY, "1", TZ });
        assertEquals("1", impalaRows(earlier));
        com.fennolor.bi.computev3.offline.advertise.ammp.AmmpConfigAggregate.main(new String[] { DAY, "1", TZ });
        assertEquals("1", impalaRows(earlier));
    }

    /** advertise: computev3 AdvTrackerConfigAggregateNew, past 3000 rows a flush keeps the earlier flushes' rows */
    @Test
    void advTrackerConfigAggregateNewKeepsEarlierFlushes() throws Exception {
        try (Connection c = JobRows.connect(); Statement st = c.createStatement()) {
            // MariaDB's seq_1_to_3000 yields 1 to 3000, giving trackers acchunk1 to acchunk3000.
            // The finally below deletes them so they cannot reach other tests.
            st.executeUpdate("insert into adv_config (tracker, timezone, logday, delivery_mode) select concat('acchunk', seq), '" + TZ
                    + "', '2026-11-29', 1 from seq_1_to_3000");
        }
        try {
            com.fennolor.bi.computev3.offline.advertise.AdvTrackerConfigAggregateNew.main(new String[] { DAY, "1", TZ });
            assertEquals("3000", impalaRows("select count(*) from adv_config where timezone = " + TZ + " and tracker like 'acchunk%'"));
        } finally {
            JobRows.delete("adv_config", "tracker like 'acchunk%'");
        }
    }
}
