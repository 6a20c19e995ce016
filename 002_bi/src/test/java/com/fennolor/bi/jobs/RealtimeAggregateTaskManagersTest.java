package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;

import org.junit.jupiter.api.Test;

/**
 * 实时的汇总任务管理器(pre_once 的 TaskManagerAggregate、rank2 的 TaskManagerAdvertise)：一个任务(按类名选)在样例数据上跑，
 * 查它写进 Impala 的行(totalusercreate、totalmaccreate 的分区，iparea_kudu)。
 */
class RealtimeAggregateTaskManagersTest {

    /** TotalUserCreate -> Impala totalusercreate */
    @Test
    void computeTimezonePreOnceAggregate() throws Exception {
        // true drops only the partition dt = DAY, timezone = TZ. The fourth argument picks the
        // task by class name.
        assertImpalaWrites("totalusercreate", true,
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.pre_once.TaskManagerAggregate.main(
                        new String[] { DAY, "1", TZ, "TotalUserCreate" }));
    }

    /** TotalMacCreate -> Impala totalmaccreate */
    @Test
    void computev3PreOnceAggregate() throws Exception {
        assertImpalaWrites("totalmaccreate", true,
                () -> com.fennolor.bi.computev3.realtime.task_manager.pre_once.TaskManagerAggregate.main(
                        new String[] { DAY, "1", TZ, "TotalMacCreate" }));
    }

    /** IPArea -> Impala iparea_kudu(样例里 daysteplogreport_view 的 IP 不在 iparea_view 里) */
    @Test
    void computeTimezoneRank2Advertise() throws Exception {
        // false truncates all of iparea_kudu. The three IPArea tests share the table, and each one
        // clears it first, so their order does not matter.
        assertImpalaWrites("iparea_kudu", false,
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerAdvertise.main(
                        new String[] { DAY, "1", TZ, "IPArea" }));
    }

    /** IPArea -> Impala iparea_kudu(样例里 daysteplogreport_view 的 IP 不在 iparea_view 里) */
    @Test
    void computev2Rank2Advertise() throws Exception {
        assertImpalaWrites("iparea_kudu", false,
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank2.TaskManagerAdvertise.main(
                        new String[] { DAY, "1", TZ, "IPArea" }));
    }

    /** IPArea -> Impala iparea_kudu(样例里 daysteplogreport_view 的 IP 不在 iparea_view 里) */
    @Test
    void computev3Rank2Advertise() throws Exception {
        assertImpalaWrites("iparea_kudu", false,
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerAdvertise.main(
                        new String[] { DAY, "1", TZ, "IPArea" }));
    }
}
