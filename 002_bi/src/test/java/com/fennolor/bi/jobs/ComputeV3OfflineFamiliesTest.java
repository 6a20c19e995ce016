package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.count;
import static com.fennolor.bi.jobs.JobRows.delete;
import static com.fennolor.bi.jobs.JobRows.impalaRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * computev3 的离线作业：每个家族一个作业类，经它的 main 在样例数据上跑，查它写出的行。
 */
class ComputeV3OfflineFamiliesTest {

    /** advertise: AdvActiveTran -> ad_adv_active_tracker */
    @Test
    void advertise() throws Exception {
        // Unlike the computev2 job, this one is checked over a thirty-day logdate range, not one
        // logdate and timezone.
        assertWrites("ad_adv_active_tracker", "logdate >= date_sub(?, interval 30 day) and logdate <= ?",
                () -> com.fennolor.bi.computev3.offline.advertise.AdvActiveTran.main(new String[] { DAY, "1", TZ }));
    }

    /** advertise.ammp: ActiveDeviceAgain -> ammp_active_device_again (devices active on the day and the day before) */
    @Test
    void ammpActiveDeviceAgain() throws Exception {
        assertWrites("ammp_active_device_again", "day = ?",
                () -> com.fennolor.bi.computev3.offline.advertise.ammp.ActiveDeviceAgain.main(new String[] { DAY, "1", TZ }));
    }

    /** aggregate: RemoveUser -> remove_userid */
    @Test
    void aggregate() throws Exception {
        assertWrites("remove_userid", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.aggregate.RemoveUser.main(new String[] { DAY, "1", TZ }));
    }

    /** all: ActiveRoleNumByVipAndLevel -> active_role_vip_level_num */
    @Test
    void all() throws Exception {
        assertWrites("active_role_vip_level_num", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.all.ActiveRoleNumByVipAndLevel.main(new String[] { DAY, "1", TZ }));
    }

    /** bigr: BigRPaySituation -> bigr_pay_situation */
    @Test
    void bigr() throws Exception {
        assertWrites("bigr_pay_situation", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.bigr.BigRPaySituation.main(new String[] { DAY, "1", TZ }));
    }

    /** channel: BackUserDays -> back_user_7day */
    @Test
    void channel() throws Exception {
        assertWrites("back_user_7day", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.channel.BackUserDays.main(new String[] { DAY, "1", TZ }));
    }

    /** platform: ActiveRoleNumByVipAndLevel -> active_role_vip_level_num */
    @Test
    void platform() throws Exception {
        assertWrites("active_role_vip_level_num", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.platform.ActiveRoleNumByVipAndLevel.main(new String[] { DAY, "1", TZ }));
    }

