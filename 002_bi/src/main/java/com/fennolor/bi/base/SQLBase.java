/*
 * Holds the plumbing every compute task extends: JDBC connections built from sqlbase properties,
 * project switches read from system_config into static fields, and a few SQL fragments. Static
 * fields initialise in the order written, so CONFIG loads before SYSTEM_CONFIG, whose query needs
 * a connection, and both load before any conf call. BI writes on one thread share a single
 * connection with autocommit off, which a task commits once and then closes through
 * closeAllConnection. Every read statement opens its own connection, which closeAllConnection also
 * closes.
 */
package com.fennolor.bi.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有计算任务的基类：数据库连接、项目开关(system_config)
 *
 * 连接配置取自classpath上的sqlbase.properties，或系统属性sqlbase.config指定的文件。
 * 开关取自BI库的system_config表(enumName -> enumValue)，类加载时读取一次；
 * 表里没有的开关用下面的默认值。
 */
public class SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Declared before SYSTEM_CONFIG because static fields initialise in textual order:
     * loadSystemConfig connects through connect, which reads CONFIG, and would otherwise find it
     * still null.
     */
    private static final Properties CONFIG = loadConfig();

    /**
     * Read once when the class loads; if the query fails, the map stays empty and every switch
     * below falls back to its default.
     */
    private static final Map<String, String> SYSTEM_CONFIG = loadSystemConfig();

    // ---------------- 项目开关 ----------------
    /** 开服日期 yyyy-MM-dd */
    public static String mOpenDate = conf("mOpenDate", "1970-01-01");
    /** 是否多时区 "true"/"false" */
    public static String is_multi_timezone = conf("is_multi_timezone", "false");
    /** 项目默认时区，"20"表示不按时区切分(东八区) */
    public static String time_zone = conf("time_zone", "20");
    /** 是否用spark计算 "1"/"0" */
    public static String ifornot_spark = conf("ifornot_spark", "0");
    /** 是否去除指定用户 "true" */
    public static String remove_userid = conf("remove_userid", null);
    /** 是否按国家统计 "true"/"false" */
    public static String ifornot_country = conf("ifornot_country", "false");
    /** 设置了就去除指定设备 */
    public static String adid_deviceid_num = conf("adid_deviceid_num", null);
    /** 设置了就去除指定角色 */
    public static String deviceid_roleid_num = conf("deviceid_roleid_num", null);
    /** 实时是否按小时计算 "true" */
    public static String realtime_compute_byHour = conf("realtime_compute_byHour", "false");
    /** 国内项目 "true" */
    public static String china_project = conf("china_project", "false");
    /** 单一国家，"false"表示不统计 */
    public static String one_country = conf("one_country", "false");
    public static String one_country_days = conf("one_country_days", null);
    public static String one_country_stepcode = conf("one_country_stepcode", "");
    /** 退款是否按国家 "true"/"false" */
    public static String refund_country = conf("refund_country", "false");
    public static String ifornot_activity = conf("ifornot_activity", "0");
    public static String ifornot_hshk = conf("ifornot_hshk", "0");
    public static String ifornot_thirdpay_channel = conf("ifornot_thirdpay_channel", "false");
    /** 自营项目 "1" */
    public static String selfSupport = conf("selfSupport", "0");
    /** 激活步骤码，逗号分隔，空串表示全部 */
    public static String active_stepcode = conf("active_stepcode", "");
    public static String mActiveStepCode = conf("mActiveStepCode", "");
    public static String registerStepcode = conf("registerStepcode", null);
    public static String ios_third_version_step_code = conf("ios_third_version_step_code", "");
    public static String android_third_version_step_code = conf("android_third_version_step_code", "");
    /** 大R: 总充>=bigRMoney；超级R: 总充>superRMoney */
    public static int bigRMoney = confInt("bigRMoney", 0);
    public static int superRMoney = confInt("superRMoney", 0);
    /** 不统计的充值类型，逗号分隔 */
    public static String notinaddtype = conf("notinaddtype", "");
    /** 绑定货币类型 */
    public static String mUnbindType = conf("mUnbindType", "0");
    /** 广告归因窗口天数，0表示不限 */
    public static int attributionWindowPeriod = confInt("attributionWindowPeriod", 0);
    /** 客户端回溯天数 */
    public static String client_days = conf("client_days", "1");
    /** 是否用真实deviceid计算 */
    public static boolean computeWithRealdeviceid = Boolean.parseBoolean(conf("computeWithRealdeviceid", "false"));
    /** 实时数据写入离线 */
    public static boolean realtimeDataInsertOffline = Boolean.parseBoolean(conf("realtimeDataInsertOffline", "false"));
    /** 刷假数据规则，逗号分隔 */
    public static String fakeDataRule = conf("fakeDataRule", "");
    public static String fakeDataCashadd = conf("fakeDataCashadd", "0");
    public static String project_channel = conf("project_channel", null);
    public static String advConfigFromCost = conf("advConfigFromCost", null);
    public static String advCostMedia = conf("advCostMedia", null);
    public static String advUpdateAccountByCampaign = conf("advUpdateAccountByCampaign", null);
    public static String removeChannelData = conf("removeChannelData", null);
    public static String reputation_stand = conf("reputation_stand", null);
    public static String sdkServerAppid = conf("sdkServerAppid", null);
    public static String userStage = conf("userStage", null);
    public static String workRoomUpate = conf("workRoomUpate", "false");
    /** 大数据库，形如"use dbname"，每个大数据连接先执行 */
    public static String use_database = conf("use_database", "use default");
    /** 广告是否按tracker统计 "true" */
    public static String tracker = conf("tracker", "false");
    /** Adjust KPI接口的基地址，后接"<app_token>.json"、"<app_token>/cohorts.json" */
    public static String adjust_kpi_url = conf("adjust_kpi_url", "https://api.adjust.com/kpis/v1/");
    public static Integer projectId = confInt("projectId", 0);

    /** 两位补零，下标即数值 */
    protected static final String[] Pads = new String[60];
    static {
        // Pads[i] + i gives a two-digit string for 0 to 59: Pads[5] + 5 is 05 and Pads[42] + 42 is
        // 42; an index of 60 or more is out of range.
        for (int i = 0; i < Pads.length; i++) {
            Pads[i] = i < 10 ? "0" : "";
        }
    }

    protected static Map<Integer, String> mtime;

    /**
     * An instance field, so each task object has its own formatter; SimpleDateFormat is not
     * thread-safe, so one instance should not be used by two threads at once.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Subclasses override whichever form they support; calling the other form fails at once and
     * names the concrete class.
     */
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " has no (day, statementId) form");
    }

    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " has no (day, statementId, timezone) form");
    }

    // ---------------- 连接 ----------------

    private static Properties loadConfig() {
        Properties p = new Properties();
        // A non-empty sqlbase.config system property selects a file; otherwise sqlbase.properties
        // is read from the classpath.
        String file = System.getProperty("sqlbase.config");
        try (InputStream in = file != null && !file.isEmpty() ? new FileInputStream(file)
                : SQLBase.class.getClassLoader().getResourceAsStream("sqlbase.properties")) {
            // getResourceAsStream gives null when the resource is missing; the empty Properties
            // returned then make every connect call fail with no <prefix>.url.
            if (in != null) {
                p.load(in);
            } else {
                LOGGER.error("sqlbase.properties not found on the classpath");
            }
        } catch (IOException e) {
            // A configured file that does not exist also ends here, since FileNotFoundException is
            // an IOException, so the result is again empty.
            LOGGER.error("read sqlbase config failed, file=" + file, e);
        }
        return p;
    }

    private static Connection connect(String prefix) throws SQLException {
        // Keys are <prefix>.url, <prefix>.user and <prefix>.password, with prefix mysql, hive,
        // ammp or bigdata; user and password may be absent and are then passed as null.
        String url = CONFIG.getProperty(prefix + ".url");
        if (url == null || url.isEmpty()) {
            throw new SQLException("no " + prefix + ".url in sqlbase config");
        }
        return DriverManager.getConnection(url, CONFIG.getProperty(prefix + ".user"),
                CONFIG.getProperty(prefix + ".password"));
    }

    /**
     * 一个线程(一个任务)的BI写语句共用一个连接，直到closeAllConnection关掉它：任务先delete再insert，
     * 一次commit一起生效，两个连接会互相锁住
     */
    private static final ThreadLocal<Connection> WRITE_CONNECTION = new ThreadLocal<>();

    private static Connection writeConnection() throws SQLException {
        // Reuses this thread's connection until it is closed, normally by closeAllConnection on a
        // write statement; a closed one left in the ThreadLocal is replaced on the next call.
        Connection conn = WRITE_CONNECTION.get();
        if (conn == null || conn.isClosed()) {
            conn = connect("mysql");
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                // Closes the new connection before rethrowing, so a connection with autocommit
                // still on is neither stored nor leaked.
                conn.close();
                throw e;
            }
            WRITE_CONNECTION.set(conn);
        }
        return conn;
    }

    /**
     * BI库写入语句，autocommit关闭，调用方commit
     */
    public static PreparedStatement getMysqlStatement(String sql) throws SQLException {
        // Callers commit through getConnection() on the returned statement, which is this thread's
        // shared write connection; nothing is applied until then.
        return writeConnection().prepareStatement(sql);
    }

    /**
     * BI库语句(不带sql)，autocommit关闭
     */
    public static Statement getMysqlStatement() throws SQLException {
        return writeConnection().createStatement();
    }

    /**
     * BI库读语句
     */
    public static PreparedStatement getMysqlReadStatement(String sql) throws SQLException {
        // Opens a fresh connection on each call with the driver's default autocommit;
        // closeAllConnection on the statement also closes that connection.
        return prepare(connect("mysql"), sql);
    }

    /**
     * hive元数据库读语句(DBS, TBLS, COLUMNS_V2)
     */
    public static PreparedStatement getMysqlReadStatementFroHive(String sql) throws SQLException {
        return prepare(connect("hive"), sql);
    }

    /**
     * AMMP库读语句
     */
    public static PreparedStatement getMysqlReadStatementFroAmmp(String sql) throws SQLException {
        return prepare(connect("ammp"), sql);
    }

    private static PreparedStatement prepare(Connection conn, String sql) throws SQLException {
        try {
            // If preparing fails, no statement exists through which the connection could be
            // reached, so it is closed here before the error is rethrown.
            return conn.prepareStatement(sql);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
    }

    /**
     * 大数据(impala)语句；statementId是调用方传入的连接标识，配置了bigdata.url.&lt;statementId&gt;时用它，
     * 否则用bigdata.url；连上后先执行use_database
     */
    public static Statement getBigDataStatement(String statementId) throws SQLException {
        // For a statementId of rt, a bigdata.url.rt entry is used as the whole URL, but user and
        // password still come from the shared bigdata.user and bigdata.password keys.
        String prefix = CONFIG.getProperty("bigdata.url." + statementId) != null ? "bigdata.url." + statementId : null;
        Connection conn;
        if (prefix != null) {
            conn = DriverManager.getConnection(CONFIG.getProperty(prefix), CONFIG.getProperty("bigdata.user"),
                    CONFIG.getProperty("bigdata.password"));
        } else {
            conn = connect("bigdata");
        }
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // use_database runs on every new statement so unqualified table names resolve in that
            // database; a blank value skips it.
            if (use_database != null && !use_database.trim().isEmpty()) {
                stmt.execute(use_database);
            }
            return stmt;
        } catch (SQLException e) {
            // On failure both the statement and the connection are closed, since the caller never
            // receives either.
            if (stmt != null) {
                stmt.close();
            }
            conn.close();
            throw e;
        }
    }

    /**
     * 关闭语句、结果集及语句的连接，null跳过，关闭出错只记日志
     */
    public static void closeAllConnection(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable c : closeables) {
            if (c == null) {
                continue;
            }
            // The connection is fetched before the statement is closed, because getConnection on a
            // closed Statement throws. Only Statements contribute a connection, so a ResultSet
            // passed alone leaves its connection open.
            Connection conn = null;
            try {
                if (c instanceof Statement && !((Statement) c).isClosed()) {
                    conn = ((Statement) c).getConnection();
                }
            } catch (SQLException e) {
                LOGGER.error("get connection failed", e);
            }
            try {
                // Closing a Statement also closes its current ResultSet, and closing one that is
                // already closed does nothing, so callers may pass both in any order.
                c.close();
            } catch (Exception e) {
                LOGGER.error("close failed", e);
            }
            try {
                // For a write statement this closes the thread's shared write connection. Any
                // other statement still open on it in this thread becomes unusable, and the next
                // getMysqlStatement opens a new one.
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.error("close connection failed", e);
            }
        }
    }

    // ---------------- 开关 ----------------

    private static Map<String, String> loadSystemConfig() {
        Map<String, String> map = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Uses a read connection, which needs CONFIG already loaded; closeAllConnection below
            // closes it.
            stmt = getMysqlReadStatement("select enumName, enumValue from system_config");
            rs = stmt.executeQuery();
            // 同名多行时最后读到的生效
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            LOGGER.error("read system_config failed, defaults used: " + e.getMessage());
        } finally {
            closeAllConnection(stmt, rs);
        }
        return map;
    }

    protected static String conf(String enumName, String defaultValue) {
        String v = SYSTEM_CONFIG.get(enumName);
        // An empty string stored in system_config is returned as is; only a missing name gives the
        // default.
        return v == null ? defaultValue : v;
    }

    protected static int confInt(String enumName, int defaultValue) {
        String v = SYSTEM_CONFIG.get(enumName);
        // Unlike conf, a blank value also falls back; a value such as " 12 " is trimmed and parsed
        // to 12, and a non-number such as abc is logged and replaced by the default.
        if (v == null || v.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            LOGGER.error("system_config " + enumName + " is not a number: " + v);
            return defaultValue;
        }
    }

    // ---------------- sql片段 ----------------

    /**
     * 实时设备标签字段，配合realtimeDeviceidTagJoinSql
     */
    public String realtimeDeviceidTagFieldSql() {
        // Refers to alias c, so it is only valid together with the join fragment below.
        return " c.tagvalue ";
    }

    /**
     * 实时设备标签关联(realtime_deviceid_tag c)
     */
    public String realtimeDeviceidTagJoinSql() {
        // Expects the outer query to alias its table as a with a deviceid column; as an inner
        // join, it drops rows whose deviceid has no tag row.
        return " inner join realtime_deviceid_tag c on a.deviceid = c.deviceid ";
    }
}
