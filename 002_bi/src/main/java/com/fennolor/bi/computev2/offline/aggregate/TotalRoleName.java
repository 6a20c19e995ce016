/*
 * Rebuilds one day's partition of totalrolename with the current name of each role. The first
 * query overwrites the partition with the newest name seen today across role creation and rename
 * events. It also reads login and logout events when those tables have a rolename column. The
 * second query appends yesterday's names for roles that had no event today. getSqlString picks the
 * extra sources on each run by asking the Hive metastore through judgeHiveMeta.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalRoleName extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /***
     * @throws Exception
     * 计算角色名称
     */
    @Override
    public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement HiveStatement = null;
        Statement mysqlHiveStatement = null;
        ResultSet resultSet = null;
        String time = "";

        //获取上天时间
        String yesterday = DateUtil.getFewDaysAgoString(date, -1);

        //该日期在开服日期前，不进行统计
        if(!DateUtil.isOpenedDate(date))
        {
            // Returns before any statement is opened, so neither the try nor the finally block
            // runs and no partition is written.
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try{
            // A local day can straddle dt partitions, so multi-timezone mode scans dt from
            // yesterday to tomorrow and bounds eventtime to the local day; otherwise only dt =
            // date is read.
            if (is_multi_timezone.equals("true")) {
                String tomorrow = DateUtil.getFewDaysAgoString(date, 1);
                long before = TimeUtil.strToTimestamp(date + " 00:00:00", timezone);
                long next = TimeUtil.strToTimestamp(date + " 23:59:59", timezone);
                time = " dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + before + " and eventtime <= " + next + " ";
            }
            else{
                time = " dt = '" + date + "' ";
            }

            HiveStatement = getBigDataStatement(statementId);
            String sql = "";

            //当天出现的角色取最新的名称，覆盖写入当天分区
            sql = "insert overwrite table totalrolename partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select distinct roleid, rolename, userid from "
         	+ " (select userid, roleid, first_value(rolename) over (partition by userid, roleid order by logtime desc) as rolename from "
        	+ " (select logtime, roleid, rolename, userid from rolecreate where " + time + " union all "
        	+ " select logtime, roleid, aftername as rolename, userid from rolenamechange where " + time + getSqlString(time) + ") as a) as b";
            // first_value ordered by logtime descending tags every event of a role with its newest
            // name, and distinct then collapses those events to one row per role. A role created
            // as X and renamed to Y later the same day gets Y.
            HiveStatement.execute(sql);

            //继承昨天已有、今天没有记录的角色名称
            sql =
            "insert into table totalrolename partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select distinct a.roleid, a.rolename, a.userid from "
         	+ " (select userid, roleid, rolename from totalrolename where dt = '" + yesterday + "' and timezone = " + timezone + ") as a "
        	+ " left join "
        	+ " (select userid, roleid, rolename from totalrolename where dt = '" + date + "' and timezone = " + timezone + ") as b "
         	+ " on a.userid = b.userid and a.roleid = B.roleid where b.rolename is null";
            // The anti-join against today's partition keeps a role already named today from also
            // receiving yesterday's name.
            HiveStatement.execute(sql);

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        }
        finally {
            closeAllConnection(mysqlHiveStatement, HiveStatement, resultSet);
        }
    }

    /**
     *根据库，表名，列名，判断该列是否存在，如果为count(1)==0，即不存在
     */
    public int judgeHiveMeta(String dbStr, String tabStr, String colStr) throws Exception{
        // Counts matches across the metastore's database, table, storage descriptor and column
        // tables, comparing each name by exact equality; 0 means the column does not exist.
        ResultSet resultSet = getMysqlReadStatementFroHive("select count(1) from DBS a inner join TBLS b on a.DB_ID = b.DB_ID " +
                                                        "inner join SDS c on b.SD_ID = c.SD_ID inner join COLUMNS_V2 d on c.CD_ID = d.CD_ID " +
                                                        "where a.NAME='" + dbStr + "' and b.TBL_NAME='" + tabStr + "' and d.COLUMN_NAME='" + colStr +"'").executeQuery();
        int result = 0;
        // A count query yields one row. The loop keeps the last value, and 0 remains if no row
        // comes back.
        while(resultSet.next())
        {
            result = resultSet.getInt(1);
        }

        return result;
    }

    public String getSqlString(String timeCondi) throws Exception{
        StringBuilder sql = new StringBuilder();
        // Uses the second space-separated token of use_database as the database name: "use bi"
        // gives "bi". A value without a space would throw here.
        int loginNum  = judgeHiveMeta(use_database.split(" ")[1],"rolelogin", "rolename");
        int logoutNum = judgeHiveMeta(use_database.split(" ")[1],"rolelogout", "rolename");
        // Each table is unioned only when it has a rolename column, with the same time clause.
        // When neither table has one, the string is empty and only rolecreate and rolenamechange
        // feed the name query.
        if(loginNum != 0)
        {
            sql.append(" union all select logtime, roleid, rolename, userid from rolelogin where " + timeCondi + " ");
        }

        if(logoutNum != 0)
        {
            sql.append(" union all select logtime, roleid, rolename, userid from rolelogout where " + timeCondi + " ");
        }

        return sql.toString();
    }

    public static void main(String [] args) throws Exception{
        // Accepts three or more arguments and ignores any beyond the third, unlike the exact-count
        // checks of the other jobs.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null)
        {
            return;
        }
        TotalRoleName sd= new TotalRoleName();
        sd.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
