/*
 * Each test runs one compute_timezone task-manager entry point with day, "1", timezone and a task
 * class name as a fourth argument, so only that task of the manager's list runs. It then checks
 * the task's target table through the JobRows helpers. The plain tests ask assertWrites for rows
 * in a window ending on the day. The others pin one case from the sample data: reruns that must
 * not add rows, actors of channel '0' kept out of channel rows, untagged users, zero-cash events,
 * a shared device and first-hour counting. Many of them delete their slice first, so an exact
 * count is of one run only. All tests share one database and DAY and TZ from JobRows.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.count;
import static com.fennolor.bi.jobs.JobRows.delete;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * compute_timezone 的任务管理器：每个跑它列表里的一个任务(按类名选)，在样例数据上，查它写进 BI 库的行。
 */
class ComputeTimezoneTaskManagersTest {

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerAll() throws Exception {
        // The fourth argument names the task by simple class name. The clause reaches 30 days back
        // from the day bound to each ?.
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void coverTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /**
     * RealTimeNewRole (channel), run twice -> realtime_rolecreate_num: the role b14r1 created with channel '0' belongs to
     * the all-channel row, so the channel job neither writes nor duplicates a channel-0 row
     */
    @Test
    void coverTaskManagerChannelNewRoleRerun() throws Exception {
        // The all-level rows of the day, with every dimension '0', are counted before the runs to
        // give the baseline.
        String allRows = "day = ? and timezone = " + TZ + " and serverid = '0' and channelid = '0' and platformid = '0'";
        long rows = count("realtime_rolecreate_num", allRows, DAY);
        String[] args = { DAY, "1", TZ, "RealTimeNewRole" };
        // Two runs in a row: the second checks that a rerun neither adds nor duplicates rows.
        com.fennolor.bi.compute_timezone.cover.task_manager.TaskManagerChannel.main(args);
        com.fennolor.bi.compute_timezone.cover.task_manager.TaskManagerChannel.main(args);
        // An unchanged count means the channel job left the all-level rows alone, even though role
        // b14r1 carries channel '0'.
        assertEquals(rows, count("realtime_rolecreate_num", allRows, DAY));
        // The job must still write rows for real channels, so an empty run cannot pass the
        // equality above.
        assertTrue(count("realtime_rolecreate_num", "day = ? and timezone = " + TZ + " and channelid != '0'", DAY) > 0);
    }

    /** RealTimeUserSecondLeftByHour -> realtime_user_second_left_by_hour */
    @Test
    void coverTaskManagerPlatform() throws Exception {
        // The same task, RealTimeUserSecondLeftByHour, is checked again below through the rank3
        // TaskManagerAll.
        assertWrites("realtime_user_second_left_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeftByHour" }));
    }

    /** RealTimeUserThirdLeft -> realtime_user_third_left */
    @Test
    void coverTaskManagerServer() throws Exception {
        assertWrites("realtime_user_third_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeUserThirdLeft" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** UserRealTimeAddCashUser -> realtime_addcash_user_tag */
    @Test
    void coverUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.cover_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "UserRealTimeAddCashUser" }));
    }

    /** h3u1 (server 930, 012_untagged.sql) pays, is active and is created with no tag -> one UnknownUser row per task */
    @Test
    void coverUserTagTaskManagerServerUntaggedUser() throws Exception {
        // Uses a literal timezone 8 rather than TZ. The slice is server 930's UnknownUser rows of
        // the day.
        String where = "day = ? and timezone = 8 and serverid = '930' and tagvalue = 'UnknownUser'";
        // Each pair holds a task class name and its target table; the loop runs the tasks in this
        // order on one manager.
        String[][] tasks = { { "UserRealTimeAddCashUser", "realtime_addcash_user_tag" }, { "UserRealTimeCashAdd", "realtime_cashadd_tag" },
                { "UserRealTimeDau", "realtime_dau_tag" }, { "UserRealTimeNewUser", "realtime_new_user_tag" } };
        for (String[] task : tasks) {
            // Clearing the slice first makes the count below this run's rows only, so 1 means
            // exactly one UnknownUser row per task.
            delete(task[1], where, DAY);
            com.fennolor.bi.compute_timezone.cover_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, task[0] });
            // The message names the task and its table, so a failure shows which pair broke.
            assertEquals(1, count(task[1], where, DAY), task[0] + " -> " + task[1]);
        }
    }

    /** UserNewUserLTV -> new_user_ltv_tag */
    @Test
    void offlineUserTagBigTaskManagerAll() throws Exception {
        // The offline_user_tag big task managers key their rows by startday rather than day.
        assertWrites("new_user_ltv_tag", "startday >= date_sub(?, interval 30 day) and startday <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.BigTaskManagerAll.main(new String[] { DAY, "1", TZ, "UserNewUserLTV" }));
    }

    /** UserAddCashUser -> addcash_user_tag */
    @Test
    void offlineUserTagBigTaskManagerPlatform() throws Exception {
        assertWrites("addcash_user_tag", "startday >= date_sub(?, interval 30 day) and startday <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.BigTaskManagerPlatform.main(new String[] { DAY, "1", TZ, "UserAddCashUser" }));
    }

    /** UserDau -> dau_tag */
    @Test
    void offlineUserTagBigTaskManagerServer() throws Exception {
        assertWrites("dau_tag", "startday >= date_sub(?, interval 30 day) and startday <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.BigTaskManagerServer.main(new String[] { DAY, "1", TZ, "UserDau" }));
    }

    /** UserRealTimeDbTagInfo -> realtime_tag */
    @Test
    void offlineUserTagTaskManagerAggregate() throws Exception {
        // This aggregate task writes to the same realtime_tag table as UserCountryDetails, checked
        // further down with day = ? only.
        assertWrites("realtime_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.TaskManagerAggregate.main(new String[] { DAY, "1", TZ, "UserRealTimeDbTagInfo" }));
    }

    /** UserNewUser -> new_user_tag */
    @Test
    void offlineUserTagTaskManagerAll() throws Exception {
        assertWrites("new_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "UserNewUser" }));
    }

    /** UserSecondLeft -> user_second_left_tag */
    @Test
    void offlineUserTagTaskManagerPlatform() throws Exception {
        assertWrites("user_second_left_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "UserSecondLeft" }));
    }

    /** UserNewUser -> new_user_tag */
    @Test
    void offlineUserTagTaskManagerServer() throws Exception {
        assertWrites("new_user_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "UserNewUser" }));
    }

    /**
     * RealTimeAdvIpWarning, RealTimeAdvUserWarning, run twice -> td_adv_warning_mac: warntype 1 for each event on the IP
     * over its threshold, warntype 2 for the device over its user threshold; each run's delete clears its own type
     */
    @Test
    void realtimeAdvertiseWarnings() throws Exception {
        // These two warning jobs take only day and "1", with no timezone.
        String[] args = { DAY, "1" };
        // Two passes: if each job's delete did not clear its own warntype before writing, the
        // second pass would raise the counts checked inside the loop.
        for (int run = 0; run < 2; run++) {
            com.fennolor.bi.compute_timezone.realtime.advertise.RealTimeAdvIpWarning.main(args);
            com.fennolor.bi.compute_timezone.realtime.advertise.RealTimeAdvUserWarning.main(args);
            // Two warntype 1 rows, one for each device event on the IP over its threshold, with
            // the IP held in kindtype.
            assertEquals(2, count("td_adv_warning_mac",
                    "logday = ? and warntype = 1 and mac in ('d0951', 'd0952') and kindtype = '198.51.100.7'", DAY));
            assertEquals(1, count("td_adv_warning_mac", "logday = ? and warntype = 2 and mac = 'd0951' and kindtype = '2'", DAY));
            // Three rows on the day in all: the two of warntype 1 plus the one of warntype 2, so
            // neither job writes anything else.
            assertEquals(3, count("td_adv_warning_mac", "logday = ?", DAY));
        }
    }

    /** RealTimeAdvIpWarning -> td_adv_warning_mac: the IP of one device (h6d1) with two events is not over the 1-device limit */
    @Test
    void realtimeAdvIpWarningCountsDevices() throws Exception {
        com.fennolor.bi.compute_timezone.realtime.advertise.RealTimeAdvIpWarning.main(new String[] { DAY, "1" });
        // One device with two events stays within a limit of one device, so no warntype 1 row may
        // appear for this IP.
        assertEquals(0, count("td_adv_warning_mac", "logday = ? and warntype = 1 and kindtype = '198.51.100.66'", DAY));
    }

    /** RealTimeNewDevice -> realtime_new_device */
    @Test
    void realtimeRank1TaskManagerAll() throws Exception {
        assertWrites("realtime_new_device", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeNewDevice" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /**
     * RealTimeAddCashUser (channel), run twice -> realtime_addcash_user: the payer r13u1 of channel '0' belongs to the
     * all-channel row, so the channel job neither writes nor duplicates a channel-0 row
     */
    @Test
    void realtimeRank1TaskManagerChannelAddCashUserRerun() throws Exception {
        // Same check as the cover channel rerun above, for the rank1 channel manager and payer
        // r13u1 of channel '0'.
        String allRows = "day = ? and timezone = " + TZ + " and serverid = '0' and channelid = '0' and platformid = '0'";
        long rows = count("realtime_addcash_user", allRows, DAY);
        String[] args = { DAY, "1", TZ, "RealTimeAddCashUser" };
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerChannel.main(args);
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerChannel.main(args);
        // An unchanged all-level count after two runs shows the channel job neither wrote nor
        // duplicated a channel-0 row.
        assertEquals(rows, count("realtime_addcash_user", allRows, DAY));
        assertTrue(count("realtime_addcash_user", "day = ? and timezone = " + TZ + " and channelid != '0'", DAY) > 0);
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeAddCashUser -> realtime_addcash_user */
    @Test
    void realtimeRank1TaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" }));
    }

    /** RealTimeOnlineNumByQuantum, run twice -> realtime_onlinenum_by_quantum: its insert ignore keeps one row per key */
    @Test
    void realtimeRank1TaskManagerServerRerun() throws Exception {
        // Server-level rows only: a real serverid with channel and platform '0'.
        String serverRows = "day = ? and timezone = " + TZ + " and serverid != '0' and channelid = '0' and platformid = '0'";
        String[] args = { DAY, "1", TZ, "RealTimeOnlineNumByQuantum" };
        // Clearing first makes rows below the first run's count alone.
        delete("realtime_onlinenum_by_quantum", serverRows, DAY);
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerServer.main(args);
        long rows = count("realtime_onlinenum_by_quantum", serverRows, DAY);
        // A zero count would let the rerun check pass on an empty table, so it must be above zero
        // first.
        assertTrue(rows > 0, "realtime_onlinenum_by_quantum has no server rows after the job ran");
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerServer.main(args);
        // After the second run the count is the same, since insert ignore skips keys that already
        // exist.
        assertEquals(rows, count("realtime_onlinenum_by_quantum", serverRows, DAY));
    }

    /**
     * RealTimeAddCashUser (all) -> realtime_addcash_user, RealTimeCountryAddCashUser (server) -> realtime_addcash_user_tag:
     * b14u1 (zero cash only) is no payer; b14u2 pays once, at 05:10, between a negative and a zero-cash event, so it is
     * counted once, in the 05:10 slot
     */
    @Test
    void realtimeZeroCashUsersPayNothing() throws Exception {
        // The slot of the paying event, formatted as hour and minute from its epoch second in the
        // database session's time zone, so it matches the job's time column.
        String paySlot = "time = date_format(from_unixtime(1796073000), '%H:%i')";
        String allRows = "day = ? and timezone = " + TZ + " and serverid = '0' and channelid = '0' and platformid = '0'";
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUser" });
        // No all-level row may sit in these two other slots, so a negative or zero-cash event
        // never makes a payer.
        assertEquals(0, count("realtime_addcash_user", allRows + " and time in (date_format(from_unixtime(1796072400), '%H:%i'), "
                + "date_format(from_unixtime(1796072700), '%H:%i'))", DAY));
        // Exactly one all-level row in the pay slot, with addcash_user 1: b14u2 is counted once.
        assertEquals(1, count("realtime_addcash_user", allRows + " and " + paySlot + " and addcash_user = 1", DAY));
        String serverRows = "day = ? and timezone = " + TZ + " and serverid = '1414'";
        // Clears server 1414's tag rows, so the two counts below come from this run only.
        delete("realtime_addcash_user_tag", serverRows, DAY);
        com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" });
        // A single row for the server, and that row is tag b14tag's in the pay slot with one
        // payer.
        assertEquals(1, count("realtime_addcash_user_tag", serverRows, DAY));
        assertEquals(1, count("realtime_addcash_user_tag", serverRows + " and tagvalue = 'b14tag' and addcash_user = 1 and " + paySlot, DAY));
    }

    /** RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerAll() throws Exception {
        assertWrites("realtime_new_user_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /**
     * RealTimeNewUserAddCashUserByHour -> realtime_new_user_addcash_user_by_hour: of channel 9290's two payers in one
     * hour only h2n1 is new (h2u1 was created the day before)
     */
    @Test
    void realtimeRank2TaskManagerChannelNewPayers() throws Exception {
        // Channel 9290's rows of the day are cleared, so the counts below hold this run only.
        String rows = "day = ? and timezone = " + TZ + " and channelid = '9290'";
        delete("realtime_new_user_addcash_user_by_hour", rows, DAY);
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeNewUserAddCashUserByHour" });
        assertEquals(1, count("realtime_new_user_addcash_user_by_hour", rows, DAY));
        // The one hour row counts a single new payer; h2u1's payment in the same hour is left out
        // because h2u1 is not new.
        assertEquals(1, count("realtime_new_user_addcash_user_by_hour", rows + " and new_user_addcash_user = 1", DAY));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerPlatform() throws Exception {
        // The platform and server rank2 managers are checked on the day alone, not a 30-day
        // window.
        assertWrites("realtime_addcash_user_by_hour", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeAddCashUserByHour -> realtime_addcash_user_by_hour */
    @Test
    void realtimeRank2TaskManagerServer() throws Exception {
        assertWrites("realtime_addcash_user_by_hour", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeAddCashUserByHour" }));
    }

    /** RealTimeUserSecondLeftByHour -> realtime_user_second_left_by_hour */
    @Test
    void realtimeRank3TaskManagerAll() throws Exception {
        assertWrites("realtime_user_second_left_by_hour", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank3.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeftByHour" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerChannel() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank3.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerPlatform() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank3.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** RealTimeUserSecondLeft -> realtime_user_second_left */
    @Test
    void realtimeRank3TaskManagerServer() throws Exception {
        assertWrites("realtime_user_second_left", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.realtime.task_manager.rank3.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeUserSecondLeft" }));
    }

    /** UserCountryDetails -> realtime_tag */
    @Test
    void realtimeUserTagTaskManagerAggregate() throws Exception {
        // The realtime_user_tag aggregate task writes realtime_tag for the day only.
        assertWrites("realtime_tag", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerAggregate.main(new String[] { DAY, "1", TZ, "UserCountryDetails" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerAll() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerAll.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerChannel() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /**
     * RealTimeCountryNewUserByHour -> realtime_new_user_tag_by_hour: the new user h2n1 (tag h2tag), active at 11:30 and
     * first at 09:10, counts once, in the hour of the first
     */
    @Test
    void realtimeUserTagTaskManagerChannelNewUserFirstHour() throws Exception {
        // The slice is tag h2tag in channel 9290, cleared before the run.
        String rows = "day = ? and timezone = " + TZ + " and channelid = '9290' and tagvalue = 'h2tag'";
        delete("realtime_new_user_tag_by_hour", rows, DAY);
        com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeCountryNewUserByHour" });
        assertEquals(1, count("realtime_new_user_tag_by_hour", rows, DAY));
        // One row, with new_user 1 in the hour of the first event's epoch second, so the later
        // activity at 11:30 adds no second row.
        assertEquals(1, count("realtime_new_user_tag_by_hour", rows + " and new_user = 1 and hour = hour(from_unixtime(1796087400))", DAY));
    }

    /** RealTimeCountryAddCashUser -> realtime_addcash_user_tag */
    @Test
    void realtimeUserTagTaskManagerPlatform() throws Exception {
        assertWrites("realtime_addcash_user_tag", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerPlatform.main(new String[] { DAY, "1", TZ, "RealTimeCountryAddCashUser" }));
    }

    /** RealTimeCountryNewUserAddCashUserByHour -> realtime_new_user_addcash_user_tag_by_hour */
    @Test
    void realtimeUserTagTaskManagerServer() throws Exception {
        assertWrites("realtime_new_user_addcash_user_tag_by_hour", "day = ?",
                () -> com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager.TaskManagerServer.main(new String[] { DAY, "1", TZ, "RealTimeCountryNewUserAddCashUserByHour" }));
    }

    /** RealTimeNewDevice (channel) -> realtime_new_device: h8d1, used by h8u1 (8801) and then h8u2 (8802), is one new device of 8801 */
    @Test
    void realtimeRank1TaskManagerChannelSharedDevice() throws Exception {
        // The channel job runs without a delete first, so the counts below also cover rows left by
        // earlier runs.
        com.fennolor.bi.compute_timezone.realtime.task_manager.rank1.TaskManagerChannel.main(new String[] { DAY, "1", TZ, "RealTimeNewDevice" });
        String rows = "day = ? and timezone = " + TZ + " and serverid = '0' and platformid = '0'";
        // The device counts once, as new for 8801, the channel of its first user.
        assertEquals(1, count("realtime_new_device", rows + " and channelid = '8801' and new_device = 1", DAY));
        // No row for 8802, so the second user on the same device adds no new device.
        assertEquals(0, count("realtime_new_device", rows + " and channelid = '8802'", DAY));
    }
}
