/*
 * Runs each offline task-manager entry point of compute_timezone with the arguments day, "1" and
 * timezone, and then checks the rows that one task of its list writes. JobRows supplies DAY, TZ,
 * the counting helpers and the where clauses' ? binding. Tests whose jobs reach the adjust_kpi_url
 * address first call adjustAnswers, which opens a plain socket to it and fails the test at once if
 * nothing listens. The two data-store tests delete their earlier cohort rows, run the job and
 * count exact rows. One test points the static SQLBase.adjust_kpi_url at a local HttpServer and
 * restores it in finally. All tests share one database and that static field, so anything one test
 * leaves behind is visible to the others.
 */
package com.fennolor.bi.jobs;

import static com.fennolor.bi.jobs.JobRows.DAY;
import static com.fennolor.bi.jobs.JobRows.TZ;
import static com.fennolor.bi.jobs.JobRows.assertImpalaWrites;
import static com.fennolor.bi.jobs.JobRows.assertWrites;
import static com.fennolor.bi.jobs.JobRows.count;
import static com.fennolor.bi.jobs.JobRows.delete;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.fail;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute_timezone.offline.advertise.AdjustDataStore;
import com.fennolor.bi.compute_timezone.offline.advertise.AdjustReattributionDataStore;
import com.fennolor.bi.compute_timezone.offline.task_manager.AdvTaskManager;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerAll;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerChannel;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerPlatform;
import com.fennolor.bi.compute_timezone.offline.task_manager.BigTaskManagerServer;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerAggregate;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerAll;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerChannel;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerOne;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerOther;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerPlatform;
import com.fennolor.bi.compute_timezone.offline.task_manager.TaskManagerServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

/**
 * compute_timezone.offline 的任务管理器：任务列表取自 taskmanager.xml(不能按类名选一个)，整张列表在样例数据上跑，
 * 查列表里一个任务写出的行。
 */
class ComputeTimezoneOfflineTaskManagersTest {

    /**
     * Argument order shared by the list-driven managers: day, statement id, timezone. Each test
     * reuses this one array and none of them changes it.
     */
    private static final String[] ARGS = { DAY, "1", TZ };

    /** offlineTaskManager: BackMacDays -> back_mac_7day */
    @Test
    void taskManagerAll() throws Exception {
        // Picks only the all-level rows, where serverid, platformid and channelid are all '0'. The
        // channel, platform and server tests below each pick rows whose own column is not '0'.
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
        // The window reaches 120 days back from the run day, so rows written for earlier days are
        // counted too. All four big task managers are checked with this same clause.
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
        // This task writes to the Impala table totalusercreate, so it is checked through
        // assertImpalaWrites instead of assertWrites.
        assertImpalaWrites("totalusercreate", true, () -> TaskManagerAggregate.main(ARGS));
    }

    /** 指定的一个类：offline_user_tag.platform.NewDevice -> new_device_tag */
    @Test
    void taskManagerOne() throws Exception {
        // TaskManagerOne takes the full class name of the one task to run as its first argument,
        // ahead of day, "1" and timezone.
        assertWrites("new_device_tag", "day = ?", () -> TaskManagerOne.main(new String[] {
                "com.fennolor.bi.compute_timezone.offline_user_tag.platform.NewDevice", DAY, "1", TZ }));
    }

    /** advTaskManager: AdvTrackerConfigAggregateNew ... -> adv_new_device_ltv(AdvNewDeviceLTV) */
    @Test
    void advTaskManager() throws Exception {
        // The advTaskManager list reaches the KPI address. The socket check runs first so a dead
        // address fails the test quickly instead of only after the job's retries.
        adjustAnswers();
        assertWrites("adv_new_device_ltv", "endday = ?", () -> AdvTaskManager.main(ARGS));
    }

    /** otherTaskManager: 上面各列表的任务(完整类名) -> back_mac_7day(server.BackMacDays) */
    @Test
    void taskManagerOther() throws Exception {
        // This list repeats the tasks of the lists above, so it needs the same address check
        // before it runs.
        adjustAnswers();
        assertWrites("back_mac_7day", "day = ? and serverid != '0'", () -> TaskManagerOther.main(ARGS));
    }

    /**
     * advTaskManager: AdjustDataStore, from the Adjust stand-in (stubs/adjust/kpis.tsv, all rows): ios/us tracker
     * fbcr0001 (its creative's token) on the day 6 installs, 0+3 reattributions, 5+2 events, 2+1 paying users and
     * 19.98+4.99 revenue; its 2026-11-29 cohort keeps 2 users at period 2. 11 cohort rows (day, period) in all.
     */
    @Test
    void adjustDataStore() throws Exception {
        adjustAnswers();
        // Removes earlier cohort rows with reattributed 'all', so the total of 11 below counts
        // this run's rows only and a duplicating rerun would show.
        delete("adjust_adv_remainandpay_tracker", "reattributed = 'all'");
        assertWrites("adjust_adv_active_tracker", "logdate = ? and timezone = 8 and reattributed = 'all'",
                () -> AdjustDataStore.main(ARGS));
        // The expected figures add the two parts given in the Javadoc: newuser 7 = 5 + 2 events,
        // newpayuser 3 = 2 + 1, and 24.97 = 19.98 + 4.99. round(..., 2) lets a sum that carries
        // binary rounding still compare equal.
        assertEquals(1, count("adjust_adv_active_tracker", "logdate = ? and timezone = 8 and reattributed = 'all'"
                + " and platform = '2' and country = 'us' and tracker = 'fbcr0001' and install = 6 and reattribution = 3"
                + " and newuser = 7 and newpayuser = 3 and payusertillnow = 3 and round(incometillnow, 2) = 24.97"
                + " and round(newpay, 2) = 24.97", DAY));
        assertEquals(1, count("adjust_adv_remainandpay_tracker", "createdate = '2026-11-29' and period = 2"
                + " and timezone = 8 and reattributed = 'all' and tracker = 'fbcr0001' and remainnum = 2"));
        assertEquals(11, count("adjust_adv_remainandpay_tracker", "timezone = 8 and reattributed = 'all'"));
    }

