package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * computev3 的离线作业：每个家族一个作业类，经它的 main 在样例数据上跑，查它写出的行。
 */
class ComputeV3OfflineFamiliesTest {

    /** advertise: AdvActiveTran -> ad_adv_active_tracker */
    @Test
    void advertise() throws Exception {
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
        assertWrites("sdk_user", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.computev3.offline.sdkos.AccountStatistics.main(new String[] { DAY, "1" }));
    }
}
