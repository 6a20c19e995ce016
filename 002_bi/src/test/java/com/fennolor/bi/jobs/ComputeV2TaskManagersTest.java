package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * computev2 的任务管理器：每个跑它列表里的一个任务(按类名选)，在样例数据上，查它写进 BI 库的行。
 */
class ComputeV2TaskManagersTest {

    /** RealTimeDau -> realtime_dau */
    @Test
    void realtimeRank1ConcurrenceTaskManager1() throws Exception {
        assertWrites("realtime_dau", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank1.concurrence.TaskManager1.main(new String[] { DAY, "1", TZ, "RealTimeDau" }));
    }

    /** RealTimeNewUser -> realtime_new_user */
    @Test
    void realtimeRank1ConcurrenceTaskManager2() throws Exception {
        assertWrites("realtime_new_user", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank1.concurrence.TaskManager2.main(new String[] { DAY, "1", TZ, "RealTimeNewUser" }));
    }

    /** RealTimeOnlineNumByQuantum -> realtime_onlinenum_by_quantum */
    @Test
    void realtimeRank1ConcurrenceTaskManager3() throws Exception {
        assertWrites("realtime_onlinenum_by_quantum", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank1.concurrence.TaskManager3.main(new String[] { DAY, "1", TZ, "RealTimeOnlineNumByQuantum" }));
    }

    /** RealTimeNewDevice -> realtime_new_device */
    @Test
    void realtimeRank1ConcurrenceTaskManager4() throws Exception {
        assertWrites("realtime_new_device", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank1.concurrence.TaskManager4.main(new String[] { DAY, "1", TZ, "RealTimeNewDevice" }));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerAll() throws Exception {
        assertWrites("realtime_new_user_addcash_user_by_hour", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank2.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerChannel() throws Exception {
        assertWrites("realtime_new_user_addcash_user_by_hour", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerPlatform() throws Exception {
        assertWrites("realtime_new_user_addcash_user_by_hour", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank2.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerServer() throws Exception {
        assertWrites("realtime_new_user_addcash_user_by_hour", "day = ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank2.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerAll() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank3.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerChannel() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank3.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerPlatform() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank3.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerServer() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.realtime.task_manager.rank3.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** UserCountryDetails -> realtime_tag */
    @Test
    void realtimeUserTagTaskManagerAggregate() throws Exception {
        assertWrites("realtime_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.realtime_user_tag.task_manager.TaskManagerAggregate.main(new String[] { DAY, "1", TZ, "UserCountryDetails" }));
    }

    /** RealTimeCountryNewUser -> realtime_new_user_tag */
    @Test
    void realtimeUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_new_user_tag", "day = ?",
                () -> com.fennolor.bi.computev2.realtime_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeCountryNewUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.computev2.realtime_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.computev2.realtime_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.computev2.realtime_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }
}
