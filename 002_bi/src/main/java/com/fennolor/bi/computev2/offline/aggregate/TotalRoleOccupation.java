/*
 * Rebuilds one day's partition of totalroleoccupation, mapping each role to an occupation. It
 * copies the fixed 1970-01-01 partition for the same timezone into the day partition. It then
 * appends roles created that day that no daily partition from mOpenDate to yesterday has recorded.
 * Dates before the open date are skipped.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * roleoccupation表职业信息查询
 */
public class TotalRoleOccupation extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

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
            LOGGER.info("earlier than open date, exit!");
            // Exits before any statement exists, so nothing is written and the finally block is
            // not reached.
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

            //从基准分区(1970-01-01)复制职业信息，覆盖写入当天分区
            sql = "insert overwrite table totalroleoccupation partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select roleid,occupation from totalroleoccupation where dt = '" + "1970-01-01" + "' and timezone=" + timezone + "";

            // The overwrite empties the day partition first, so a rerun starts again from the base
            // copy rather than stacking on earlier appends.
            HiveStatement.execute(sql);


            //添加当天创建、此前未记录的角色职业
            sql =
            "insert into table totalroleoccupation partition(dt='" + date + "',timezone=" + timezone + ") "
            + "select distinct a.roleid,a.occupation from "
        	+ "(select roleid,max(occupation) as occupation from rolecreate where " + time + " group by roleid) as a "
       	 	+ "left join "
       	 	+ "(select distinct roleid,occupation from totalroleoccupation where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and timezone = " + timezone + ") as b "
        	+ "on a.roleid = B.roleid where b.occupation is null";
            // max(occupation) picks one value when a role has several create events today. The
            // lookup scans every partition from mOpenDate to yesterday, so a role recorded on any
            // earlier day is not added again.
            HiveStatement.execute(sql);

            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        }
        finally {
            closeAllConnection(mysqlHiveStatement, HiveStatement, resultSet);
        }
    }

    public static void main(String [] args) throws Exception{
        // Expects exactly date, statementId and timezone; otherwise, or if DateUtil.getDay rejects
        // the date, it returns without running.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null)
        {
            return;
        }
        TotalRoleOccupation sd= new TotalRoleOccupation();
        sd.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
