/*
 * Runs computev3 task managers and single job classes by calling their static main on the sample
 * data, and checks the rows they leave in BI tables. Each main gets the day, "1" and the timezone;
 * a task manager also gets a fourth argument naming the task. Most tests pass a table, a row
 * condition and the job to assertWrites. The rest first delete rows under one narrow key, run the
 * job (often twice), and compare count results with fixed numbers or with the counts after the
 * first run. The one test that changes the static SQLBase.ifornot_country puts the old value back
 * in a finally block, so later tests see it unchanged.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.count;
import static com.fennolor.bi.jobs.JobRows.delete;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * computev3 的任务管理器：每个跑它列表里的一个任务(按类名选)，在样例数据上，查它写进 BI 库的行。
 */
class ComputeV3TaskManagersTest {

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerAll() throws Exception {
        // The condition covers only rows filed under the day itself. The same task name goes to
        // all four cover managers (All, Channel, Platform, Server), so each manager must accept
        // RealTimeAddCashUser from its own list.
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerChannel() throws Exception {
        // The Channel manager, given the same fourth argument and the same condition as the All
        // manager above.
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerPlatform() throws Exception {
        // The Platform manager, with the same task name and condition.
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerServer() throws Exception {
        // The Server manager, with the same task name and condition.
        assertWrites("realtime_addcash_user", "day = ?",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeUserSevenLeft -> realtime_user_seven_left, under the cohort's creation day (six days before) */
    @Test
    void coverUserSevenLeftCohort() throws Exception {
        // The cohort's rows sit six days before the run day. This condition keeps rows with a
        // non-'0' serverid whose channelid and platformid are '0', which are the rows the Server
        // manager is checked against.
        assertWrites("realtime_user_seven_left", "day = date_sub(?, interval 6 day) and serverid != '0' and channelid = '0' and platformid = '0'",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeUserSevenLeft" }));
        // The same task through the Channel manager. The condition flips to a non-'0' channelid
        // with serverid and platformid '0', so each call is judged only on rows of its own key
        // shape.
        assertWrites("realtime_user_seven_left", "day = date_sub(?, interval 6 day) and channelid != '0' and serverid = '0' and platformid = '0'",
                () -> com.fennolor.bi.computev3.cover.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeUserSevenLeft" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerAll() throws Exception {
        // The window runs from 30 days before the day through the day, both ends included, so it
        // spans 31 days of rows rather than the single day used for cover.
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerChannel() throws Exception {
        // Same task and 31-day window as the All manager of cover_user_tag.
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerPlatform() throws Exception {
        // Same task and 31-day window, through the Platform manager.
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerServer() throws Exception {
        // Same task and 31-day window, through the Server manager.
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.cover_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerAll() throws Exception {
        // The rank1 managers run the same RealTimeAddCashUser task as cover, but are checked over
        // the 31-day window instead of the single day.
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank1.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeDau -> realtime_dau */
    @Test
    void realtimeRank1TaskManagerChannel() throws Exception {
        // The Channel manager of rank1 is given RealTimeDau, so the check moves to realtime_dau.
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
        // rank2 tasks write hourly tables; the condition still covers whole days, so any hour's
        // row in the window counts.
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeNewUserCashAddByHour -> realtime_new_user_cashadd_by_hour */
    @Test
    void realtimeRank2TaskManagerChannel() throws Exception {
        // The Channel manager of rank2 runs RealTimeNewUserCashAddByHour instead of the hourly
        // add-cash task used by the other three.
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
        // The Aggregate manager exists only under realtime_user_tag here; its task name is
        // UserCountryDetails.
        assertWrites("realtime_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.realtime_user_tag.task_manager.TaskManagerAggregate.main(new String[] { DAY, "1", TZ, "UserCountryDetails" }));
    }

    /** RealTimeCountryDau -> realtime_dau_tag */
    @Test
    void realtimeUserTagTaskManagerAll() throws Exception {
        // RealTimeCountryDau goes through the All and Server managers, and
        // RealTimeCountryAddCashUser through Channel and Platform.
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

    /** RealTimeUserThirdLeft, UserRealTimeUserThirdLeft: ctu3's tag holding an underscore and ctu4's empty tag are stored whole */
    @Test
    void coverUserThirdLeftTagSplit() throws Exception {
        // Only three arguments: these job classes are called directly, with no task-name argument.
        String[] args = { DAY, "1", TZ };
        // The shared prefix ends in "and " so each table can append its own key column. It selects
        // rows two days before the day whose tag is exactly 'ct_a' or empty.
        String rows = "day = date_sub(?, interval 2 day) and tagvalue in ('ct_a', '') and ";
        // The delete runs first so the following count reflects only this run.
        delete("realtime_user_third_left", rows + "serverid = '9702'", DAY);
        com.fennolor.bi.computev3.cover.server.RealTimeUserThirdLeft.main(args);
        // Two rows means both the underscore tag and the empty tag reached the table unsplit, one
        // row each. A split of 'ct_a' at the underscore would leave no 'ct_a' row and the count
        // would fall below 2.
        assertEquals(2, count("realtime_user_third_left", rows + "serverid = '9702'", DAY));
        // The tag table is checked under channel 9703, where the plain table above was checked
        // under server 9702.
        delete("realtime_user_third_left_tag", rows + "channelid = '9703'", DAY);
        com.fennolor.bi.computev3.cover_user_tag.channel.UserRealTimeUserThirdLeft.main(args);
        assertEquals(2, count("realtime_user_third_left_tag", rows + "channelid = '9703'", DAY));
    }

    /** realtime_user_tag channel RealTimeCountryNewUser*ByHour: a rerun adds no row (ctu5 is active on channel '0') */
    @Test
    void realtimeUserTagNewUserByHourRerun() throws Exception {
        String[] args = { DAY, "1", TZ };
        // Only serverid '0' rows are deleted, while the counts below take every serverid for the
        // tag.
        delete("realtime_new_user_addcash_user_tag_by_hour", "day = ? and serverid = '0' and tagvalue = 'cttag'", DAY);
        delete("realtime_new_user_cashadd_tag_by_hour", "day = ? and serverid = '0' and tagvalue = 'cttag'", DAY);
        com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserAddCashUserByHour.main(args);
        com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserCashAddByHour.main(args);
        // Counts after the first run become the baseline; whatever their value, the second run
        // must match them.
        long users = count("realtime_new_user_addcash_user_tag_by_hour", "day = ? and tagvalue = 'cttag'", DAY);
        long cash = count("realtime_new_user_cashadd_tag_by_hour", "day = ? and tagvalue = 'cttag'", DAY);
        com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserAddCashUserByHour.main(args);
        com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserCashAddByHour.main(args);
        // Equal counts mean the rerun replaced its rows instead of adding to them.
        assertEquals(users, count("realtime_new_user_addcash_user_tag_by_hour", "day = ? and tagvalue = 'cttag'", DAY));
        assertEquals(cash, count("realtime_new_user_cashadd_tag_by_hour", "day = ? and tagvalue = 'cttag'", DAY));
    }

    /** RealTimeNewDeviceAddCashDeviceByHour: of channel 101's 20 paying devices only d0001 is new (created on the day) */
    @Test
    void realtimeRank2TaskManagerChannelNewPayingDevices() throws Exception {
        // One key: channel 101, platform 1, server 0, the sample day and timezone.
        String rows = "day = ? and timezone = " + TZ + " and serverid = 0 and channelid = 101 and platformid = 1";
        delete("realtime_new_device_addcash_device_by_hour", rows, DAY);
        com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeNewDeviceAddCashDeviceByHour" });
        // Exactly one row under that key may have new_device_addcash_device = 1, even though 20
        // devices of the channel pay.
        assertEquals(1, count("realtime_new_device_addcash_device_by_hour", rows + " and new_device_addcash_device = 1", DAY));
    }

    /** RealTimeNewUserAddCashUserByHour: u0001, created on the day (channel 101, platform 1), pays that day and is new */
    @Test
    void realtimeRank2TaskManagerChannelNewUserCreatedThatDay() throws Exception {
        String rows = "day = ? and timezone = " + TZ + " and serverid = 0 and channelid = 101 and platformid = 1";
        // The delete clears this key so the count reflects only this run.
        delete("realtime_new_user_addcash_user_by_hour", rows, DAY);
        com.fennolor.bi.computev3.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" });
        // Exactly one row with new_user_addcash_user = 1 is expected for u0001.
        assertEquals(1, count("realtime_new_user_addcash_user_by_hour", rows + " and new_user_addcash_user = 1", DAY));
    }

    /** RealTimeLTV run twice: the new payer r13u1 of channel '0' (013_realtime.sql) gets no row the delete spares */
    @Test
    void realtimeRank1TaskManagerChannelLtvRerun() throws Exception {
        String rows = "day = ? and timezone = " + TZ + " and serverid = 0 and channelid = 0";
        // The delete clears every row for channel 0, server 0 on the day, so the count below sees
        // only what the two runs write.
        delete("realtime_ltv", rows, DAY);
        // Two runs in a row: the second must not leave a row at this key where the first left
        // none.
        for (int i = 0; i < 2; i++) {
            com.fennolor.bi.computev3.realtime.task_manager.rank1.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeLTV" });
        }
        // Zero rows is expected: the job writes nothing under channel 0, server 0, although r13u1
        // pays there.
        assertEquals(0, count("realtime_ltv", rows, DAY));
    }

    /**
     * RealTimeMacSecondLeft run twice: the cohort devices r13d2 (channel '0') and r13d3 (platform 0) give no row in the
     * platform- or channel-level keys (0, 13) and (1313, 0), which the delete spares
     */
    @Test
    void realtimeChannelMacSecondLeftRerun() throws Exception {
        // Two key pairs are watched together: channel '0' with platform '13', and channel '1313'
        // with platform '0'. Both sit under server '0' on the day before the run day.
        String rows = "day = date_sub(?, interval 1 day) and timezone = " + TZ + " and serverid = '0'"
                + " and (channelid = '0' and platformid = '13' or channelid = '1313' and platformid = '0')";
        delete("realtime_mac_second_left", rows, DAY);
        for (int i = 0; i < 2; i++) {
            com.fennolor.bi.computev3.realtime.channel.RealTimeMacSecondLeft.main(new String[] { DAY, "1", TZ });
        }
        // Zero after two runs means neither the cohort device nor the rerun leaves a row under
        // either pair.
        assertEquals(0, count("realtime_mac_second_left", rows, DAY));
    }

    /**
     * cover and realtime channel RealTimeUserDaysLeft, without and with ifornot_country: d14u1 and d14u2 (014_d_days_left.sql),
     * created on 2026-11-28 in channel 1404 on platforms 141 and 142 and both active, give one new and one retained user per platform
     */
    @Test
    void channelUserDaysLeftPerPlatform() throws Exception {
        // The call order below is fixed: for each mode, cover runs first, then realtime, each
        // followed by a count.
        String[] args = { DAY, "1", TZ };
        // Each matching row must carry one created user and one logged-in user. A count of 2 is
        // then one such row for platform 141 and one for platform 142.
        String rows = "day = ? and timezone = " + TZ + " and channelid = '1404' and platformid in ('141', '142')"
                + " and createday like '2026-11-28%' and usercreatenum = 1 and loginusernum = 1";
        // The static setting is saved so the finally block can restore it.
        String country = com.fennolor.bi.base.SQLBase.ifornot_country;
        try {
            // ifornot_country is set to "false", then to "true", and both jobs run under each
            // setting.
            for (String mode : new String[] { "false", "true" }) {
                com.fennolor.bi.base.SQLBase.ifornot_country = mode;
                com.fennolor.bi.computev3.cover.channel.RealTimeUserDaysLeft.main(args);
                // The count is 2 after the cover run.
                assertEquals(2, count("realtime_user_days_left", rows, DAY), "cover, ifornot_country " + mode);
                com.fennolor.bi.computev3.realtime.channel.RealTimeUserDaysLeft.main(args);
                // It is still 2 after the realtime run, so the realtime job writes to the same
                // keys and does not add rows.
                assertEquals(2, count("realtime_user_days_left", rows, DAY), "realtime, ifornot_country " + mode);
            }
        } finally {
            com.fennolor.bi.base.SQLBase.ifornot_country = country;
        }
    }

    /**
     * cover channel RealTimeUserDaysLeft run twice: u0011, u0021 (channel 101, platform 1) and u0012, u0022 (channel 102,
     * platform 2) have channel-level rows (platform 0) too, which give no row that the delete spares: one row per cohort day
     */
    @Test
    void coverChannelUserDaysLeftRerun() throws Exception {
        String rows = "day = ? and timezone = " + TZ + " and serverid = '0' and channelid in ('101', '102')"
                + " and createday in ('2026-11-29', '2026-11-30')";
        // The delete clears both channels and both create days first, so the counts below see only
        // the two runs.
        delete("realtime_user_days_left", rows, DAY);
        for (int i = 0; i < 2; i++) {
            com.fennolor.bi.computev3.cover.channel.RealTimeUserDaysLeft.main(new String[] { DAY, "1", TZ });
        }
        // Four rows with a platform other than '0': two channels, each with one platform, times
        // two create days gives 2 × 2 = 4.
        assertEquals(4, count("realtime_user_days_left", rows + " and platformid != '0'", DAY));
        // The same 4 with no platform filter means no platform-'0' row remains in this range after
        // the two runs.
        assertEquals(4, count("realtime_user_days_left", rows, DAY));
    }
}
