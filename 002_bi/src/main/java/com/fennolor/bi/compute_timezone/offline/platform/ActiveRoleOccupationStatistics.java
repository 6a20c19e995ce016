/*
 * Builds, for one end day, active-role counts per platform and occupation over up to 60 windows
 * that all end at that day. Each window starts at an offset from the day and is written to
 * active_role_occupation_statistics as a startday/endday pair. One delete for the end day is
 * queued first. Then one big-data query runs per window and its rows are added as inserts on the
 * same MySQL statement. A single executeBatch and commit at the end writes everything. finally
 * closes the MySQL statement, the big-data statement and the most recent result set.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 活跃门派统计
 */
public class ActiveRoleOccupationStatistics extends SQLBase {
    /**
     * MaxDayNums is the number of window start offsets tried. SeqNum is how many windows are
     * joined with union all into one big-data query. With SeqNum 1, each query covers exactly one
     * window.
     */
    private static final int MaxDayNums = 60;
    private static final int SeqNum = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timer = new TimeUtil();

        PreparedStatement mysqlStatement = null;

        Statement bigDataStatement = null;
        ResultSet resultSet = null;
        try {
            //大数据连接
            bigDataStatement = getBigDataStatement(statementId);

            //mysql语句
            String mysqlSql = "insert into active_role_occupation_statistics (startday,endday,timezone,platformid,occupationid,user_number) "
                    + "values (?,?,"+timezone+",?,?,?)";

            // Unlike the daily jobs, the delete matches on endday, platformid not '0' and timezone
            // only. It therefore clears every window previously stored for this end day.
            mysqlStatement = getMysqlStatement(mysqlSql);
            StringBuilder deleteSql = new StringBuilder();
            deleteSql.append("delete from active_role_occupation_statistics").append(" where endday = '").append(day+"'")
                     .append(" and platformid != '0' and timezone=").append(timezone+"");
            mysqlStatement.addBatch(deleteSql.toString());

            // i advances by SeqNum, and inDivide covers the windows inside one step. The start
            // offset passed to getFewDaysAgoString is -(i + inDivide). With SeqNum 1 this gives 0,
            // -1, … -59, one window per iteration.
            for (int i = 0; i < MaxDayNums; i += SeqNum) {
                StringBuffer statBySql = new StringBuffer();
                for (int inDivide = 0; inDivide < SeqNum; inDivide++) {
                    // Only the first window of a step gets no "union all" prefix, so the combined
                    // text starts with a select.
                    boolean isStart = (inDivide == 0) ? true : false;
                    String startDay = DateUtil.getFewDaysAgoString(day, -(i*1 + inDivide));
                    // Start days for which DateUtil.isOpenedDate is false are skipped, so fewer
                    // than 60 windows may be produced.
                    if(!DateUtil.isOpenedDate(startDay))
                        continue;
            /* 活跃门派统计
             * insert into active_role_occupation_statistics (startday,endday,timezone,platformid,occupationid,user_number)
             * ( select '{param1}',a.platform,b.occupation,count(distinct a.roleid) from
             * ( select distinct roleid,platform from dayroleactive where dt >= '{param1}' and dt <= '{day}' )a
             *      left join
             * ( select distinct occupation,roleid from totalroleoccupation where dt >= '{openDate}' and dt <= '{day}' and occupation is not null )b
             *      on a.roleid=b.roleid
             * where b.roleid is not null
             * group by b.occupation,a.platform );
             */
                    String sqlPart = "select '" + startDay + "', a.platform,b.occupation,count(distinct a.roleid) from "
                            //活跃玩家
                            + "(select distinct roleid,platform from " + "dayroleactive"
                            + " where dt >= '" + startDay + "' and dt <= '" + day + "'"
                            + " and timezone=" + timezone + ") as a "
                            + "left join "
                            //角色门派
                            + "(select distinct occupation,roleid from " + "totalroleoccupation"
                            + " where dt >= '" + mOpenDate + "' and dt <= '" + day + "'"
                            + " and timezone=" + timezone +" and occupation is not null) as b "
                            + "on a.roleid = b.roleid "
                            + "where b.roleid is not null "
                            + "group by b.occupation,a.platform";

                    String unionAllWord = isStart ? "" : " union all ";
                    statBySql.append(unionAllWord).append(sqlPart);
                }
                // Skipped when every start day of the step was rejected. The query counts distinct
                // roles active between startDay and day that have a non-null occupation recorded
                // from mOpenDate to day. A role with two occupations counts under both.
                if(statBySql.length()>0){

                    resultSet = bigDataStatement.executeQuery(statBySql.toString());
                    //mysql插入操作

                    while (resultSet.next()) {
                        // The query echoes startDay as its first column, so startday comes from
                        // the row while endday is always day.
                        mysqlStatement.setString(1, resultSet.getString(1));
                        mysqlStatement.setString(2, day);
                        mysqlStatement.setString(3, resultSet.getString(2));
                        mysqlStatement.setInt(4, resultSet.getInt(3));
                        mysqlStatement.setInt(5, resultSet.getInt(4));
                        mysqlStatement.addBatch();
                    }
                }
            }

            // All windows' inserts run together with the delete only here. An exception in any
            // window's query therefore means this batch is never executed.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timer.getTimeAndReset());

        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
        }

    }


    /**
     * Three arguments are required, and the day must give a non-null DateUtil.getDay result.
     * Otherwise the job does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new ActiveRoleOccupationStatistics().selectAndInsertMysql(args[0], args[1],args[2]);
            }
        }
    }
}
