package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;

import com.fennolor.bi.compute_timezone.offline.task_manager.AdvTaskManager;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerAll;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerChannel;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerPlatform;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerServer;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerAggregate;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerAll;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerChannel;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerOne;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerPlatform;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerServer;

import org.junit.jupiter.api.Test;

/**
 * compute_timezone.offline 的任务管理器：任务列表取自 taskmanager.xml(不能按类名选一个)，整张列表在样例数据上跑，
 * 查列表里一个任务写出的行。TaskManagerOther 的列表是空的，没有可查的行。
 */
class ComputeTimezoneOfflineTaskManagersTest {

    private static final String[] ARGS = { DAY, "1", TZ };

    /** offlineTaskManager: BackMacDays -> back_mac_7day */
    @Test
    void taskManagerAll() throws Exception {
        assertWrites("back_mac_7day", "day = ? and serverid = '0' and platformid = '0' and channelid = '0'", () -> TaskManagerAll.main(ARGS));
    }

    @Test
    void taskManagerChannel() throws Exception {
        assertWrites("back_mac_7day", "day = ? and channelid != '0'", () -> TaskManagerChannel.main(ARGS));
    }

    @Test
    void taskManagerPlatform() throws Exception {
        assertWrites("back_mac_7day", "day = ? and platformid != '0'", () -> TaskManagerPlatform.main(ARGS));
    }

    @Test
    void taskManagerServer() throws Exception {
        assertWrites("back_mac_7day", "day = ? and serverid != '0'", () -> TaskManagerServer.main(ARGS));
    }

    /** offlineBigTaskManager: RoleSchool90DayLeft -> role_school_90day_left */
    @Test
    void bigTaskManagerAll() throws Exception {
        assertWrites("role_school_90day_left", "day >= date_sub(?, interval 120 day) and day <= ?",
                () -> BigTaskManagerAll.main(ARGS));
    }

    @Test
    void bigTaskManagerChannel() throws Exception {
        assertWrites("role_school_90day_left", "day >= date_sub(?, interval 120 day) and day <= ?",
                () -> BigTaskManagerChannel.main(ARGS));
    }

    @Test
    void bigTaskManagerPlatform() throws Exception {
        assertWrites("role_school_90day_left", "day >= date_sub(?, interval 120 day) and day <= ?",
                () -> BigTaskManagerPlatform.main(ARGS));
    }

    @Test
    void bigTaskManagerServer() throws Exception {
        assertWrites("role_school_90day_left", "day >= date_sub(?, interval 120 day) and day <= ?",
                () -> BigTaskManagerServer.main(ARGS));
    }

    /** aggregateTaskManager: TotalUserCreate -> Impala totalusercreate */
    @Test
    void taskManagerAggregate() throws Exception {
        assertImpalaWrites("totalusercreate", true, () -> TaskManagerAggregate.main(ARGS));
    }

    /** 指定的一个类：offline_user_tag.platform.NewDevice -> new_device_tag */
    @Test
    void taskManagerOne() throws Exception {
        assertWrites("new_device_tag", "day = ?", () -> TaskManagerOne.main(new String[] {
                "com.fennolor.bi.compute_timezone.offline_user_tag.platform.NewDevice", DAY, "1", TZ }));
    }

    /** advTaskManager: AdvTrackerConfigAggregateNew ... -> adv_new_device_ltv(AdvNewDeviceLTV) */
    @Test
    void advTaskManager() throws Exception {
        assertWrites("adv_new_device_ltv", "endday = ?", () -> AdvTaskManager.main(ARGS));
    }
}
