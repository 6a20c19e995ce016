package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * computev2 较早的离线广告布局：它的项目(sqlbase-computev2-offline.properties，见 pom)上的一个作业，经它的 main
 * 在样例数据上跑，查它写出的行。
 */
class ComputeV2OfflineProjectTest {

    /** advertise: AdvActiveTran -> ad_adv_active_tracker(attribution, logdate, timezone, ...)，按位置写 */
    @Test
    void advertise() throws Exception {
        assertWrites("ad_adv_active_tracker", "logdate = ? and timezone = " + TZ,
                () -> com.fennolor.bi.computev2.offline.advertise.AdvActiveTran.main(new String[] { DAY, "1", TZ }));
    }
}
