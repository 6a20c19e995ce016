/*
 * Shared helpers for the job tests: they read the sqlbase config, open JDBC connections to MariaDB
 * and Impala, and count, delete or query rows. Each helper opens and closes its own connection.
 * The assert methods fix the order as clear, run the job, then count, so rows written earlier
 * cannot satisfy a check.
 */
package com.fennolor.bi.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

/**
 * 作业测试共用：连 BI 库(与 SQLBase 同一份 sqlbase 配置)，清掉作业要写的那一天的行，跑作业，再数行。
 * 需要 scripts/start-compute-services.sh 起好的 MariaDB 和 Impala 替身，以及载入的样例数据(2026-12-01)。
 */
final class JobRows {

    /** 样例数据的那一天 */
    static final String DAY = "2026-12-01";

    /** 样例数据的时区 */
    static final String TZ = "8";

    /**
     * Unlike Runnable, run may throw checked exceptions, so a lambda can call a job's main
     * directly.
     */
    interface Job {
        void run() throws Exception;
    }

    private JobRows() {
    }

    /**
     * When the sqlbase.config system property is set and non-empty, it names the file to read;
     * otherwise sqlbase.properties is loaded from the classpath.
     */
    private static Properties config() {
        Properties p = new Properties();
        String file = System.getProperty("sqlbase.config");
        try (InputStream in = file != null && !file.isEmpty() ? new FileInputStream(file)
                : JobRows.class.getClassLoader().getResourceAsStream("sqlbase.properties")) {
            // getResourceAsStream returns null for a missing resource. fail throws, so load is
            // never reached with null.
            if (in == null) {
                fail("sqlbase.properties not on the classpath");
            }
            p.load(in);
        } catch (IOException e) {
            fail("cannot read sqlbase config " + file + ": " + e);
        }
        return p;
    }

    /**
     * Re-reads the config on each call and returns a new connection for the caller to close. A
     * refused connection becomes a test failure, and fail's generic return type lets it stand as
     * the return value.
     */
    static Connection connect() {
        Properties p = config();
        String url = p.getProperty("mysql.url");
        try {
            return DriverManager.getConnection(url, p.getProperty("mysql.user"), p.getProperty("mysql.password"));
        } catch (SQLException e) {
            return fail("MariaDB not reachable at " + url + " (" + e.getMessage()
                    + "); start the services first: scripts/start-compute-services.sh");
        }
    }

    /**
     * Parameters bind to the ? marks in order, starting at index 1, so their number must match the
     * marks in where. count(*) returns one row, so a single next() is enough.
     */
    static long count(String table, String where, Object... params) throws SQLException {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("select count(*) from " + table + " where " + where)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    static void delete(String table, String where, Object... params) throws SQLException {
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("delete from " + table + " where " + where)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Impala(替身)连接，bigdata.url */
    static Connection connectImpala() {
        // Works like connect, but uses the bigdata.url, bigdata.user and bigdata.password keys.
        Properties p = config();
        String url = p.getProperty("bigdata.url");
        try {
            return DriverManager.getConnection(url, p.getProperty("bigdata.user"), p.getProperty("bigdata.password"));
        } catch (SQLException e) {
            return fail("the Impala stand-in is not reachable at " + url + " (" + e.getMessage()
                    + "); start the services first: scripts/start-compute-services.sh");
        }
    }

    /** Impala(替身)上一条查询的第一列，各行以 ; 相连 */
    static String impalaRows(String sql) throws SQLException {
        try (Connection c = connectImpala(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                // Values are joined with ; and no trailing separator: two rows a and b give "a;b",
                // and no rows give an empty string.
                rows.append(rows.length() > 0 ? ";" : "").append(rs.getString(1));
            }
            return rows.toString();
        }
    }

    /**
     * Impala 表：分区表先删 dt = DAY、timezone = TZ 的分区，不分区的表先 truncate；跑 job，断言又有了 dt = DAY 的行
     */
    static void assertImpalaWrites(String table, boolean partitioned, Job job) throws Exception {
        // true gives the spec dt = 'DAY', timezone = TZ; false passes null, which selects
        // truncate.
        assertImpalaWrites(table, partitioned ? "dt = '" + DAY + "', timezone = " + TZ : null, job);
    }

    /**
     * Impala 表：先删 partition 分区(如 dt = '...')，partition 为 null 的不分区表先 truncate；跑 job，断言那个分区
     * (不分区表: dt = DAY)又有了行
     */
    static void assertImpalaWrites(String table, String partition, Job job) throws Exception {
        // Turns the partition spec into a where clause, so "dt = 'd', timezone = 8" becomes "dt =
        // 'd' and timezone = 8". An unpartitioned table is checked on dt = DAY.
        String rows = partition == null ? "dt = '" + DAY + "'" : partition.replace(",", " and");
        try (Connection c = connectImpala(); Statement st = c.createStatement()) {
            // if exists keeps a run from failing when the partition is absent.
            st.execute(partition != null ? "alter table " + table + " drop if exists partition (" + partition + ")"
                    : "truncate table " + table);
        }
        job.run();
        try (Connection c = connectImpala(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from " + table + " where " + rows)) {
            rs.next();
            assertTrue(rs.getLong(1) > 0, table + " has no rows where " + rows + " after the job ran");
        }
    }

    /** where 里每个 ? 都是 DAY */
    private static Object[] days(String where) {
        // Counts ? marks as the length lost by removing them. For example, "day >= date_sub(?,
        // interval 30 day) and day <= ?" gives 2, so two DAY values are bound.
        Object[] days = new Object[where.length() - where.replace("?", "").length()];
        Arrays.fill(days, DAY);
        return days;
    }

    /**
     * 先删掉 table 里满足 where 的行，跑 job，断言它又写出了满足 where 的行(where 里的 ? 都绑 DAY)
     */
    static void assertWrites(String table, String where, Job job) throws Exception {
        Object[] days = days(where);
        delete(table, where, days);
        job.run();
        // The count reuses the delete's where clause and bindings, so it checks exactly the slice
        // that was cleared.
        long n = count(table, where, days);
        assertTrue(n > 0, table + " has no rows where " + where.replace("?", DAY) + " after the job ran");
    }
}
