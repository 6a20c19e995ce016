/*
 * Runs one task from each compute task manager by passing the task's class name as the third
 * argument to main, then checks through JobRows the rows it left. Most tests give assertWrites a
 * table, a where clause and the run. A few delete the matching rows first and count afterwards, so
 * that an exact number can be asserted. Tests that change SQLBase switches save them and restore
 * them in finally, because those fields are static and later tests read them too.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.count;
import static com.fennolor.bi.jobs.JobRows.delete;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * compute 的任务管理器：每个跑它列表里的一个任务(按类名选)，在样例数据上，查它写进 BI 库(或 Impala)的行。
 * 跑在 compute 家族自己的项目上(sqlbase-compute.properties，见 pom)。
 */
class ComputeTaskManagersTest {

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerAll() throws Exception {
        // The where clause spans the days from 30 days before the bound day up to that day. The
        // same task name goes to the All, Channel, Platform and Server managers below.
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerChannel() throws Exception {
        // The Channel and Platform variants check only the single day, not the 30-day window.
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

    /** h3u1 (server 930, 012_untagged.sql) pays with no tag -> one UnknownUser row per task */
    @Test
    void coverUserTagTaskManagerServerUntaggedUser() throws Exception {
        // The same clause serves both delete and count, so the assertion sees only rows this run
        // wrote for server 930.
        String where = "day = ? and serverid = '930' and tagvalue = 'UnknownUser'";
        // Each pair holds a task class name and the table that task writes.
        String[][] tasks = { { "UserRealTimeAddCashUser", "realtime_addcash_user_tag" }, { "UserRealTimeCashAdd", "realtime_cashadd_tag" } };
        for (String[] task : tasks) {
            // Clearing first makes an exact count of 1 meaningful, even when earlier runs left
            // rows behind.
            delete(task[1], where, DAY);
            // The third argument limits the run to this one task.
            com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", task[0] });
            assertEquals(1, count(task[1], where, DAY), task[0] + " -> " + task[1]);
        }
    }

    /** h3u1 (012_untagged.sql) created on platform 93 and channel 931 -> the platform task writes platformid 93 and keeps the channel task's row */
    @Test
    void coverUserTagTaskManagerPlatformNewUser() throws Exception {
        // The channel run goes first so that the platform run can be checked for keeping the
        // channel row.
        com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", "UserRealTimeNewUser" });
        com.fennolor.bi.compute.cover_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", "UserRealTimeNewUser" });
        // The platform row has channel and server set to '0' and platform set to 93.
        assertEquals(1, count("realtime_new_user_tag", "day = ? and channelid = '0' and platformid = '93' and serverid = '0'", DAY));
        // The channel row is still present after the platform run: channel 931, with platform and
        // server at '0'.
        assertEquals(1, count("realtime_new_user_tag", "day = ? and channelid = '931' and platformid = '0' and serverid = '0'", DAY));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerAll() throws Exception {
        // Each rank2 manager is given an hourly task. The All variant runs the new-user one, and
        // the other three share RealTimeAddCashUserByHour.
        assertWrites("realtime_new_user_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerAll.main(new String[] { DAY, "1", "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerChannel() throws Exception {
        // Channel, Platform and Server all run the same hourly task against the same table and
        // window.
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
        // Impala's dt partition is compared with the day spliced in as a string literal, not bound
        // as a placeholder.
        assertImpalaWrites("addeviceidaggregate", "dt = '" + DAY + "'",
                () -> com.fennolor.bi.compute.realtime.task_manager.rank2.TaskManagerAdvertise.main(new String[] { DAY, "1", "RealtimeAddeviceidAggregate" }));
    }

    /**
     * rank2 TaskManagerAdvertise's RealtimeAdvNewMac with the tracker switch on, in the branches whose SQL was malformed
     * (project_channel with and without ifornot_country, no project_channel without it) -> Impala
     * ad_adv_totalmaccreate_kudu: d0002 (channel 102) as dt, deviceid, createday, platform 2, tracker '1', server 2
     */
    @Test
    void realtimeAdvNewMacTrackerBranches() throws Exception {
        // tracker, project_channel and ifornot_country are static fields that the job reads, so
        // their current values are kept for the finally block.
        String tracker = com.fennolor.bi.base.SQLBase.tracker;
        String channel = com.fennolor.bi.base.SQLBase.project_channel;
        String country = com.fennolor.bi.base.SQLBase.ifornot_country;
        // Each row is one branch, giving project_channel and then ifornot_country; the third
        // branch has no project channel at all.
        String[][] switches = { { "101,102", "true" }, { "101,102", "false" }, { null, "false" } };
        try {
            com.fennolor.bi.base.SQLBase.tracker = "true";
            // The same device is checked after every branch and the count must stay at exactly 1,
            // so a later branch may not add a second row for it.
            for (String[] s : switches) {
                com.fennolor.bi.base.SQLBase.project_channel = s[0];
                com.fennolor.bi.base.SQLBase.ifornot_country = s[1];
                // Runs the advertise job directly with the switches set above, not through a task
                // manager.
                com.fennolor.bi.compute.realtime.advertise.RealtimeAdvNewMac.main(new String[] { DAY, "1" });
                // Opens its own Impala connection for the check, and these resources are closed at
                // the end of each branch.
                try (java.sql.Connection c = JobRows.connectImpala(); java.sql.Statement st = c.createStatement();
                     java.sql.ResultSet rs = st.executeQuery("select count(*) from ad_adv_totalmaccreate_kudu where dt = '" + DAY
                             + "' and deviceid = 'd0002' and createday = '" + DAY + "' and platform = '2' and tracker = '1' and serverid = '2'")) {
                    // count(*) always yields a single row, so one next() moves onto it.
                    rs.next();
                    org.junit.jupiter.api.Assertions.assertEquals(1, rs.getLong(1), "project_channel " + s[0] + ", ifornot_country " + s[1]);
                }
            }
        } finally {
            // These are restored even when an assertion fails, so later tests see the original
            // switches.
            com.fennolor.bi.base.SQLBase.tracker = tracker;
            com.fennolor.bi.base.SQLBase.project_channel = channel;
            com.fennolor.bi.base.SQLBase.ifornot_country = country;
        }
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerAll() throws Exception {
        // All four rank3 managers run RealTimeUserSecondLeft and check the same 30-day window.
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
        // The aggregate manager writes realtime_tag. The other realtime_user_tag managers run
        // RealTimeCountryAddCashUser into realtime_addcash_user_tag.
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

    /** RealTimeCountryCashAddByHour (platform) -> realtime_cashadd_tag_by_hour: per-platform rows (channel '0') */
    @Test
    void realtimeUserTagTaskManagerPlatformCashAddByHour() throws Exception {
        // The clause requires platformid != '0' and channel and server at '0', which keeps only
        // per-platform rows, so rows from other breakdowns do not satisfy the check.
        assertWrites("realtime_cashadd_tag_by_hour", "day = ? and serverid = '0' and channelid = '0' and platformid != '0'",
                () -> com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", "RealTimeCountryCashAddByHour" }));
    }

    /** RealTimeCountryUserThirdLeft (channel) -> realtime_user_third_left_tag: h8u1 of the non-numeric channel h8ch logged in */
    @Test
    void realtimeUserTagTaskManagerChannelThirdLeft() throws Exception {
        // Runs the job directly, then counts the rows itself instead of going through
        // assertWrites.
        com.fennolor.bi.compute.realtime_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", "RealTimeCountryUserThirdLeft" });
        // count gets no day argument here, so the date is written into the clause. usercreatenum
        // and loginusernum of 1 match the one user h8u1 of channel h8ch.
        org.junit.jupiter.api.Assertions.assertEquals(1, JobRows.count("realtime_user_third_left_tag",
                "day = '2026-11-29' and serverid = '0' and platformid = '0' and channelid = 'h8ch' and usercreatenum = 1 and loginusernum = 1"));
    }
}
