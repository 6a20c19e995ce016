/*
 * Runs computev2 realtime, realtime_user_tag and cover jobs on the sample day. Most go through a
 * task manager whose fourth argument names the one task class to run; a few run directly through
 * their own main. Nearly every test uses JobRows.assertWrites, which deletes the rows its where
 * clause matches (each ? bound to DAY), runs the job and requires at least one such row
 * afterwards. Because each test clears its own slice first, a row left by another test on the same
 * table cannot make it pass. Three tests change public static flags on SQLBase and restore them in
 * a finally block.
 */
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
        // There is one ?, so days() binds DAY once. The sample day's realtime_dau rows are
        // deleted, the manager runs RealTimeDau, and at least one such row must come back.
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
        // The four rank2 tests share this table and clause. Each deletes and rewrites the same
        // day's rows, so their outcome does not depend on test order.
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
        // Both ? marks are bound to DAY, giving a 31-day window: day runs from DAY minus 30
        // through DAY, inclusive, in MariaDB date_sub syntax.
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

    /** realtime.channel.RealTimeUserSecondLeftByHour run by its main -> realtime_user_second_left_by_hour, under the
     *  cohort's creation day (the day before) */
    @Test
    void realtimeChannelUserSecondLeftByHourMain() throws Exception {
        // No task name is passed; the class runs by itself. Rows are filed one day before DAY, and
        // channel 9290 narrows the delete and the count to that channel's rows.
        assertWrites("realtime_user_second_left_by_hour", "day = date_sub(?, interval 1 day) and channelid = '9290'",
                () -> com.fennolor.bi.computev2.realtime.channel.RealTimeUserSecondLeftByHour.main(new String[] { DAY, "1", TZ }));
    }

    /** UserCountryDetails -> realtime_tag */
    @Test
    void realtimeUserTagTaskManagerAggregate() throws Exception {
        // realtime_tag is cleared over the same 31-day window as realtime_user_second_left, so the
        // job must write inside it.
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

    /** cover.platform.RealTimeUserSevenLeft (in no task manager, run by its main) -> realtime_user_seven_left, under the
     *  cohort's creation day (six days before) */
    @Test
    void coverPlatformUserSevenLeftCohort() throws Exception {
        // The rows are six days before DAY and cover platform rows only: platformid is not '0'
        // while serverid and channelid are '0'. This keeps other cover levels' rows out of the
        // delete.
        assertWrites("realtime_user_seven_left", "day = date_sub(?, interval 6 day) and platformid != '0' and serverid = '0' and channelid = '0'",
                () -> com.fennolor.bi.computev2.cover.platform.RealTimeUserSevenLeft.main(new String[] { DAY, "1", TZ }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.computev2.realtime_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** cover RealTimeAddCashDevice (all, platform, server), not spark, with computeWithRealdeviceid -> realtime_addcash_device */
    @Test
    void coverAddCashDeviceRealdeviceid() throws Exception {
        // The SQLBase settings are static and read by every job in this JVM. Their values are kept
        // here and put back in finally; otherwise later tests would run with the overrides.
        boolean realdeviceid = com.fennolor.bi.base.SQLBase.computeWithRealdeviceid;
        String spark = com.fennolor.bi.base.SQLBase.ifornot_spark;
        // Both overrides are set before any of the three runs below and stay in force for all of
        // them.
        com.fennolor.bi.base.SQLBase.computeWithRealdeviceid = true;
        com.fennolor.bi.base.SQLBase.ifornot_spark = "0";
        try {
            String[] args = { DAY, "1", TZ };
            // The prefix ends in "and " so each call appends its own serverid/platformid pair. The
            // all job takes both as '0', the platform job takes platformid not '0', and the server
            // job takes serverid not '0'. This keeps each job's delete inside its own slice.
            String rows = "day = ? and timezone = " + TZ + " and channelid = '0' and ";
            assertWrites("realtime_addcash_device", rows + "serverid = '0' and platformid = '0'",
                    () -> com.fennolor.bi.computev2.cover.all.RealTimeAddCashDevice.main(args));
            assertWrites("realtime_addcash_device", rows + "serverid = '0' and platformid != '0'",
                    () -> com.fennolor.bi.computev2.cover.platform.RealTimeAddCashDevice.main(args));
            assertWrites("realtime_addcash_device", rows + "serverid != '0' and platformid = '0'",
                    () -> com.fennolor.bi.computev2.cover.server.RealTimeAddCashDevice.main(args));
        } finally {
            // The flags are restored even when an assertion fails, so a failing run does not leave
            // them changed.
            com.fennolor.bi.base.SQLBase.computeWithRealdeviceid = realdeviceid;
            com.fennolor.bi.base.SQLBase.ifornot_spark = spark;
        }
    }

    /** RealTimeCountryDeviceDaysLeft (all, platform) and RealTimeDeviceLTV with realtimeDataInsertOffline -> device_left, new_device_ltv */
    @Test
    void realtimeInsertOffline() throws Exception {
        boolean offline = com.fennolor.bi.base.SQLBase.realtimeDataInsertOffline;
        com.fennolor.bi.base.SQLBase.realtimeDataInsertOffline = true;
        try {
            String[] args = { DAY, "1", TZ };
            // The shared part leaves out the date column, because device_left is keyed by logdate
            // and new_device_ltv by endday. Each call prepends its own.
            String rows = "timezone = " + TZ + " and serverid = '0' and channelid = '0'";
            assertWrites("device_left", "logdate = ? and " + rows + " and platformid = '0'",
                    () -> com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryDeviceDaysLeft.main(args));
            // The all and platform variants of the same job are told apart by platformid '0'
            // versus not '0'.
            assertWrites("device_left", "logdate = ? and " + rows + " and platformid != '0'",
                    () -> com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryDeviceDaysLeft.main(args));
            // There is no platformid condition here, so the delete clears new_device_ltv rows of
            // every platform for that endday, with timezone TZ, server '0' and channel '0'.
            assertWrites("new_device_ltv", "endday = ? and " + rows,
                    () -> com.fennolor.bi.computev2.realtime.channel.RealTimeDeviceLTV.main(args));
        } finally {
            com.fennolor.bi.base.SQLBase.realtimeDataInsertOffline = offline;
        }
    }

    /** RealTimeNewDevice (channel, platform) by hour with realtimeDataInsertOffline -> new_device: the whole day, h8d2 (09:00) and h8d3 (22:30) */
    @Test
    void realtimeNewDeviceByHourOffline() throws Exception {
        // realtime_compute_byHour is a String flag, set to "true" below. Both old values are saved
        // for the finally block.
        String byHour = com.fennolor.bi.base.SQLBase.realtime_compute_byHour;
        boolean offline = com.fennolor.bi.base.SQLBase.realtimeDataInsertOffline;
        com.fennolor.bi.base.SQLBase.realtime_compute_byHour = "true";
        com.fennolor.bi.base.SQLBase.realtimeDataInsertOffline = true;
        try {
            String[] args = { DAY, "1", TZ };
            // No rows are deleted before these two runs. Each count below must therefore match
            // exactly one row, whatever the table held before.
            com.fennolor.bi.computev2.realtime.channel.RealTimeNewDevice.main(args);
            com.fennolor.bi.computev2.realtime.platform.RealTimeNewDevice.main(args);
            String rows = "day = ? and timezone = " + TZ + " and serverid = '0' and new_device = 2 and ";
            // count binds the single ? to DAY. The channel job must leave one row for channel 8801
            // under platform '0'; on the next line, the platform job must leave one for platform
            // 88 under channel '0'.
            org.junit.jupiter.api.Assertions.assertEquals(1, JobRows.count("new_device", rows + "channelid = '8801' and platformid = '0'", DAY));
            org.junit.jupiter.api.Assertions.assertEquals(1, JobRows.count("new_device", rows + "channelid = '0' and platformid = '88'", DAY));
        } finally {
            // Both flags are put back even when a run or an assertion throws.
            com.fennolor.bi.base.SQLBase.realtime_compute_byHour = byHour;
            com.fennolor.bi.base.SQLBase.realtimeDataInsertOffline = offline;
        }
    }
}
