package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * compute 的任务管理器：每个跑它列表里的一个任务(按类名选)，在样例数据上，查它写进 BI 库(或 Impala)的行。
 * 跑在 compute 家族自己的项目上(sqlbase-compute.properties，见 pom)。
 */
class ComputeTaskManagersTest {

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", "UserRealTimeAddCashUser" }));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerAll() throws Exception {
        assertWrites("realtime_new_user_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerAll.main(new String[] { DAY, "1", "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerPlatform.main(new String[] { DAY, "1", "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerServer.main(new String[] { DAY, "1", "RealTimeAddCashUserByHour" }));
    }

    /** RealtimeAddeviceidAggregate -> Impala addeviceidaggregate, partition(dt) */
    @Test
    void realtimeRank2TaskManagerAdvertise() throws Exception {
        assertImpalaWrites("addeviceidaggregate", "dt = '" + DAY + "'",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerAdvertise.main(new String[] { DAY, "1", "RealtimeAddeviceidAggregate" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerAll() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank3.TaskManagerAll.main(new String[] { DAY, "1", "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerChannel() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank3.TaskManagerChannel.main(new String[] { DAY, "1", "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerPlatform() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank3.TaskManagerPlatform.main(new String[] { DAY, "1", "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerServer() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank3.TaskManagerServer.main(new String[] { DAY, "1", "RealTimeUserSecondLeft" }));
    }

    /** UserCountryDetails -> realtime_tag */
    @Test
    void realtimeUserTagTaskManagerAggregate() throws Exception {
        assertWrites("realtime_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerAggregate.main(new String[] { DAY, "1", "UserCountryDetails" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", "RealTimeCountryAddCashUser" }));
    }
}