    /** sdkos: AccountStatistics -> sdk_user */
    @Test
    void sdkos() throws Exception {
        // Like the computev2 version, this job gets no timezone argument.
        assertWrites("sdk_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.sdkos.AccountStatistics.main(new String[] { DAY, "1" }));
    }

    /** advertise: AdvActiveTran -> ad_adv_active_tracker, an ad event with no platform (sample apa1) under platformid 0 */
    @Test
    void advertiseNullPlatform() throws Exception {
        // The ad event from apa1 has no platform. It must land under the numeric platformid 0
        // rather than be dropped, and with placement '1'.
        assertWrites("ad_adv_active_tracker", "logdate = ? and timezone = " + TZ + " and platformid = 0 and placement = '1'",
                () -> com.fennolor.bi.computev3.offline.advertise.AdvActiveTran.main(new String[] { DAY, "1", TZ }));
    }

    /** advertise: AdvBehavior -> ad_adv_behavior_tracker, an in-app event with no platform (sample apa1) under platformid 0 */
    @Test
    void advertiseBehaviorNullPlatform() throws Exception {
        assertWrites("ad_adv_behavior_tracker", "logdate = ? and timezone = " + TZ + " and platformid = 0",
                () -> com.fennolor.bi.computev3.offline.advertise.AdvBehavior.main(new String[] { DAY, "1", TZ }));
    }

    /** advertise: AdvDeviceCreateRemainBack, acd1 counts under its back record of the day, not a later one */
    @Test
    void advDeviceCreateRemainBackIgnoresLaterBack() throws Exception {
        // This runs for the fixed day 2026-11-30, not DAY. The expected single value shows acd1 is
        // credited to actracker0 with createdate 2026-11-30, not to the later back record.
        com.fennolor.bi.computev3.offline.advertise.AdvDeviceCreateRemainBack.main(new String[] { "2026-11-30", "1", TZ });
        assertEquals("2026-11-30 actracker0", impalaRows("select concat(createdate, ' ', tracker) from adv_device_remain_back"
                + " where dt = '2026-11-30' and timezone = " + TZ + " and tracker like 'actracker%'"));
    }

    /** aggregate: TotalRoleLevelup, ol_r1 keeps its lowest level 2 and VIP 4 of the day before */
    @Test
    void aggregateTotalRoleLevelupKeepsLowestLevelAndHighestVip() throws Exception {
        com.fennolor.bi.computev3.offline.aggregate.TotalRoleLevelup.main(new String[] { DAY, "1", TZ });
        // The expected result is beforelevel 2, the lowest level seen, then afterlevel 9 and
        // viplevel 4, in that order.
        assertEquals("2,9,4", impalaRows("select concat_ws(',', cast(beforelevel as string), cast(afterlevel as string),"
                + " cast(viplevel as string)) from totalrolelevelup where dt = '" + DAY + "' and timezone = " + TZ + " and roleid = 'ol_r1'"));
    }

    /** all: NewDeviceLTV -> new_device_ltv; ol_d1 has a channel and a channel+platform row on 2026-11-30 and pays 6 once */
    @Test
    void allNewDeviceLtvCountsPaymentOnce() throws Exception {
        String row = "endday = ? and startday = '2026-11-30' and tagvalue = 'ol_tag' and serverid = '0' and channelid = '0' and platformid = '0'";
        // Removing the row first means the count below reflects only this run.
        delete("new_device_ltv", row, DAY);
        com.fennolor.bi.computev3.offline.all.NewDeviceLTV.main(new String[] { DAY, "1", TZ });
        // ol_d1 appears in a channel row and a channel+platform row. Counting its payment in both
        // would give addcash_device 2 or cashadd 12, and the row would not match.
        assertEquals(1, count("new_device_ltv", row + " and addcash_device = 1 and cashadd = 6", DAY));
    }

    /** platform: NewDeviceLTV, run twice -> new_device_ltv; ol_d1 counts under platform 96 only, no platform '0' row */
    @Test
    void platformNewDeviceLtvWritesOnlyPlatformRows() throws Exception {
        String rows = "endday = ? and startday = '2026-11-30' and tagvalue = 'ol_tag'";
        delete("new_device_ltv", rows, DAY);
        com.fennolor.bi.computev3.offline.platform.NewDeviceLTV.main(new String[] { DAY, "1", TZ });
        // The second run checks that a rerun does not add rows.
        com.fennolor.bi.computev3.offline.platform.NewDeviceLTV.main(new String[] { DAY, "1", TZ });
        // ol_d1 must not spill into a platform '0' row.
        assertEquals(0, count("new_device_ltv", rows + " and platformid = '0'", DAY));
        // Exactly one row is expected after two runs, so the rerun replaces the row rather than
        // adding another.
        assertEquals(1, count("new_device_ltv", rows + " and platformid = '96' and cashadd = 6", DAY));
    }

    /** server: ActivceUser5LevelFirstAddcash, u0001 pays at level 10 on server 1: bracket "6-10" (not "10.0-14.0") */
    @Test
    void serverFiveLevelBracket() throws Exception {
        com.fennolor.bi.computev3.offline.server.ActivceUser5LevelFirstAddcash.main(new String[] { DAY, "1", TZ });
        // Level 10 must fall in the integer bracket "6-10". A row labelled "10.0-14.0" would not
        // match, and the count would be 0.
        assertEquals(1, count("active_user_5_level_first_addcash",
                "day = ? and timezone = 8 and serverid = '1' and level_name = '6-10'", DAY));
    }

    /** server: NewDeviceAddCashDevice, a timezone that is not a number is refused before its delete runs */
    @Test
    void serverNewDeviceAddCashDeviceTimezone() throws Exception {
        String row = "day = '2026-11-30' and timezone = 9 and serverid = '1'";
        try (Connection c = JobRows.connect(); Statement st = c.createStatement()) {
            // This row, with timezone 9, is seeded so the test can see whether the job's delete
            // ran.
            st.executeUpdate("insert into new_device_addcash_device (day, timezone, tagvalue, serverid) values ('2026-11-30', 9, '1', '1')");
        }
        try {
            // The timezone argument carries extra text after the number. The job must refuse it
            // with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> com.fennolor.bi.computev3.offline.server.NewDeviceAddCashDevice
                    .main(new String[] { DAY, "1", TZ + " or 1=1" }));
            // The seeded row surviving shows the refusal happens before any delete reaches the
            // database.
            assertEquals(1, count("new_device_addcash_device", row));
        } finally {
            // The seeded row is removed in finally, so it does not affect other tests.
            delete("new_device_addcash_device", row);
        }
    }
}
