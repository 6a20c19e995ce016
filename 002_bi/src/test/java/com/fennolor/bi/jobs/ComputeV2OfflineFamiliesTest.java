package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * computev2 的离线作业：每个家族一个作业类，经它的 main 在样例数据上跑，查它写出的行。
 */
class ComputeV2OfflineFamiliesTest {

    /** aggregate: DeviceTag -> realtime_deviceid_tag */
    @Test
    void aggregate() throws Exception {
        assertWrites("realtime_deviceid_tag", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.offline.aggregate.DeviceTag.main(new String[] { DAY, "1", TZ }));
    }

    /** all: ActiveDevice -> active_device */
    @Test
    void all() throws Exception {
        assertWrites("active_device", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.offline.all.ActiveDevice.main(new String[] { DAY, "1", TZ }));
    }

    /** advertise.ammp: ActiveDeviceAgain -> ammp_active_device_again (devices active on the day and the day before) */
    @Test
    void ammpActiveDeviceAgain() throws Exception {
        assertWrites("ammp_active_device_again", "day = ?",
                () -> com.fennolor.bi.computev2.offline.advertise.ammp.ActiveDeviceAgain.main(new String[] { DAY, "1", TZ }));
    }

    /** bigr: BigRActiveSituationLzjp -> bigr_active_situation */
    @Test
    void bigr() throws Exception {
        assertWrites("bigr_active_situation", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.offline.bigr.BigRActiveSituationLzjp.main(new String[] { DAY, "1", TZ }));
    }

    /** channel: ActiveDevice -> active_device */
    @Test
    void channel() throws Exception {
        assertWrites("active_device", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.offline.channel.ActiveDevice.main(new String[] { DAY, "1", TZ }));
    }

    /** platform: ActiveRoleInstanceStay -> active_role_instance_stay */
    @Test
    void platform() throws Exception {
        assertWrites("active_role_instance_stay", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev2.offline.platform.ActiveRoleInstanceStay.main(new String[] { DAY, "1", TZ }));
    }

    /** sdkos: AccountStatistics -> sdk_user */
    @Test
    void sdkos() throws Exception {
        assertWrites("sdk_user", "day = ?",
                () -> com.fennolor.bi.computev2.offline.sdkos.AccountStatistics.main(new String[] { DAY, "1" }));
    }

    /** aggregate: TotalUserTimes -> totalusertimes, from main(day, statementId, timezone) */
    @Test
    void aggregateTotalUserTimes() throws Exception {
        JobRows.assertImpalaWrites("totalusertimes", true,
                () -> com.fennolor.bi.computev2.offline.aggregate.TotalUserTimes.main(new String[] { DAY, "1", TZ }));
    }

    /** channel: PayDeviceSecondLeft -> paydevice_second_left; a rerun leaves no channel '0' row (sample h7d3 pays
     *  with channel '0' on the day before) */
    @Test
    void channelPayDeviceSecondLeftRerun() throws Exception {
        String zero = "day = date_sub(?, interval 1 day) and timezone = " + TZ + " and channelid = '0' and serverid = '0' and platformid = '0'";
        JobRows.delete("paydevice_second_left", zero, DAY);
        assertWrites("paydevice_second_left", "day = date_sub(?, interval 1 day) and channelid != '0' and serverid = '0' and platformid = '0'", () -> {
            com.fennolor.bi.computev2.offline.channel.PayDeviceSecondLeft.main(new String[] { DAY, "1", TZ });
            com.fennolor.bi.computev2.offline.channel.PayDeviceSecondLeft.main(new String[] { DAY, "1", TZ });
        });
        org.junit.jupiter.api.Assertions.assertEquals(0, JobRows.count("paydevice_second_left", zero, DAY));
    }

    /** server: ActivceRole1LevelDistribute -> active_role_1_level_distribute */
    @Test
    void server() throws Exception {
        assertWrites("active_role_1_level_distribute", "day = ?",
                () -> com.fennolor.bi.computev2.offline.server.ActivceRole1LevelDistribute.main(new String[] { DAY, "1", TZ }));
    }

    /** advertise: AdvActiveTranThird, multi-timezone off and log timezone 0 (not 20) -> ad_adv_activethird_tracker:
     *  c14_u1's third-party payment of 7 at local 02:00 of the day, filed under the UTC dt of the day before (sample
     *  014_c_local_day.sql), counts for the day */
    @Test
    void advertiseThirdLocalDayWithLogTimezoneNot20() throws Exception {
        String zone = com.fennolor.bi.base.SQLBase.time_zone;
        com.fennolor.bi.base.SQLBase.time_zone = "0";
        try {
            assertWrites("ad_adv_activethird_tracker", "logdate = ? and timezone = " + TZ + " and tracker = 'c14tracker' and paymoney = 7 and payuser = 1",
                    () -> com.fennolor.bi.computev2.offline.advertise.AdvActiveTranThird.main(new String[] { DAY, "1", TZ }));
        } finally {
            com.fennolor.bi.base.SQLBase.time_zone = zone;
        }
    }
}
