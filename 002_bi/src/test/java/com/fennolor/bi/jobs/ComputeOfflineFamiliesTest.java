package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import org.junit.jupiter.api.Test;

/**
 * compute 的离线作业：每个家族一个作业类，经它的 main 在样例数据上跑，查它写出的行。
 * 跑在 compute 家族自己的项目上(sqlbase-compute.properties，见 pom)。
 */
class ComputeOfflineFamiliesTest {

    /** advertise: AdvNewMac -> Impala bi_ad_adv_totalmaccreate, partition(dt) (tracker off) */
    @Test
    void advertise() throws Exception {
        // Impala checks put DAY into the partition predicate. The other checks pass ? placeholders
        // instead of the day.
        assertImpalaWrites("bi_ad_adv_totalmaccreate", "dt = '" + DAY + "'",
                () -> com.fennolor.bi.compute.offline.advertise.adjust.AdvNewMac.main(new String[] { DAY, "1" }));
    }

    /** aggregate: TotalSteplogreport -> Impala totalsteplogreport, partition(dt) */
    @Test
    void aggregate() throws Exception {
        assertImpalaWrites("totalsteplogreport", "dt = '" + DAY + "'",
                () -> com.fennolor.bi.compute.offline.aggregate.TotalSteplogreport.main(new String[] { DAY, "1" }));
    }

    /** area: AddCashUser -> addcash_user_area */
    @Test
    void area() throws Exception {
        assertWrites("addcash_user_area", "startday = ?",
                () -> com.fennolor.bi.compute.offline.area.AddCashUser.main(new String[] { DAY, "1" }));
    }

    /** bigr: BigRActiveSituation -> bigr_active_situation */
    @Test
    void bigr() throws Exception {
        assertWrites("bigr_active_situation", "day = ?",
                () -> com.fennolor.bi.compute.offline.bigr.BigRActiveSituation.main(new String[] { DAY, "1" }));
    }

    /** bigr: BigRGatherGeneralSituation -> bigr_total_situation; the thirty-day users are those whose last login is in the
     *  30 days ending with the day (sample channel 944: one 29 days before, one 30 days before) */
    @Test
    void bigrThirtyDayWindow() throws Exception {
        // Of channel 944's two users, only the one 29 days before day counts. The one 30 days
        // before does not, so the window is day-29 through day.
        assertWrites("bigr_total_situation", "day = ? and channel = '944' and totalusernumber = 2 and thirtydayusernumber = 1",
                () -> com.fennolor.bi.compute.offline.bigr.BigRGatherGeneralSituation.main(new String[] { DAY, "1" }));
    }

    /** channel: BackMacDays -> back_mac_7day */
    @Test
    void channel() throws Exception {
        assertWrites("back_mac_7day", "day = ?",
                () -> com.fennolor.bi.compute.offline.channel.BackMacDays.main(new String[] { DAY, "1" }));
    }

    /** offline_user_tag: UserNewUser -> new_user_tag */
    @Test
    void offlineUserTag() throws Exception {
        assertWrites("new_user_tag", "day = ?",
                () -> com.fennolor.bi.compute.offline_user_tag.all.UserNewUser.main(new String[] { DAY, "1" }));
    }

    /** platform: ActiveRoleOccupationStatistics -> active_role_occupation_statistics */
    @Test
    void platform() throws Exception {
        // This job writes rows over a 30-day range ending with day, not only for day.
        assertWrites("active_role_occupation_statistics", "startday >= date_sub(?, interval 30 day) and startday <= ?",
                () -> com.fennolor.bi.compute.offline.platform.ActiveRoleOccupationStatistics.main(new String[] { DAY, "1" }));
    }

    /** sdkos: AccountStatistics -> sdk_user */
    @Test
    void sdkos() throws Exception {
        assertWrites("sdk_user", "day = ?",
                () -> com.fennolor.bi.compute.offline.sdk.sdkos.AccountStatistics.main(new String[] { DAY, "1" }));
    }

    /** server: RoleActivityJoinRate -> role_activity_join_rate */
    @Test
    void server() throws Exception {
        // As with platform, the check covers the 30 days up to day.
        assertWrites("role_activity_join_rate", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute.offline.server.RoleActivityJoinRate.main(new String[] { DAY, "1" }));
    }
}
