package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * computev3 的任务管理器：每个跑它列表里的一个任务(按类名选)，在样例数据上，查它写进 BI 库的行。
 */
class ComputeV3TaskManagersTest {

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeUserSevenLeft -> realtime_user_seven_left, under the cohort's creation day (six days before) */
    @Test
    void coverUserSevenLeftCohort() throws Exception {
        assertWrites("realtime_user_seven_left", "day = date_sub(?, interval 6 day) and serverid != '0' and channelid = '0' and platformid = '0'",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeUserSevenLeft" }));
        assertWrites("realtime_user_seven_left", "day = date_sub(?, interval 6 day) and channelid != '0' and serverid = '0' and platformid = '0'",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeUserSevenLeft" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank1.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeDau -> realtime_dau */
    @Test
    void realtimeRank1TaskManagerChannel() throws Exception {
        assertWrites("realtime_dau", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank1.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeDau" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank1.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank1.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeNewUserCashAddByHour -> realtime_new_user_cashadd_by_hour */
    @Test
    void realtimeRank2TaskManagerChannel() throws Exception {
        assertWrites("realtime_new_user_cashadd_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeNewUserCashAddByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /** UserCountryDetails -> realtime_tag */
    @Test
    void realtimeUserTagTaskManagerAggregate() throws Exception {
        assertWrites("realtime_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime_user_tag.task_manager.TaskManagerAggregate.main(new String[] { DAY, "1", TZ, "UserCountryDetails" }));
    }

    /** RealTimeCountryDau -> realtime_dau_tag */
    @Test
    void realtimeUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_dau_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeCountryDau" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryDau -> realtime_dau_tag */
    @Test
    void realtimeUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_dau_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeCountryDau" }));
    }
}
