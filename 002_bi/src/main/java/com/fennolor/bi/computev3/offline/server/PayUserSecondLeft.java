/*
 * Computes, per server, how many users who paid on a cohort day are still active on day, and
 * writes the counts to payuser_second_left. The cohort day is day shifted by -1. On the big-data
 * statement, one query counts distinct payers per server from addcash, and a second joins those
 * payers with dayuseractive for day. ComputeUtil gathers both counts into one UserDayLeftBean per
 * server in a shared map. The map is then written to MySQL as one delete plus one insert per
 * server, all in a single batch.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Rewrites timezone in plain integer form, so "08" or "+08" becomes "8". A non-numeric
        // value throws here, before any statement is opened.
        timezone = String.valueOf(Integer.parseInt(timezone));
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet sqlCreateResult = null;
        ResultSet sqlLoginResult = null;

        // createDay is the cohort date: its payers are the ones checked for activity on day. It is
        // also the date deleted from and written to payuser_second_left.
        String createDay = DateUtil.getFewDaysAgoString(day, -1);
        if (!DateUtil.isOpenedDate(createDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String dateCondition = null;
            // With multiple timezones, dt is widened to the neighbouring values around createDay.
            // eventtime is then bounded to createDay 00:00:00 through 23:59:59 in the given
            // timezone, so only that local day's payments count.
            if (is_multi_timezone.equals("true")) {
                String startDay = DateUtil.getFewDaysAgoString(createDay, -1);
                String endDay = day;

                long startNum = TimeUtil.strToTimestamp(createDay + " 00:00:00", timezone);
                long endNum = TimeUtil.strToTimestamp(createDay + " 23:59:59", timezone);
                dateCondition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + startNum + " and eventtime <= " + endNum
                        + " ";
            } else {
                dateCondition = " dt = '" + createDay + "' ";
            }
            bigDataStatement = this.getBigDataStatement(statementId);
            String sqlCreate = "select serverid,count(distinct userid) from addcash where " + dateCondition + " group by serverid";
            sqlCreateResult = bigDataStatement.executeQuery(sqlCreate);

            Map<String, UserDayLeftBean> beansMap = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(sqlCreateResult, beansMap);

            // A payer is retained only if the same userid is active on day on the same serverid in
            // this timezone. Activity rows with serverid 0 are dropped before the join.
            String logAllSql = "select a.serverid,count(distinct a.userid) from "
                    + "(select distinct serverid,userid from addcash where " + dateCondition + ") as a  "
                    + "inner join (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone
                    + " and serverid != 0 ) b "
                    + "on a.userid = b.userid and a.serverid = b.serverid " + "group by a.serverid";

            sqlLoginResult = bigDataStatement.executeQuery(logAllSql);
            ComputeUtil.computeLeftLoginUserNum(sqlLoginResult, beansMap);

            mysqlStatement = this.getMysqlStatement("insert into payuser_second_left (day,timezone,serverid,payuser,leftuser,payuser_second_left) "
                    + "values (?," + timezone + ",?,?,?,?)");
            // The delete is queued ahead of the inserts, so rerunning a date removes the earlier
            // per-server rows for createDay and this timezone before new rows are added.
            mysqlStatement.addBatch("delete from payuser_second_left where day = '" + createDay
                    + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "");

            Timestamp createDayTimestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : beansMap.entrySet()) {
                UserDayLeftBean userDayBean = entry.getValue();
                mysqlStatement.setTimestamp(1, createDayTimestamp);
                // The bean id fills the serverid column and must parse as an int. Otherwise
                // NumberFormatException stops the job before executeBatch runs.
                mysqlStatement.setInt(2, Integer.parseInt(userDayBean.getId()));
                mysqlStatement.setInt(3, userDayBean.getUserCreateNum());
                mysqlStatement.setInt(4, userDayBean.getLoginUserNum());
                mysqlStatement.setFloat(5, userDayBean.getDayLeft());

                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            this.closeAllConnection(mysqlStatement, bigDataStatement, sqlCreateResult, sqlLoginResult);
        }
    }

    /**
     * Runs the job only with exactly three arguments and a first argument that DateUtil.getDay
     * parses. Otherwise it returns silently.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
