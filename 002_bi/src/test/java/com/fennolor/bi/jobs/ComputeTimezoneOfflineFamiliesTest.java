/*
 * Each test calls a compute_timezone job's main with the day, the statement id "1" and the
 * timezone TZ, then checks the rows it wrote through JobRows. One test asserts on a tag value edge
 * case. Another switches the JVM default locale and restores it afterwards.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * compute_timezone 的离线作业：每个家族一个作业类，经它的 main 在样例数据上跑，查它写出的行。
 */
class ComputeTimezoneOfflineFamiliesTest {

    /** aggregate: TotalUserCreateTest -> totalusercreatetest */
    @Test
    void aggregate() throws Exception {
        // Unlike the other tests, this one gives assertImpalaWrites a flag instead of a where
        // clause.
        assertImpalaWrites("totalusercreatetest", true,
                () -> com.fennolor.bi.compute_timezone.offline.aggregate.TotalUserCreateTest.main(new String[] { DAY, "1", TZ }));
    }

    /** all: BackMacDays -> back_mac_7day */
    @Test
    void all() throws Exception {
        // Most checks here span the 30 days up to the bound day; a few pin a single day.
        assertWrites("back_mac_7day", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline.all.BackMacDays.main(new String[] { DAY, "1", TZ }));
    }

    /** bigr: BigRPaySituation -> bigr_pay_situation */
    @Test
    void bigr() throws Exception {
        assertWrites("bigr_pay_situation", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline.bigr.BigRPaySituation.main(new String[] { DAY, "1", TZ }));
    }

    /** channel: AddcashStatistics -> addcash_statistics */
    @Test
    void channel() throws Exception {
        assertWrites("addcash_statistics", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline.channel.AddcashStatistics.main(new String[] { DAY, "1", TZ }));
    }

    /** offline_user_tag: UserRealTimeDbTagInfo -> realtime_tag */
    @Test
    void offlineUserTag() throws Exception {
        assertWrites("realtime_tag", "day = ?",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.aggregate.UserRealTimeDbTagInfo.main(new String[] { DAY, "1", TZ }));
    }

    /** offline_user_tag: Device120DayLeft -> device_120day_left_tag; a tag value holding an underscore is stored whole
     *  and an empty one does not stop the job (sample platform 97: tags 'h7_tag' and '') */
    @Test
    void offlineUserTagDeviceTagValues() throws Exception {
        // The row is filed 119 days before the day, and only the tag with the underscore is
        // matched, so a split or truncated value would not count.
        assertWrites("device_120day_left_tag", "day = date_sub(?, interval 119 day) and platformid = '97' and tagvalue = 'h7_tag'",
                () -> com.fennolor.bi.compute_timezone.offline_user_tag.platform.Device120DayLeft.main(new String[] { DAY, "1", TZ }));
    }

    /** platform: ActiveRoleNumByVipAndLevel -> active_role_vip_level_num */
    @Test
    void platform() throws Exception {
        assertWrites("active_role_vip_level_num", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline.platform.ActiveRoleNumByVipAndLevel.main(new String[] { DAY, "1", TZ }));
    }

    /** server: AddcashStatistics -> addcash_statistics */
    @Test
    void server() throws Exception {
        // The server variant of the channel job above, checked against the same table and window.
        assertWrites("addcash_statistics", "day >= date_sub(?, interval 30 day) and day <= ?",
                () -> com.fennolor.bi.compute_timezone.offline.server.AddcashStatistics.main(new String[] { DAY, "1", TZ }));
    }

    /** all: DaLoginTimes (NumberUtil.doubleKeepTwoNumber) writes its row under a locale whose decimal separator is a comma */
    @Test
    void daLoginTimesUnderCommaLocale() throws Exception {
        // The default locale is JVM-wide, so it is saved here and put back in finally for the
        // tests that follow.
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma, so a two-decimal value prints as 1,50
        // rather than 1.50.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The check pins timezone 8 and the row where server, channel and platform are all
            // '0'.
            assertWrites("da_logintimes", "day = ? and timezone = 8 and serverid = '0' and channelid = '0' and platformid = '0'",
                    () -> com.fennolor.bi.compute_timezone.offline.all.DaLoginTimes.main(new String[] { DAY, "1", TZ }));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
