/*
 * Builds, for one day and timezone, a cumulative partition of totalrolename that maps each roleid
 * to its newest known name. selectAndInsertMysql first overwrites the partition with the latest
 * name found in the day's rolecreate and rolenamechange rows, plus rolelogin and rolelogout where
 * present. It then appends earlier names for roles not seen in the window. getSqlString decides
 * which login tables join that union by asking judgeHiveMeta whether they have a rolename column.
 */
package com.fennolor.bi.computev3.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleName extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String gSparkSessionKey, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, gSparkSessionKey, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        Statement statement = null;
        ResultSet resultSet = null;
        Statement mysqlStatement = null;

        String dayBeforeLast = DateUtil.getFewDaysAgoString(day, -1);

        // 开服之前数据不计算
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        //获取角色创建和改名数据，与上日已存储数据合并
        try {
            String where;
            // With "true", dt partitions around the day are scanned and cut to the local day by
            // eventtime; otherwise the filter is dt = day.
            if (is_multi_timezone.equals("true")) {
                String dayAfterToday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                where = " dt >= '" + dayBeforeLast + "' and dt <= '" + dayAfterToday + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                where = " dt = '" + day + "' ";
            }

            statement = getBigDataStatement(gSparkSessionKey);
            // Every name source is unioned as (logtime, roleid, name). first_value ordered by
            // logtime descending gives every row of a role the same newest name, so distinct
            // leaves one row per role. The overwrite makes a rerun replace the day.
            String sql = "insert overwrite table totalrolename partition(dt='" + day + "',timezone=" + timeZone + ")" +
                    " select distinct roleid,rolename from " +
                    " (select roleid,first_value(rolename) over (partition by roleid order by logtime desc) as rolename from " +
                    " (select logtime,roleid,rolename from rolecreate where " + where + " union all select logtime,roleid,aftername from rolenamechange where " + where + getSqlString(where) + ") as a)" +
                    " as b;";
            statement.execute(sql);

            // Carries forward dayBeforeLast names only for roles with no row in the day's
            // partition, so a role renamed in the window keeps just its new name.
            sql = "insert into table totalrolename partition(dt='" + day + "',timezone=" + timeZone + ")" +
                    " select distinct a.roleid,a.rolename from (select roleid,rolename from totalrolename where dt = '" + dayBeforeLast + "' and timezone = " + timeZone + ")" +
                    " as a left join" +
                    " (select roleid,rolename from totalrolename where dt = '" + day + "' and timezone = " + timeZone + ")" +
                    " as b on a.roleid = B.roleid where b.rolename is null;";
            statement.execute(sql);

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }

    /**
     * Counts matching rows across the Hive metastore tables DBS, TBLS, SDS and COLUMNS_V2, read
     * through the MySQL read statement. A nonzero count means the column exists in that table.
     */
    public int judgeHiveMeta(String databases, String tablename, String columnname) throws Exception {
        int judge_cnt = 0;
        String judge_rolelogin_sql = "select count(1) from DBS a" +
                " inner join TBLS b on a.DB_ID = b.DB_ID" +
                " inner join SDS c on b.SD_ID = c.SD_ID" +
                " inner join COLUMNS_V2 d on c.CD_ID = d.CD_ID" +
                " where a.NAME='" + databases + "' and b.TBL_NAME='" + tablename + "' and d.COLUMN_NAME='" + columnname + "'";

        ResultSet rolelogin_rs = getMysqlReadStatementFroHive(judge_rolelogin_sql).executeQuery();
        // count(1) yields one row; if no row came back, the result stays 0.
        while (rolelogin_rs.next()) {
            judge_cnt = rolelogin_rs.getInt(1);
        }
        return judge_cnt;
    }

    public String getSqlString(String where) throws Exception {
        StringBuilder sql = new StringBuilder();
        // 判断表rolelogin,表rolelogout是否存在字段rolename
        String database = use_database.split(" ")[1];
        int judge_rolelogin = judgeHiveMeta(database, "rolelogin", "rolename");
        int judge_rolelogout = judgeHiveMeta(database, "rolelogout", "rolename");

        // Each fragment starts with union all so it can be appended straight after the
        // rolenamechange select. With neither column the result is empty and only the two base
        // tables are unioned.
        if (judge_rolelogin != 0) {
            sql.append(" union all select logtime, roleid, rolename from rolelogin where " + where + " ");
        }
        if (judge_rolelogout != 0) {
            sql.append(" union all select logtime, roleid, rolename from rolelogout where " + where + " ");
        }
        return sql.toString();
    }

    public static void main(String[] args) throws Exception {
        // Unlike the other jobs, arguments beyond the third are accepted and ignored.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TotalRoleName t = new TotalRoleName();
            t.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