    /**
     * advTaskManager: AdjustReattributionDataStore, the stand-in's reattributed rows only: ios/us fbcr0001 3
     * reattributions and 2 events on the day, android/us ggcp0001 (campaign token; adgroup and creative "0") 1 and 1.
     */
    @Test
    void adjustReattributionDataStore() throws Exception {
        adjustAnswers();
        // Clears only the 'true' cohort rows, so the count of 4 below is this job's alone and the
        // 'all' rows of the other test stay.
        delete("adjust_adv_remainandpay_tracker", "reattributed = 'true'");
        assertWrites("adjust_adv_active_tracker", "logdate = ? and timezone = 8 and reattributed = 'true'",
                () -> AdjustReattributionDataStore.main(ARGS));
        // The row-value in-list pairs each tracker with its own counts: fbcr0001 with 3
        // reattributions and 2 new users, ggcp0001 with 1 and 1. install = 0 holds for both rows.
        assertEquals(2, count("adjust_adv_active_tracker", "logdate = ? and timezone = 8 and reattributed = 'true'"
                + " and install = 0 and (tracker, reattribution, newuser) in (('fbcr0001', 3, 2), ('ggcp0001', 1, 1))",
                DAY));
        assertEquals(4, count("adjust_adv_remainandpay_tracker", "timezone = 8 and reattributed = 'true'"));
    }

    /**
     * AdjustDataStore, AdjustReattributionDataStore on 2027-06-01 (stubs/adjust/kpis.tsv): ios/de network h6nw0001 has
     * campaign h6cp0001 (down to creative h6cr0001), then a campaign with token "0": its rows go to the network's
     * tracker h6nw0001, not to the sibling's h6cr0001 (a duplicate key that stopped the job).
     */
    @Test
    void adjustTokenlessSiblingTakesParentTracker() throws Exception {
        adjustAnswers();
        // Runs on a separate day from DAY, so the finally block can delete every row this test
        // made without touching the shared day's rows.
        String[] args = { "2027-06-01", "1", TZ };
        try {
            AdjustDataStore.main(args);
            AdjustReattributionDataStore.main(args);
            // Four rows, one per tracker and reattributed value. The tokenless campaign's counts
            // land under the network's tracker (2 installs, 1 reattribution), apart from the
            // sibling creative's (4 and 3).
            assertEquals(4, count("adjust_adv_active_tracker", "logdate = '2027-06-01' and timezone = 8 and country = 'de'"
                    + " and (tracker, reattributed, install, reattribution) in (('h6cr0001', 'all', 4, 3), ('h6nw0001', 'all', 2, 1),"
                    + " ('h6cr0001', 'true', 0, 3), ('h6nw0001', 'true', 0, 1))"));
            assertEquals(1, count("adjust_adv_remainandpay_tracker", "createdate = '2027-06-01' and timezone = 8"
                    + " and reattributed = 'all' and tracker = 'h6nw0001' and remainnum = 3 and round(totalpay, 2) = 0.99"));
        } finally {
            // Deletes in finally, so the rows go even when an assertion fails and a later run
            // starts from an empty day.
            delete("adjust_adv_active_tracker", "logdate = '2027-06-01'");
            delete("adjust_adv_remainandpay_tracker", "createdate = '2027-06-01'");
        }
    }

    /**
     * AdjustReattributionDataStore and the compute family's AdjustDataStore against an address (adjust_kpi_url, set
     * in-process) that answers with empty bodies: each job fails after its few tries instead of retrying without end;
     * neither writes a row before its first request.
     */
    @Test
    void adjustFailsWhenTheAnswerStaysEmpty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means no body, so every request gets status 200 with an empty answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The old value is kept so the finally block can put it back; the other tests read the
        // same static field.
        String url = SQLBase.adjust_kpi_url;
        SQLBase.adjust_kpi_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/kpis/v1/";
        try {
            // Cuts the run off after 60 seconds, so a job that retried without end fails the test
            // instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                assertThrows(Exception.class, () -> AdjustReattributionDataStore.main(ARGS));
                // The compute family's AdjustDataStore takes only day and "1", with no timezone.
                assertThrows(Exception.class, () -> com.fennolor.bi.compute.offline.advertise.adjust.AdjustDataStore
                        .main(new String[] { DAY, "1" }));
            });
        } finally {
            SQLBase.adjust_kpi_url = url;
            server.stop(0);
        }
    }

    /** The Adjust jobs retry their address (system_config adjust_kpi_url) a few times, then fail: fail at once when nothing answers. */
    private static void adjustAnswers() throws Exception {
        String url;
        try (Connection c = JobRows.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select enumValue from system_config where enumName = 'adjust_kpi_url'")) {
            // With no adjust_kpi_url row in system_config, the default address written here is
            // checked instead.
            url = rs.next() ? rs.getString(1) : "https://api.adjust.com/kpis/v1/";
        }
        URI uri = URI.create(url);
        try (Socket s = new Socket()) {
            // URI.getPort() returns -1 when the address names no port, so 443, the https default,
            // is used. The 3000 ms limit keeps the check short.
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort()), 3000);
        } catch (IOException e) {
            fail("the Adjust stand-in does not answer at " + url + "; start it: stubs/adjust/start-adjust.sh");
        }
    }
}
