/*
 * Runs the computev3 AdvNewMac job through main on the sample day and timezone, and checks that it
 * refills its Impala table.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;

import org.junit.jupiter.api.Test;

/**
 * computev3 较早的离线广告布局：它的项目(sqlbase-computev3-offline.properties，见 pom)上的一个作业，经它的 main
 * 在样例数据上跑，查它写出的行。
 */
class ComputeV3OfflineProjectTest {

    /** advertise: AdvNewMac -> Impala ad_adv_totalmaccreate 的前十列，partition(dt, timezone) */
    @Test
    void advertise() throws Exception {
        // Passing true drops partition dt = DAY, timezone = TZ before the run, then requires rows
        // in that partition.
        assertImpalaWrites("ad_adv_totalmaccreate", true,
                () -> com.fennolor.bi.computev3.offline.advertise.AdvNewMac.main(new String[] { DAY, "1", TZ }));
    }
}
